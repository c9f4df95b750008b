/*
 * Waits for the server's answer to an SMS code by two paths that lead to the same handlers. One is
 * a LocalBroadcastManager receiver for "act.verif2.ok" and "act.verif2.fallo.detalles". The other
 * is a 500 ms poll of CliSrv's shared static state (getSessionId, verifEstado, sClientVerID,
 * sClientVerMsg). Both start in onResume and stop in onPause, so an answer that arrives while the
 * screen is hidden is picked up by the first poll after it returns. The flags terminado,
 * rechazoMostrado and esperandoRespuesta keep either path from acting on the same result twice.
 */
package com.fensavel.gael_clientes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensavel.gael_clientes.taxipuerto.R;

/**
 * Second verification step: the user enters the code that came by SMS. CliSrv stores the session
 * when the server accepts it; this screen then sets registrationDone and opens the main menu.
 * The code can be sent again to the last number, or the number changed in Act_verif1.
 */
public class Act_verif2 extends FragmentActivity implements MessageDialog.MessageDialogListener {

    EditText codigoInput;
    TextView numeroView;
    Button btnVerificar;
    Button btnReenviar;
    Button btnCambiarNumero;
    Handler handler=null;
    BroadcastReceiver receiver;
    IntentFilter receiverFilter=new IntentFilter();
    /**
     * True from sending a code until the server's answer to it has been shown.
     */
    boolean esperandoRespuesta=false;
    /**
     * Set by verificado, so the broadcast and the poll, which can both see success, open Act_princ
     * only once.
     */
    boolean terminado=false;
    /**
     * Set once a refusal dialog is shown; cleared only by the resend button.
     */
    boolean rechazoMostrado=false;

    // Every 500 ms: a saved session means the code was accepted (RR,V,OK does not broadcast);
    // verifEstado 3 or 4 is a refused code or an error. A refused number is shown from the state
    // CliSrv keeps, so one refused before this screen resumed is shown too.
    private Runnable pollTask=new Runnable() {
        public void run() {
            if (CliSrv.getSessionId().length()>0) {
                verificado();
                return;
            }
            mostrarRechazo();
            // Only while a code is pending: once the dialog is shown the flag drops, so the same
            // verifEstado of 3 or 4 is not shown again every 500 ms.
            if (esperandoRespuesta) {
                if (CliSrv.verifEstado==3) {
                    esperandoRespuesta=false;
                    showMessage(1, "Código incorrecto", "El código ingresado no es correcto. Revisalo e intentá nuevamente.");
                } else if (CliSrv.verifEstado==4) {
                    esperandoRespuesta=false;
                    showMessage(2, "No se pudo verificar", "Ocurrió un error al verificar el código. Por favor intentá nuevamente.");
                }
            }
            // Rescheduled on every run except success; onPause removes it, so the loop lives only
            // while the screen is in front.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * The number the last code was sent to, as CliSrv.requestVerification stored it.
     */
    String ultimoNumero() {
        // Returns "" when nothing was stored; the texts then show an empty number, and a resend
        // goes to that empty number.
        return getSharedPreferences("CliSrv", MODE_PRIVATE).getString("ultNumero", "");
    }

    /**
     * Shows the server's refusal of the number once; a resend clears sClientVerID
     * (CliSrv.requestVerification) and rechazoMostrado, so its own refusal shows again.
     */
    void mostrarRechazo() {
        // An empty sClientVerID means no answer yet and "OK" means the number was accepted; any
        // other value is a refusal.
        if (rechazoMostrado || CliSrv.sClientVerID.length()==0 || CliSrv.sClientVerID.equals("OK"))
            return;
        rechazoMostrado=true;
        String mensaje=CliSrv.sClientVerMsg;
        // Example: sClientVerID "X1" with an empty sClientVerMsg shows "El servidor no aceptó el
        // pedido de verificación (X1)."
        if (mensaje.length()==0)
            mensaje="El servidor no aceptó el pedido de verificación ("+CliSrv.sClientVerID+").";
        showMessage(4, "No se pudo enviar el código", mensaje);
    }

    void verificado() {
        if (terminado)
            return;
        terminado=true;
        // Set before Act_princ starts, so the flag is already true when that screen comes up.
        CliSrv.registrationDone=true;
        Intent i=new Intent(Act_verif2.this, Act_princ.class);
        startActivity(i);
        finish();
    }

    /**
     * Dialogs are tagged by id, so one already open with the same id is dismissed before the new
     * one is shown.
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
        // Not cancelable: back cannot close it, so MessageDialog.onCancel never runs and the user
        // must press Aceptar. Ids 1 to 4 all reach onMessageDismissed, which does nothing.
        newFragment.setCancelable(false);
        newFragment.show(getSupportFragmentManager(),"msg_id_"+aId);
    }

    @Override
    public void onMessageDismissed(int aId, int result) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_verif2);
        ActivityStateHelper.setCurrent(this);

        numeroView=findViewById(R.id.txt_numero_enviado);
        codigoInput=findViewById(R.id.txt_codigo);
        btnVerificar=findViewById(R.id.btn_verificar);
        btnReenviar=findViewById(R.id.btn_reenviar);
        btnCambiarNumero=findViewById(R.id.btn_cambiar_numero);

        numeroView.setText("Te enviamos un SMS con el código de activación al número "+ultimoNumero()+".");

        btnVerificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String codigo=codigoInput.getText().toString().trim();
                if (codigo.length()==0) {
                    codigoInput.setError("Ingresá el código que recibiste");
                    return;
                }
                // An earlier BAD or ERR answer must not be taken for this code's answer.
                CliSrv.verifEstado=1;
                esperandoRespuesta=true;
                CliSrv.sendVerificationCode(codigo);
            }
        });

        btnReenviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resends to the stored last number, not to anything typed on this screen.
                String numero=ultimoNumero();
                CliSrv.requestVerification(numero, true);
                rechazoMostrado=false;
                // Id 3 is shown at once, before any answer; a later refusal arrives as id 4.
                showMessage(3, "Código reenviado", "Te enviamos nuevamente el código al número "+numero+".");
            }
        });

        btnCambiarNumero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(Act_verif2.this, Act_verif1.class);
                startActivity(i);
                // Finished so that Act_verif1 replaces this screen instead of stacking over it.
                finish();
            }
        });

        receiverFilter.addAction("act.verif2.ok");
        receiverFilter.addAction("act.verif2.fallo.detalles");
        receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action=intent.getAction();
                // Two separate ifs: an intent carries one action, so at most one branch runs.
                if (action.equals("act.verif2.ok")) {
                    verificado();
                }
                if (action.equals("act.verif2.fallo.detalles")) {
                    mostrarRechazo();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStateHelper.setCurrent(this);
        // Registered here and unregistered in onPause, so broadcasts reach the receiver only while
        // this screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiverFilter);
        if (handler==null)
            handler=new Handler();
        // Removed first so that repeated resumes never leave two poll loops running; the first
        // poll comes 500 ms after resuming.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (handler!=null)
            handler.removeCallbacks(pollTask);
    }
}
