/*
 * Startup screen: it asks CliSrv to start, then polls its connection state every 500 ms through
 * pollTask to choose the next screen. Once CliSrv.ContactoServidor is set, an empty session id
 * leads to one of two verification screens and loginOk leads to Act_princ. Failing both, a
 * non-empty updateUrl opens the store once. pollTask never touches the views itself: at ticks 2
 * and 40 it sends local broadcasts, which this screen's own receiver turns into showing the
 * loading animation and a connection-problem dialog.
 */
package com.fensavel.gael_clientes;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensavel.gael_clientes.taxipuerto.R;

import com.google.android.gms.common.GoogleApiAvailability;

public class Act_inicio extends androidx.fragment.app.FragmentActivity implements MessageDialog.MessageDialogListener{
	/**
	 * Static, so all instances share it. onCreate and onResume clear it, onPause sets it, and
	 * showMessage does nothing while it is set.
	 */
	static boolean paused = false;
    Handler handler = null;
	Context context;
    /**
     * Counts pollTask runs. Run n happens (n-1)*500 ms after onCreate, so tick 2 falls at 0.5 s,
     * tick 4 at 1.5 s and tick 40 at 19.5 s.
     */
    int tickCount = 0;
    GifImageView loadingGif;
    BroadcastReceiver connectionReceiver;
    IntentFilter receiverFilter = new IntentFilter();
    boolean checked = false;
    void useSoftwareLayer()
    {
        View v = findViewById(R.id.GifImageView_cargando);
        v.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }
    /**
     * Keeps pollTask from opening the store again on later ticks.
     */
    boolean marketOpened = false;
    /**
     * An updateUrl starting with "market" opens this package's store listing, and the web listing
     * is the fallback when nothing handles market:. Any other URL is opened as it is.
     */
    public void openStore() {
        if(CliSrv.updateUrl.startsWith("market")) {
            String packageName = getPackageName();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                startActivity(intent);
            }
        }else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CliSrv.updateUrl));
            startActivity(intent);
        }
    }
    // Runs every 500 ms until the connection state decides the next screen
    private Runnable pollTask = new Runnable() {
        public void run() {
            tickCount++;
            // Routing waits for tick 4, 1.5 s after start, even when the server answered sooner.
            if(tickCount>=4) {
                if(CliSrv.ContactoServidor)
                {
                    // No session id yet: go to verification, with CliSrv.canVerify choosing which
                    // screen, and end this one.
                    if(CliSrv.getSessionId().length()==0)
                    {
                        Intent i = null;
                        if(CliSrv.canVerify(context))
                            i = new Intent(Act_inicio.this, Act_verif1.class);
                        else
                            i = new Intent(Act_inicio.this, Act_verif2.class);
                        startActivity(i);
                        finish();
                        return;
                    }
                    if(CliSrv.loginOk)
                    {
                        Intent i = new Intent(Act_inicio.this, Act_princ.class);
                        startActivity(i);
                        finish();
                        return;
                    }
                    // With a session id but no login, a non-empty updateUrl opens the store once,
                    // and polling continues afterwards.
                    if(!marketOpened && CliSrv.updateUrl.length()>0)
                    {
                        marketOpened=true;
                        openStore();
                    }
                }
            }
            if(tickCount==2)
            broadcastIntent(new Intent("act.inicio.animacion.carga"));
            // Sent once, at 19.5 s; if the screen is paused then, showMessage skips the dialog and
            // it is not sent again.
            if(tickCount==40)
            broadcastIntent(new Intent("act.inicio.problema.conexion"));
            // The only repost is here, so each return above ends the loop.
            handler.postDelayed(this, 500);
        }
    };
    void broadcastIntent(Intent intent){
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
	public void showMessage(int message_id, String message_title, String message_content) {
		Bundle mb = new Bundle();
		MessageDialog md = new MessageDialog();
		if(paused)
			return;
		mb.putBoolean("is_question", false);
		mb.putString("title", message_title);
		mb.putString("message", message_content);
		mb.putInt("id", message_id);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		androidx.fragment.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + message_id);
		if (prev!=null) {
			((androidx.fragment.app.DialogFragment)prev).dismissAllowingStateLoss();
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		ft.commit();
		md.setArguments(mb);
		md.setCancelable(false);
		md.show(getSupportFragmentManager(), "msg_id_" + message_id);
	}
    @Override
    public void onMessageDismissed(int message_id, int result) {
        // Acts only on id 1 with result 1; the connection dialog uses id 0 and is ignored.
        if(message_id== 1 && result==1)
        {
            openStore();
        }
    }
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		paused=false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_inicio);
        context=this;
		ActivityStateHelper.setCurrent(this);
        loadingGif = (GifImageView) findViewById(R.id.GifImageView_cargando);
		loadingGif.setGifImageResource(R.drawable.cargando1);
        loadingGif.setVisibility(View.INVISIBLE);
        useSoftwareLayer();
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        CliSrv.requestStart(this);
        if (handler==null)
            handler = new Handler();
        // removeCallbacks keeps a single loop on the handler, and the first poll runs at once.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 0);
        receiverFilter.addAction("act.inicio.problema.conexion");
        receiverFilter.addAction("act.inicio.animacion.carga");
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action=intent.getAction();
                if(action.equals("act.inicio.problema.conexion")) {
                    showMessage(0, "¿Problema con la conexión?", "La aplicación aún no ha " +
                            "podido conectarse con nuestro servicio." +
                            " De todas formas, continúa intentando conectarse en segundo plano."+
                            "\n\nSi este mensaje o la pantalla de carga persiste verificá tu conexión a Internet. " +
                            "Si seguís con inconvenientes por favor comunicate con nosotros para avisarnos.");
                }
                if(action.equals("act.inicio.animacion.carga")) {
                    loadingGif.setVisibility(View.VISIBLE);
                }
            }
        };
        // Unregistered only in onDestroy, so broadcasts arrive while the screen is paused too;
        // showMessage's paused check covers the dialog.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, receiverFilter);
	}
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the queue stops pollTask when the screen is destroyed before it has routed.
        if(handler!=null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
        if(connectionReceiver!=null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        connectionReceiver = null;
    }
    @Override
    protected void onPause() {
        super.onPause();
        paused=true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused=false;
    }
}
