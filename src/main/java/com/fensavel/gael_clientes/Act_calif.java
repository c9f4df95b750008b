/*
 * Runs the trip-rating screen by asking CliSrv for data and then polling its static fields instead
 * of getting results back directly. onCreate clears CliSrv.Didld, calls requestRatings and starts
 * pollTask, which checks every 200 ms until Didld is 1 (the no-trips message) or 2 (CliSrv.Ratings
 * is copied into trips and shown). Tapping a row clears CliSrv.Informacion, requests that trip's
 * information and polls until the text is non-empty. A rating goes out through CliSrv.sendRating,
 * and its result comes back as a local broadcast that is only received between onResume and
 * onPause.
 */
package com.fensavel.gael_clientes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensavel.gael_clientes.taxipuerto.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Viajes para calificar (CliSrv.Ratings). Tocar un viaje muestra su información; los que aún no
 * fueron calificados tienen el botón "Calificar", que abre el panel de puntuación y comentario.
 */
public class Act_calif extends FragmentActivity implements MessageDialog.MessageDialogListener {
    ListView listView;
    TextView statusView;
    LinearLayout ratePanel;
    TextView rateTitle;
    RatingBar ratingBar;
    EditText commentEdit;
    ArrayAdapter<CliSrv.RatingItem> adapter;
    /**
     * The adapter's backing list; showTrips refills it in place, so the adapter keeps the same
     * list object.
     */
    List<CliSrv.RatingItem> trips = new ArrayList<>();
    BroadcastReceiver receiver;
    /**
     * Filled once in onCreate with the ok and fallo actions and registered with receiver on every
     * onResume.
     */
    IntentFilter filter = new IntentFilter();
    /**
     * Created with the activity on the main thread, so pollTask runs there and may update views.
     */
    Handler handler = new Handler();
    /**
     * waitingList and waitingInfo keep pollTask alive: it reposts itself while either one is true
     * and stops once both are false.
     */
    boolean waitingList = false;
    boolean waitingInfo = false;
    /**
     * The score of the last rating sent. It is copied into the trip when the ok broadcast arrives,
     * because openRating resets the rating bar to 0.
     */
    int sentScore = 0;

