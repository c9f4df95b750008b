/*
 * Main menu screen of the client app. onCreate loads the osmdroid configuration, asks CliSrv for a
 * refresh, shows a one-time thank-you dialog after registration and wires each button to its
 * activity or to sharing the app. A Play in-app review is requested on create and on resume, gated
 * by CliSrv.shouldAskRating, and onResume asks for the notification permission on Android 13 and
 * later. Dialogs go through showMessage, and MessageDialog reports each dismissal back through
 * onMessageDismissed.
 */
package com.fensavel.gael_clientes;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.app.ActivityCompat;
import org.osmdroid.config.Configuration;
import androidx.core.content.ContextCompat;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.fensavel.gael_clientes.taxipuerto.R;

import org.osmdroid.views.MapView;

public class Act_princ extends FragmentActivity implements MessageDialog.MessageDialogListener {
    private MapView mapView = null;
    private MyLocationNewOverlay myLocationOverlay =null;
    private RotationGestureOverlay rotationGestureOverlay = null;
    private Context appContext;

    private ReviewManager reviewManager;

    /**
     * Callback for requestReviewFlow; only a successful request launches the review flow, and a
     * failed one is dropped without any message.
     */
    private void handleReviewResult(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            reviewManager.launchReviewFlow(this, task.getResult());
        }
    }

    /**
     * Opens the system chooser for a plain-text share, with the app name as subject and a download
     * message as text. Any exception while building or starting it is shown as an error dialog
     * with id 0.
     */
    void shareApp() {
        try {
            Intent shareIntent=new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Descargá la aplicación oficial de "+getResources().getString(R.string.app_name)+
                            " desde esta dirección:\nhttps://www.movilapp.example/descarga"
            );
            startActivity(Intent.createChooser(shareIntent, "Seleccioná el destino para compartir la aplicación"));
        } catch (Exception ex) {
            showMessage(0,"¡No se pudo compartir!","Ocurrió un error mientras se intentaba mostrar las opciones.");
        }
    }

    /**
     * Shows a non-cancelable MessageDialog tagged "msg_id_" plus aId. An existing dialog with the
     * same tag is dismissed first, so a repeated id replaces the dialog instead of stacking a
     * second one; is_question false marks it as a plain message.
     */
    public void showMessage(int aId, String aTitle, String aMessage) {
        FragmentTransaction ft;
        MessageDialog newFragment=new MessageDialog();
        Bundle args=new Bundle();
        args.putBoolean("is_question",false);
        args.putString("title",aTitle);
        args.putString("message",aMessage);
        args.putInt("id",aId);

        ft=getSupportFragmentManager().beginTransaction();
        Fragment prev=getSupportFragmentManager().findFragmentByTag("msg_id_"+aId);
        if (null!=prev) {
            ((DialogFragment) prev).dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        newFragment.setArguments(args);
        newFragment.setCancelable(false);
        newFragment.show(getSupportFragmentManager(),"msg_id_"+aId);
    }

    void requestReview() {
        // shouldAskRating decides whether to prompt at all; the request is marked before the
        // asynchronous review request is sent, not after it completes.
        if (!CliSrv.shouldAskRating(this))
            return;
        CliSrv.markRatingRequested();
        reviewManager=ReviewManagerFactory.create(this);
        // The Play review API decides whether a dialog actually appears; completion is handled in
        // handleReviewResult.
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> handleReviewResult(task));
    }

    @Override
    public void onMessageDismissed(int aId,int result) {
        // Clears the flag on any dismissal, whatever aId and result are.
        CliSrv.registrationDone=false;
    }

    public void llamar(View aView) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:5550001234"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext=this.getApplicationContext();
        requestReview();
        Configuration.getInstance().load(this.appContext,PreferenceManager.getDefaultSharedPreferences(this.appContext));
        Configuration.getInstance().setUserAgentValue("com.fensavel.gael_clientes.taxipuerto");
        ActivityStateHelper.setCurrent(this);

        // Issued on each creation of this screen, before the layout is set.
        CliSrv.sendRefreshRequest();

        setContentView(R.layout.act_princ);
        Button shareButton=(Button) findViewById(R.id.boton_compartir);
        Button solicitarButton=(Button) findViewById(R.id.btn_solicitar);
        Button pedidosButton=(Button) findViewById(R.id.btn_pedidos);
        Button calificarButton=(Button) findViewById(R.id.btn_calificar);
        Button ajustesButton=(Button) findViewById(R.id.btn_ajustes);
        Button infoButton=(Button) findViewById(R.id.btn_info);
        Button llamarButton=(Button) findViewById(R.id.btn_llamar);

        if (CliSrv.registrationDone) {
            // Cleared before the dialog is shown, so the thank-you appears only once even if the
            // activity is created again.
            CliSrv.registrationDone=false;
            showMessage(0,"Muchas gracias", "La registración ha terminado correctamente. La aplicación está activada.");
        }

        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp();
            }
        });

        // Each of these buttons starts its own activity on top of this one; llamarButton gets no
        // listener here, and llamar takes a View so it can be bound from the layout.
        solicitarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i=new Intent(Act_princ.this,Act_solicitar.class);
                startActivity(i);
            }
        });

        pedidosButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i=new Intent(Act_princ.this,Act_pedidos.class);
                startActivity(i);
            }
        });

        calificarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i=new Intent(Act_princ.this,Act_calif.class);
                startActivity(i);
            }
        });

        ajustesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i=new Intent(Act_princ.this,Act_opciones.class);
                startActivity(i);
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i=new Intent(Act_princ.this,Act_info.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void onPause() {
        if (mapView!=null)
            mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        ActivityStateHelper.setCurrent(this);
        requestReview();
        // POST_NOTIFICATIONS is a runtime permission from API 33 on; the request repeats on every
        // resume while it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
        if (mapView!=null) {
            mapView.onResume();
        }

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityStateHelper.setCurrent(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityStateHelper.setCurrent(this);
    }
}
