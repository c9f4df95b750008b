/*
 * Shows the current orders from CliSrv.Pedidos and keeps them fresh: onCreate and the refresh
 * button call sendRefreshRequest, and each "act.pedidos.cambiado" broadcast received while resumed
 * copies CliSrv.Pedidos into the adapter's list again. Buttons on each row open the order's map,
 * its chat, or a yes/no question whose yes sends cancelOrder and starts cancelTask, which polls
 * CliSrv.estadoCancelacion every 200 ms. cancelId and cancelling carry a cancellation across the
 * question dialog and across pause and resume.
 */
package com.fensavel.gael_clientes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensavel.gael_clientes.taxipuerto.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista de los pedidos vigentes (CliSrv.Pedidos). Tocar un pedido abre su mapa (Act_pedidos2);
 * cada fila tiene además el chat con el conductor y la cancelación del pedido.
 */
public class Act_pedidos extends FragmentActivity implements MessageDialog.MessageDialogListener {
    ListView listView;
    TextView emptyView;
    ArrayAdapter<CliSrv.OrderItem> adapter;
    /**
     * The adapter's backing list, refilled in place by showOrders.
     */
    List<CliSrv.OrderItem> orders = new ArrayList<>();
    BroadcastReceiver receiver;
    Handler handler = new Handler();
    /**
     * True from a confirmed cancellation until cancelTask sees an answer; while it is set,
     * onResume restarts the poll.
     */
    boolean cancelling = false;
    /**
     * The order id chosen by the last cancel button, read when question 1 is answered yes.
     */
    String cancelId = "";

    // Espera la respuesta de la cancelación (255 = pendiente).
    private Runnable cancelTask = new Runnable() {
        @Override
        public void run() {
            if (CliSrv.estadoCancelacion == 255) {
                handler.postDelayed(this, 200);
                return;
            }
            cancelling = false;
            // 1 shows the cancelled message, 3 shows CliSrv's errorCancelacion text, and any other
            // value asks the user to contact the company.
            if (CliSrv.estadoCancelacion == 1)
                showMessage(0, "Pedido cancelado", "Tu pedido fue cancelado.");
            else if (CliSrv.estadoCancelacion == 3)
                showMessage(0, "No se pudo cancelar su pedido", CliSrv.errorCancelacion);
            else
                showMessage(0, "No se pudo cancelar su pedido",
                        "Por favor, comuníquese con la empresa para avisar sobre la cancelación.");
            // The list is asked again at once, without the 10 s wait between refreshes.
            CliSrv.ultRefresco = 0;
            CliSrv.sendRefreshRequest();
        }
    };

    /**
     * Dismisses any dialog tagged with this id, then shows a one-button dialog that cannot be
     * cancelled; every call here uses id 0, so each message replaces the last.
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

    /**
     * Unlike showMessage, the question stays cancelable and an old one is dismissed allowing state
     * loss; the answer comes back through onMessageDismissed with the same id.
     */
    public void showQuestion(int message_id, String message_title, String message_content) {
        Bundle mb = new Bundle();
        MessageDialog md = new MessageDialog();
        mb.putBoolean("is_question", true);
        mb.putString("title", message_title);
        mb.putString("message", message_content);
        mb.putInt("id", message_id);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + message_id);
        if (prev != null) {
            ((DialogFragment) prev).dismissAllowingStateLoss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        md.setArguments(mb);
        md.show(getSupportFragmentManager(), "msg_id_" + message_id);
    }

    /**
     * Question 1 asks to cancel the order cancelId; a yes sends the cancellation.
     */
    @Override
    public void onMessageDismissed(int message_id, int result) {
        if (message_id == 1 && result == 1) {
            CliSrv.cancelOrder(cancelId);
            // Set so that onResume can restart the poll if the screen is left before the answer
            // arrives.
            cancelling = true;
            handler.postDelayed(cancelTask, 200);
        }
    }