    // Espera la lista de viajes (Didld) y la información de un viaje (Informacion).
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (waitingList) {
                if (CliSrv.Didld == 1) {
                    waitingList = false;
                    statusView.setText("No tenés viajes para calificar");
                    showMessage(0, "Calificar viajes", "No tenés viajes para calificar.");
                } else if (CliSrv.Didld == 2) {
                    waitingList = false;
                    showTrips();
                }
            }
            // An empty Informacion means no answer yet; showInfo clears it before asking, so an
            // answer left from an earlier trip is never shown for a new one.
            if (waitingInfo && CliSrv.Informacion.length() > 0) {
                waitingInfo = false;
                showMessage(0, "Información del viaje", CliSrv.Informacion);
            }
            if (waitingList || waitingInfo)
                handler.postDelayed(this, 200);
        }
    };

    /**
     * Shows a non-cancelable, one-button MessageDialog tagged "msg_id_<id>". An open dialog with
     * the same tag is dismissed first, and since every call here uses id 0, each new message
     * replaces the one before it.
     */
    public void showMessage(int message_id, String message_title, String message_content) {
        Bundle mb = new Bundle();
        MessageDialog md = new MessageDialog();
        mb.putBoolean("is_question", false);
        mb.putString("title", message_title);
        mb.putString("message", message_content);
        mb.putInt("id", message_id);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + message_id);
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        md.setArguments(mb);
        md.setCancelable(false);
        md.show(getSupportFragmentManager(), "msg_id_" + message_id);
    }

    @Override
    public void onMessageDismissed(int message_id, int result) {

    }

    /**
     * Removing the callback first keeps at most one pollTask pending, so calls from onCreate,
     * showInfo and onResume never speed up the polling.
     */
    void startPolling() {
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 200);
    }

    /**
     * The RatingItem objects are shared with CliSrv.Ratings, so marking one as calificado later
     * also changes it there.
     */
    void showTrips() {
        trips.clear();
        trips.addAll(CliSrv.Ratings);
        adapter.notifyDataSetChanged();
        statusView.setText(trips.size() == 0 ? "No tenés viajes para calificar" : "Tocá un viaje para ver su información.");
    }

    /**
     * If the list wait is still running, this one pollTask serves both waits.
     */
    void showInfo(CliSrv.RatingItem r) {
        CliSrv.Informacion = "";
        CliSrv.requestRatingInfo(r.idVR);
        waitingInfo = true;
        startPolling();
    }

    /**
     * Opens the rating panel for the trip; CliSrv.calificacionActual is the trip being rated.
     */
    void openRating(CliSrv.RatingItem r) {
        CliSrv.calificacionActual = r;
        rateTitle.setText("Calificar el viaje del " + r.StrDate);
        // Resetting to 0 makes sendRating refuse the rating until at least one star is chosen.
        ratingBar.setRating(0);
        commentEdit.setText("");
        ratePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Sends "QC,C,<idVR>,<puntuación>,<comentario en Base64>".
     */
    void sendRating() {
        // The float rating is truncated, so 3.5 becomes 3; 0 means no star was chosen.
        int score = (int) ratingBar.getRating();
        if (score == 0) {
            showMessage(0, "Calificar viajes", "Elegí una puntuación de 1 a 5 estrellas.");
            return;
        }
        // The comment's UTF-8 bytes are encoded, so commas typed by the user cannot split the
        // comma-separated fields.
        String comment = ActivityStateHelper.encodeBytes(commentEdit.getText().toString().getBytes(StandardCharsets.UTF_8));
        sentScore = score;
        CliSrv.CalificarCHO = true;
        // For example, trip idVR 120 with 4 stars and the comment "ok" sends "120,4," followed by
        // the encoded comment.
        CliSrv.sendRating(CliSrv.calificacionActual.idVR + "," + score + "," + comment);
        ActivityStateHelper.hideKeyboard(this);
        // The panel closes at once; success or failure is reported later through the broadcast
        // receiver.
        ratePanel.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_calif);
        ActivityStateHelper.setCurrent(this);

        listView = findViewById(R.id.lv_calif);
        statusView = findViewById(R.id.txt_calif_estado);
        ratePanel = findViewById(R.id.ll_calificar);
        rateTitle = findViewById(R.id.txt_calif_viaje);
        ratingBar = findViewById(R.id.rb_puntuacion);
        commentEdit = findViewById(R.id.et_comentario);

        // Rows reuse convertView, so the texts, the button's visibility and both listeners are set
        // on every call to overwrite whatever an earlier trip left there.
        adapter = new ArrayAdapter<CliSrv.RatingItem>(this, R.layout.row_calif, trips) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.row_calif, parent, false);
                final CliSrv.RatingItem r = getItem(position);
                ((TextView) convertView.findViewById(R.id.txt_calif_fecha)).setText(r.StrDate);
                ((TextView) convertView.findViewById(R.id.txt_calif_mensaje)).setText(r.Mensaje);
                ((TextView) convertView.findViewById(R.id.txt_calif_canal)).setText(r.Channel);
                ((TextView) convertView.findViewById(R.id.txt_calif_puntaje)).setText(
                        r.calificado ? "Calificado: " + r.Punt : "Sin calificar");
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInfo(r);
                    }
                });
                Button rate = convertView.findViewById(R.id.btn_calificar_viaje);
                rate.setVisibility(r.calificado ? View.GONE : View.VISIBLE);
                rate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openRating(r);
                    }
                });
                return convertView;
            }
        };
        listView.setAdapter(adapter);

        // A non-empty CliSrv.Opciones becomes the hint of the comment box.
        if (CliSrv.Opciones.length() > 0)
            commentEdit.setHint(CliSrv.Opciones);

        findViewById(R.id.btn_calif_enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating();
            }
        });
        findViewById(R.id.btn_calif_cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityStateHelper.hideKeyboard(Act_calif.this);
                ratePanel.setVisibility(View.GONE);
            }
        });

        // Only these two actions are registered; the receiver treats any action other than ok as a
        // failure.
        filter.addAction("act.calif2.procesar.ok");
        filter.addAction("act.calif2.procesar.fallo");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("act.calif2.procesar.ok".equals(intent.getAction())) {
                    // Marks the trip in place and redraws, so its Calificar button hides without
                    // reloading the list; this needs calificacionActual to still be the trip that
                    // was sent.
                    CliSrv.calificacionActual.calificado = true;
                    CliSrv.calificacionActual.Punt = String.valueOf(sentScore);
                    adapter.notifyDataSetChanged();
                    showMessage(0, "Gracias por calificar", "Tu calificación fue registrada.");
                } else {
                    showMessage(0, "No se pudo calificar", "No se pudo registrar tu calificación. Por favor, intentalo más tarde.");
                }
            }
        };

        statusView.setText("Consultando tus viajes...");
        // A list loaded earlier (Didld 2) would keep requestRatings from asking again.
        CliSrv.Didld = 0;
        // The first check runs 200 ms after the request, never inside onCreate itself.
        CliSrv.requestRatings();
        waitingList = true;
        startPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStateHelper.setCurrent(this);
        // The receiver is registered only while the screen is resumed, so a reply broadcast while
        // it is paused is not seen here.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Restarts a poll that onPause stopped, when an answer is still pending.
        if (waitingList || waitingInfo)
            startPolling();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Stops pollTask so no dialog opens while paused; the waiting flags stay set so onResume
        // can pick the poll up again.
        handler.removeCallbacks(pollTask);
        super.onPause();
    }
}
