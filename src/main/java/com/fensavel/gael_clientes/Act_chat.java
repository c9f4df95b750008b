/*
 * Shows the message log of one order, sends typed text as "T" messages, and uses a map panel to
 * send the user's position as a "G" message. onCreate wires the list, a local broadcast receiver
 * and the buttons. The receiver reloads the list on new or updated messages, and it opens a "G"
 * position named in an act.chat.metadata broadcast in an external map app. A Handler loop calls
 * centerOnLocation every 200 ms. That method follows the GpsTracker only while the panel is
 * tracking, and it sets locationReady once a fix arrives; the confirm button sends nothing until
 * that flag is set. CliSrv.activeChat holds this order id from onStart or onResume until the next
 * onPause, onStop or onDestroy clears it.
 */
package com.fensavel.gael_clientes;

import app.navigation.ChatAdapter;
import app.navigation.DmsConverter;
import app.navigation.GpsTracker;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.fensavel.gael_clientes.taxipuerto.R;

import java.util.List;

import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;

/**
 * Chat screen for one order, with a map panel for sending the user's position as a "G" message.
 * mapReady, locationReady and trackingLocation are static, so every instance of this screen shares
 * them.
 */
public class Act_chat extends FragmentActivity implements MessageDialog.MessageDialogListener{
	Context context;
	static boolean mapReady = false;
	static boolean locationReady = false;
	static boolean trackingLocation = false;
	Button confirmLocationButton;
	Button closeMapButton;
	private ListView messagesView;
	private EditText messageInput;
	private ChatAdapter messageAdapter;
	/**
	 * Replaced on each setupMap call rather than reused; the old overlay is disabled and taken off
	 * the map first.
	 */
	private MyLocationNewOverlay myLocationOverlay = null;
	private ScaleBarOverlay scaleBarOverlay = null;
	/**
	 * Created by startLocationTracking, then stopped and dropped by hideMap and onPause; while it
	 * is null, centerOnLocation does nothing.
	 */
	GpsTracker locationProvider = null;
	String orderId = "";
	String vehicleNumber = "";
    private org.osmdroid.views.MapView mapView = null;
    Handler handler = null;
    BroadcastReceiver messageReceiver;
    public IntentFilter receiverFilter = new IntentFilter();
    /**
     * True while refreshTask is posted on handler; it keeps startRefresh from posting a second
     * loop.
     */
    boolean refreshScheduled = false;
    /**
     * Reposts itself 200 ms after each centering, so the loop keeps running until stopRefresh
     * empties the handler's queue.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            centerOnLocation();
            handler.postDelayed(this, 200);
        }
    };
    /**
     * Closing the panel clears both static flags and drops the tracker, so the refresh loop, which
     * keeps running, returns at the first checks in centerOnLocation.
     */
    void hideMap() {
        LinearLayout m = this.findViewById(R.id.ll_chat_map);
        m.setVisibility(View.GONE);
        trackingLocation=false;
        mapReady=false;
        if(locationProvider!=null) {
            locationProvider.stop();
            locationProvider=null;
        }
    }
    /**
     * Does nothing while refreshScheduled is set. Both onCreate and onResume call it, so resuming
     * does not add a second loop; onPause does not stop the loop either.
     */
    void startRefresh()
    {
        if(refreshScheduled)
            return;
        // handler is null only before the first start or after stopRefresh, so a new loop begins
        // with no delay.
        if (handler==null) {
            handler = new Handler();
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 0);
        }
        refreshScheduled=true;
    }
    /**
     * Removing every pending callback stops refreshTask from reposting. onDestroy unregisters
     * messageReceiver before this drops the reference.
     */
    void stopRefresh()
    {
        if(refreshScheduled==false)
            return;
        if(this.handler!=null)
        this.handler.removeCallbacksAndMessages(null);
        this.handler = null;
        if(messageReceiver!=null)
            messageReceiver=null;
        refreshScheduled=false;
    }
	/**
	 * Runs on each tap of the location button, so each tap rebuilds the overlay and recenters on
	 * the default point; mapReady and tracking wait for the posted runnable.
	 */
	void setupMap()
	{
        mapView = (org.osmdroid.views.MapView) this.findViewById(R.id.map);
        // This default source is replaced a few steps later by tileSource.
        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mapView.setMultiTouchControls(true);
        // The map refuses zoom below 13, even though tileSource itself serves levels 1 to 20.
        mapView.setMinZoomLevel(13.);

        // On a repeat call, removing the old overlay stops it from keeping its location updates
        // and staying drawn beside the new one.
        if(this.myLocationOverlay!=null) {
            this.myLocationOverlay.disableMyLocation();
            mapView.getOverlays().remove(myLocationOverlay);
        }
        this.myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(context),mapView);
        this.myLocationOverlay.enableMyLocation();
        mapView.getOverlays().add(myLocationOverlay);

        // Tiles are 256 px square PNGs at zoom 1 to 20, fetched from the servers that
        // CliSrv.getOsmServers returns.
        XYTileSource tileSource = new XYTileSource(
                "ghot",
                1,
                20,
                256,
                ".png",
                CliSrv.getOsmServers(context),
                "© OpenStreetMap contributors");
        mapView.setTileSource(tileSource);
        mapView.getController().setZoom(18.);
        mapView.getController().setCenter(new GeoPoint(
                CliSrv.getDefaultLat(context),
                CliSrv.getDefaultLng(context)));

        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
        // Tracking starts from this posted runnable rather than directly, so centering waits until
        // the map has been laid out.
        mapView.post(new Runnable() {
            public void run() {
                mapReady=true; // size is available
                startLocationTracking();
            }
        });
	}
    /**
     * Returns without a word when neither location permission is held, and trackingLocation is
     * left as it was; the location button checks permission before reaching here. Any older
     * tracker is stopped before the new one replaces it.
     */
    void startLocationTracking()
    {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        trackingLocation=true;
        // Reset so that the confirm button waits for centerOnLocation to see a fix from this
        // tracker.
        locationReady=false;
        if(locationProvider!=null) {
            locationProvider.stop();
            locationProvider=null;
        }
        locationProvider = new GpsTracker(this,true);
        // Centers at once on whatever requestLocation returns, but locationReady stays false until
        // centerOnLocation sees a fix.
        Location loc = locationProvider.requestLocation();
        if(loc!=null) {
            mapView.getController().setCenter(new GeoPoint(
                    loc.getLatitude(),
                    loc.getLongitude()));
        }
    }
	/**
	 * Puts title, message, id and is_question false in the arguments and tags the dialog "msg_id_"
	 * plus the id. Any dialog already shown under that tag is dismissed first, so each id has one
	 * dialog. This dialog cannot be cancelled, and its id comes back through onMessageDismissed.
	 */
	public void showMessage(int message_id, String message_title, String message_content) {
		Bundle mb = new Bundle();
		MessageDialog md = new MessageDialog();
		mb.putBoolean("is_question", false);
		mb.putString("title", message_title);
		mb.putString("message", message_content);
		mb.putInt("id", message_id);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		androidx.fragment.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + message_id);
		if (prev!=null) {
			((androidx.fragment.app.DialogFragment)prev).dismiss();
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		md.setArguments(mb);
		md.setCancelable(false);
		md.show(getSupportFragmentManager(), "msg_id_" + message_id);
	}
	/**
	 * Works like showMessage but sets is_question and leaves the dialog cancelable; the answer
	 * arrives as result in onMessageDismissed.
	 */
	public void showQuestion(int message_id, String message_title, String message_content) {
		Bundle mb = new Bundle();
		MessageDialog md = new MessageDialog();
		mb.putBoolean("is_question", true);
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
		md.setArguments(mb);
		md.show(getSupportFragmentManager(), "msg_id_" + message_id);
	}
	/**
	 * Opens this package's App Info page. If that fails, the fallback dialog uses id 0, which
	 * onMessageDismissed ignores, so a failure does not reopen settings in a loop.
	 */
	void openAppSettings()
	{
		try {
			// Open the specific App Info page:
			Intent intent = new Intent();
			intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
			Uri uri = Uri.fromParts( "package", getPackageName(), null );
			intent.setData( uri );
			startActivity( intent );
		}catch (Exception ex)
		{
			showMessage(0,"¡No se pudo iniciar la sección de ajustes!",
			"No se pudo iniciar la sección de ajustes. "+
				"Busque la aplicación yendo primero a \"Ajustes\", " +
					"luego a \"Aplicaciones\" y busque esta aplicación para realizar los ajustes.");
			return;
		}
	}
	/**
	 * Question 987 with result 1 and message 1200 open settings. 987 is asked by the confirm
	 * button when no location could be read; 1200 tells that location was denied.
	 */
	@Override
	public void onMessageDismissed(int message_id, int result) {
		if((message_id== 987 && result==1) || message_id==1200)
		{
			openAppSettings();
		}
	}
	/**
	 * Returns true when either permission is held, or below Android 6.0, where permissions come
	 * with the install. Otherwise it shows message 1200 when a rationale applies, which leads to
	 * settings once dismissed, or it shows the system prompt with request code 0. In both of those
	 * cases it returns false, so this tap does not open the map.
	 */
	boolean checkLocationPermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// Verifica si necesita informar al usuario que puede habilitar los permisos
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					showMessage(1200, "Se necesitan permisos actualmente denegados",
							"Tenés que otorgar el permiso de ubicación para utilizar esta sección. " +
									"A continuación te llevaremos a la sección de ajustes, " +
									"fijate en \"Permisos\" y dale permiso de ubicación a esta aplicación.");
					return false;
				} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					showMessage(1200, "Se necesitan permisos actualmente denegados",
							"Tenés que otorgar el permiso de ubicación para utilizar esta sección. " +
									"A continuación te llevaremos a la sección de ajustes, " +
									"fijate en \"Permisos\" y dale permiso de ubicación a esta aplicación.");
					return false;
				}

				// Hace la solicitud de permisos si no se muestra la vista
				// (primera vez o el usuario marcó "no volver a preguntar")
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
						0);
				return false;
			}
		}
		return true;
	}
	/**
	 * refreshTask calls this every 200 ms. Each check returns quietly, so the loop does nothing
	 * while the panel is closed or no fix exists; locationReady turns true only when all checks
	 * pass, and the confirm button waits for that.
	 */
	void centerOnLocation()
	{
        if(locationProvider==null)
            return;
        if(trackingLocation==false)
            return;
		if(!mapReady)
			return;
        if(!locationProvider.hasFix())
            return;
		// -1,-1 means there is no position yet
		if(locationProvider.getLatitude()==-1 && locationProvider.getLongitude()==-1) {
			return;
		}
		locationReady=true;
        mapView.getController().setCenter(new GeoPoint(
                locationProvider.getLatitude(),
                locationProvider.getLongitude()));
	}
	/**
	 * Extra "vr" becomes orderId and "movil" the number shown in the title. When "movil" is
	 * absent, it is looked up in CliSrv.vehicles by id.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.act_chat);
		ActivityStateHelper.setCurrent(this);
		Bundle extras = getIntent().getExtras();
		if(extras!=null)
		{
			orderId = extras.getString("vr");
			vehicleNumber = extras.getString("movil");
            if(vehicleNumber==null)
            {
                // Searches CliSrv.Pedidos in order for the order whose IdPedido matches orderId;
                // the first match wins.
                for(int i=0;i<CliSrv.Pedidos.size();i++)
                    if(CliSrv.Pedidos.get(i).IdPedido.equals(orderId))
                    {
                        vehicleNumber = CliSrv.Pedidos.get(i).Móvil;
                        break;
                    }
            }
            // If the number is still null after the search, onCreate ends here, before any list,
            // receiver or button is wired.
            if(vehicleNumber==null)
                return;
            // An empty number leaves the title untouched.
            if(vehicleNumber.length()>0) {
                TextView tv = (TextView) this.findViewById(R.id.titulo_pantalla_chat);
                tv.setText(String.format("Chat con el conductor del móvil %s", vehicleNumber));
            }
		}
		// Without an order id nothing below is wired, so messageAdapter stays null; onResume
		// checks for that.
		if(orderId.length()==0)
			return;

		final EditText et = (EditText) findViewById(R.id.editText);
		this.messageInput = et;

		// Marks this order's chat as open; the receiver compares against this value.
		CliSrv.activeChat = orderId;
		messageAdapter = new ChatAdapter( this,orderId);

		messagesView = (ListView) findViewById(R.id.messages_view);
		messagesView.setAdapter(messageAdapter);
        // TRANSCRIPT_MODE_NORMAL scrolls to new rows only when the last row is already visible;
        // the explicit setSelection calls force the jump to the newest row.
        messagesView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		// The guard keeps an empty log from selecting index -1.
		if(messagesView.getCount()>0)
			messagesView.setSelection(messagesView.getCount() - 1);

		receiverFilter.setPriority(100);
		CliSrv.clearPendingVr(this.orderId);
		receiverFilter.addAction("act.mensajesQZ.recibido");
		receiverFilter.addAction("act.mensajesQZ.update");
        receiverFilter.addAction("act.chat.metadata");
        // Final copy of the id for the anonymous listeners below.
        final String vr = orderId;
		// Registered in onResume and unregistered in onPause, onStop and onDestroy, so broadcasts
		// reach it only between resume and pause.
		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    // The update and received actions both reload from storage, refresh the view
                    // and jump to the newest row.
                    if (action.equals("act.mensajesQZ.update")) {
                        messageAdapter.reload();
                        messageAdapter.refresh();
                        messagesView.setSelection(messagesView.getCount() - 1);
                    }
                    // An incoming message is marked read only while this order's chat is the
                    // active one.
                    if (action.equals("act.mensajesQZ.recibido")) {
                        if (CliSrv.activeChat.equals(vr))
                            CliSrv.clearPendingVr(vr);
                        messageAdapter.reload();
                        messageAdapter.refresh();
                        messagesView.setSelection(messagesView.getCount() - 1);
                    }
                    if (action.equals("act.chat.metadata")) {
                        Bundle extras = intent.getExtras();
                        String tipo = extras.getString("tipo");
                        if (tipo.equals("G")) {
                            String cad = extras.getString("cad_original");
                            // cad_original has the form the confirm button sends. For "G|123|456"
                            // the split gives ["G", "123", "456"], so the length of 3 passes and
                            // indexes 1 and 2 hold the start and end millis; a string with fewer
                            // parts is ignored.
                            String cad_data[] = cad.split("\\|");
                            if (cad_data.length > 2) {
                                DmsConverter cv_dms = new DmsConverter();
                                // setMillis followed by the degree getters reverses the confirm
                                // button's setDegrees: start carries latitude and end carries
                                // longitude.
                                cv_dms.setMillis(Long.parseLong(cad_data[1]),
                                        Long.parseLong(cad_data[2]));
                                float lat = cv_dms.getStartDegrees();
                                float lng = cv_dms.getEndDegrees();

                                // A geo: URI that uses the point as both center and query,
                                // labelled with the message text in parentheses.
                                final String _uri = "geo:" + lat + "," + lng + "?q=" + lat + "," + lng + " (" + extras.getString("mensaje") + ")";
                                try {
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_uri));
                                    startActivity(mapIntent);
                                } catch (Exception ex2) {
                                    showMessage(0, "¡No hay aplicaciones de mapas!", "¿Tenés alguna aplicación de mapas disponible?");
                                }
                            }
                        }
                    }
                }catch(Exception ex3)
                {
                    // A null action or extra, or a number that fails to parse, lands here and is
                    // only printed, so one malformed broadcast does not end the screen.
                    ex3.printStackTrace();
                }
			}
		};

		final ImageButton button = (ImageButton) findViewById(R.id.ibChatSend);
        ImageButton ibLocation = (ImageButton) findViewById(R.id.ibLocation);
        // Opens the panel only after the permission check passes; locationReady is reset so that
        // an earlier fix cannot be confirmed.
        ibLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!checkLocationPermission())
                    return;
                LinearLayout m = findViewById(R.id.ll_chat_map);
                m.setVisibility(View.VISIBLE);
                locationReady=false;
                setupMap();
            }
        });
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The keyboard's Done action sends the text just as a tap on the send button
					// would.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						button.performClick();
						return true;
					}
					return false;
				}
			});

		// Empty text sends nothing. Otherwise the message goes out with the current log size as
		// its index, the id of the last logged message, and the prefix "T". With 5 logged messages
		// and "hola" typed, the call is sendChatMessage(vr, 5, "T", id of the fifth, "Thola").
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					String mensaje = et.getText().toString();
					String last_message_id="";
					final List<ChatMessage> log = CliSrv.loadChatMessages(vr);
					if (mensaje.length() > 0) {
						if(log.size()>0)
							last_message_id = log.get(log.size()-1).getId();
						CliSrv.sendChatMessage(vr,log.size(),"T",last_message_id,"T"+ mensaje);
						messageAdapter.reload();
						et.getText().clear();
						messagesView.setSelection(messageAdapter.getCount() - 1);
					}
			}
		});
        // Starts the 200 ms centering loop now; it does nothing until the map panel is opened and
        // tracking.
        startRefresh();
        closeMapButton = this.findViewById(R.id.btn_map_Cerrar);
        closeMapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideMap();
            }
        });
        confirmLocationButton = this.findViewById(R.id.btn_map_Confirmar);
        confirmLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a fix seen by centerOnLocation, the panel stays open so the user can
                // wait and press again.
                if(locationReady==false)
                {
                    showMessage(0,"¡No se pudo obtener la ubicación!","La ubicación aún no ha sido actualizada. " +
                            "Por favor, esperá unos segundos a que se actualice.");
                    return;
                }
                if(locationProvider!=null)
                {
                    // A fresh reading is encoded, not the last centered point.
                    Location loc = locationProvider.requestLocation();
                    if(loc!=null)
                    {
                        DmsConverter cv_dms = new DmsConverter();
                        // The values are cast to float before conversion, so the sent position
                        // carries float precision.
                        float lat = (float)loc.getLatitude();
                        float lng = (float)loc.getLongitude();
                        cv_dms.setDegrees(lat,lng);
                        // DmsConverter turns the degrees into start and end millis, giving data
                        // such as "|123|456" and the message "G|123|456", which the receiver's
                        // split reads back.
                        String data = "|"+cv_dms.getStartMillis()+"|"+cv_dms.getEndMillis();
                        final List<ChatMessage> log = CliSrv.loadChatMessages(vr);
                        {
                            // Position messages pass an empty last id, unlike text messages, and
                            // sending one also clears any typed text.
                            CliSrv.sendChatMessage(vr,log.size(),"G","","G"+ data);
                            messageAdapter.reload();
                            messageInput.getText().clear();
                            messagesView.setSelection(messageAdapter.getCount() - 1);
                        }
                    }else
                    {
                        // Answering this question with result 1 opens the app settings through
                        // onMessageDismissed.
                        showQuestion(987,"¡No se pudo obtener la ubicación!",
                                "El sistema no pudo leer tu ubicación. " +
                                        "Es posible que no estén los permisos activados o la ubicación fue desactivada. " +
                                        "Por favor, activá la ubicación y volvelo a intentar.\n\n¿Querés verificar los permisos de la aplicación ahora?");
                    }
                }
                // Reached both after a send and after the question, so the panel closes in either
                // case; only a missing fix above keeps it open.
                hideMap();
            }
        });
	}

	protected void onDestroy()
	{
        CliSrv.activeChat = "";
        // Unregisters before stopRefresh, which drops the receiver reference.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        stopRefresh();
        if(locationProvider!=null)
            locationProvider.stop();
		super.onDestroy();
	}

	/**
	 * The tracker is stopped and dropped while trackingLocation stays set. After resuming,
	 * centering does nothing until the location button rebuilds the map and tracker.
	 */
	protected void onPause(){
		CliSrv.activeChat = "";
        if(locationProvider!=null)
            locationProvider.stop();
        if(mapView!=null)
            mapView.onPause();
        locationProvider = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onPause();
    }

	protected void onResume() {
		ActivityStateHelper.setCurrent(this);

        if(mapView!=null)
            mapView.onResume();
		// Reset because onPause dropped the tracker.
		locationReady=false;
        startRefresh();
		CliSrv.activeChat = this.orderId;
		// messageAdapter is null when onCreate returned early, and then the list refresh is
		// skipped.
		if(messageAdapter!=null) {
			messageAdapter.reload();
            messageAdapter.refresh();
			messagesView.setSelection(messagesView.getCount() - 1);
		}

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, receiverFilter);
		super.onResume();
	}

	/**
	 * onStart and onResume set activeChat, and onPause onward clears it, so it names this order
	 * only while the screen is started or resumed.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityStateHelper.setCurrent(this);
		CliSrv.activeChat = this.orderId;
	}

	@Override
	protected void onStop() {
		CliSrv.activeChat = "";
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		super.onStop();
	}
}