    /**
     * The empty label shows only when CliSrv.Pedidos has no orders.
     */
    void showOrders() {
        orders.clear();
        orders.addAll(CliSrv.Pedidos);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(orders.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the current order for Act_pedidos2 and saves what it reads back from the prefs.
     */
    void openMap(CliSrv.OrderItem o) {
        CliSrv.idPedidoActual = o.IdPedido;
        SharedPreferences prefs = getSharedPreferences("CliSrv", MODE_PRIVATE);
        // The model, driver and photo entries are written empty, so values from an earlier order
        // are not left behind; the origin coordinates are stored as longs.
        prefs.edit()
                .putString("_act_pedidos_curid", o.IdPedido)
                .putString("_act_pedidos_dir", o.Direccion)
                .putString("_act_pedidos_mov", o.Móvil)
                .putString("_act_pedidos_modelo", "")
                .putString("_act_pedidos_chofer", "")
                .putString("_act_pedidos_foto", "")
                .putLong("_act_pedidos_aLat_Ped", o.LatOrigen)
                .putLong("_act_pedidos_aLng_Ped", o.LngOrigen)
                .apply();
        CliSrv.requestPhoto();
        startActivity(new Intent(this, Act_pedidos2.class));
    }

    void openChat(CliSrv.OrderItem o) {
        Intent i = new Intent(this, Act_chat.class);
        // The chat gets the order id under the extra "vr".
        i.putExtra("vr", o.IdPedido);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pedidos);
        ActivityStateHelper.setCurrent(this);

        listView = findViewById(R.id.lv_pedidos);
        emptyView = findViewById(R.id.txt_sin_pedidos);
        adapter = new ArrayAdapter<CliSrv.OrderItem>(this, R.layout.row_pedido, orders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is reused, so the texts, the chat visibility and all three listeners
                // are set again for each position.
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.row_pedido, parent, false);
                // An empty Móvil or "0" means no car yet: "0" shows "Móvil: en proceso de
                // asignación", while "12" shows "Móvil: 12".
                final CliSrv.OrderItem o = getItem(position);
                ((TextView) convertView.findViewById(R.id.txt_pedido_direccion)).setText(o.Direccion);
                ((TextView) convertView.findViewById(R.id.txt_pedido_estado)).setText("Estado: " + o.Estado);
                ((TextView) convertView.findViewById(R.id.txt_pedido_movil)).setText(
                        (o.Móvil.length() == 0 || o.Móvil.equals("0")) ? "Móvil: en proceso de asignación" : "Móvil: " + o.Móvil);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMap(o);
                    }
                });
                Button chat = convertView.findViewById(R.id.btn_pedido_chat);
                // The chat button shows only while CliSrv.chatHabilitado is true.
                chat.setVisibility(CliSrv.chatHabilitado ? View.VISIBLE : View.GONE);
                chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openChat(o);
                    }
                });
                convertView.findViewById(R.id.btn_pedido_cancelar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is kept before asking, because the answer arrives later in
                        // onMessageDismissed without the row.
                        cancelId = o.IdPedido;
                        showQuestion(1, "Cancelar pedido",
                                "¿Querés cancelar tu pedido para " + o.Direccion + "?");
                    }
                });
                return convertView;
            }
        };
        listView.setAdapter(adapter);

        findViewById(R.id.btn_actualizar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showOrders redraws at once from the data CliSrv holds now; the receiver redraws
                // again on every change broadcast while resumed.
                CliSrv.sendRefreshRequest();
                showOrders();
            }
        });

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showOrders();
            }
        };
        // Shows the orders already held first, then sends a refresh request.
        showOrders();
        CliSrv.sendRefreshRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStateHelper.setCurrent(this);
        // The receiver only lives while the screen is resumed, so the showOrders below picks up
        // changes missed while it was paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.pedidos.cambiado"));
        showOrders();
        // Resumes a cancellation wait that onPause interrupted.
        if (cancelling)
            handler.postDelayed(cancelTask, 200);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Stops the poll without clearing cancelling, so onResume can start it again.
        handler.removeCallbacks(cancelTask);
        super.onPause();
    }
}
