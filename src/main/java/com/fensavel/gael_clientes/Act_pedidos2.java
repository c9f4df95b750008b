/*
 * Shows the current taxi order on an osmdroid map, with the pickup point, the assigned vehicle and
 * the driver's details and photo. onCreate builds the map and views and loads order data from
 * CliSrv. If that data is missing, it uses the copy saved in SharedPreferences, and then it starts
 * a 200 ms handler loop. Each tick sends a local broadcast to this activity's own receiver, which
 * places the pickup marker, creates or moves the vehicle marker and refreshes the text views.
 * onPause stops the loop and unregisters the receiver, and onResume starts both again.
 */
package com.fensavel.gael_clientes;

import app.navigation.DmsConverter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import com.fensavel.gael_clientes.taxipuerto.R;

import org.osmdroid.views.MapView;

public class Act_pedidos2 extends FragmentActivity {
    private MapView mapView = null;
    private MyLocationNewOverlay myLocationOverlay =null;
    private RotationGestureOverlay rotationGestureOverlay = null;
    BroadcastReceiver receiver;
    IntentFilter intentFilter=null;

    String address;
    String movil;
    String model;
    String driver;
    String photo;
    /**
     * Pickup coordinates as the long values stored with the order; they reach GeoPoint only after
     * DmsConverter.setMillis converts them.
     */
    Long pedLat;
    Long pedLng;

    /**
     * True when either pickup coordinate is non-zero; a pair of (0, 0) counts as no pickup
     * location, so no pickup marker is drawn.
     */
    boolean hasPedLocation;
    int lastRequestId = -1;

    /**
     * Created on the first tick that finds a vehicle position and kept for the activity's life;
     * later ticks only move it.
     */
    private Marker movilMarker = null;
    private Marker pedidoMarker = null;

    CheckBox centerCheck;
    boolean ready = false;
    /**
     * Copied from centerCheck on each tick; decides whether a status change also recenters the map
     * on the vehicle.
     */
    boolean centerOnMovil=true;
    /**
     * Set only inside the runnable posted by initMap, so the receiver touches markers only after
     * the MapView has been attached and zoomed.
     */
    boolean mapReady;

    private Context context;
    Handler pollHandler=null;

    // Re-triggers the map update every 200 ms
    private Runnable pollTask=new Runnable() {
        @Override
        public void run() {
            broadcast(new Intent("act.mapa.procesar"));
            if (CliSrv.fotoRecibida) {
                // showDriverPhoto sets fotoPendiente, so once the photo has arrived it is
                // decoded on a single tick, not every 200 ms, until the flag is cleared.
                if (!CliSrv.fotoPendiente)
                    showDriverPhoto();
            }
            pollHandler.postDelayed(this,200);
        }
    };

    TextView addressView;
    TextView movilView;
    TextView choferView;

    /**
     * The running expand or collapse animation, or null; held so a new one can cancel it first,
     * and cleared by each set's listener.
     */
    private Animator animator;
    /**
     * Platform short animation time, read in onCreate; expansion and collapse use the same
     * duration.
     */
    private int animDuration;
    /**
     * Zooms the photo overlay from the thumbnail's screen rect to fill the activity's container,
     * and installs a click handler on the overlay that shrinks it back to the thumbnail and hides
     * it. Both directions animate X, Y and scale together.
     */
    private void expandPhoto(View thumbView, ImageView expandedImageView) {
	final RelativeLayout llExpandImage=findViewById(R.id.llExpandImage);
	// The cancel must come before the overlay is made visible: cancelling a running collapse fires
	// its listener, which sets the overlay GONE.
	if (animator != null) {
            animator.cancel();
        }
        final Rect startBounds=new Rect();
        final Rect finalBounds=new Rect();
        final Point globalOffset=new Point();

        // Both rects are then shifted by the container's global origin so they share the
        // container's coordinate system.
        thumbView.getGlobalVisibleRect(startBounds);
        findViewById(R.id.act_pedidos2_contenedor).getGlobalVisibleRect(finalBounds,globalOffset);
        startBounds.offset(-globalOffset.x,-globalOffset.y);
        finalBounds.offset(-globalOffset.x,-globalOffset.y);

        float startScale;
        // Widens the start rect along one axis so it has the container's aspect ratio, letting one
        // uniform scale map it onto the container. Example: a 100x100 thumb and a 1000x2000
        // container give 0.5 > 1, false, so the else branch runs: startScale 0.1, startHeight 200,
        // deltaHeight 50, and the start rect becomes 100x200. The compound assignments truncate
        // the float deltas to int.
        if ((float) finalBounds.width()/finalBounds.height()>(float) startBounds.width()/startBounds.height()) {
            startScale=(float) startBounds.height()/finalBounds.height();
            float startWidth=startScale*finalBounds.width();
            float deltaWidth=(startWidth-startBounds.width())/2;
            startBounds.left-=deltaWidth;
            startBounds.right+=deltaWidth;
        }
        else {
            startScale=(float) startBounds.width()/finalBounds.width();
            float startHeight=startScale*finalBounds.height();
            float deltaHeight=(startHeight-startBounds.height())/2;
            startBounds.top-=deltaHeight;
            startBounds.bottom+=deltaHeight;
        }

        llExpandImage.setVisibility(View.VISIBLE);
        // Pivot at the top-left corner so scaling keeps the view's origin at the X and Y values
        // being animated.
        llExpandImage.setPivotX(0f);
        llExpandImage.setPivotY(0f);

        AnimatorSet set=new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(llExpandImage,View.X,startBounds.left,finalBounds.left))
                .with(ObjectAnimator.ofFloat(llExpandImage,View.Y,startBounds.top,finalBounds.top))
                .with(ObjectAnimator.ofFloat(llExpandImage,View.SCALE_X,startScale,1f))
                .with(ObjectAnimator.ofFloat(llExpandImage,View.SCALE_Y,startScale,1f));
        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
        	animator=null;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
        	animator=null;
            }
        });
        set.start();
        // Assigned after start; the listeners reset it to null when this set ends or is cancelled.
        animator=set;

        // A final copy of startScale for the anonymous listener; startBounds is already final and
        // is read there as the collapse target.
        final float fStartScale=startScale;
        llExpandImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
		 if (animator != null) {
		     animator.cancel();
                }

                AnimatorSet set=new AnimatorSet();
                // Single-value ofFloat animates from the current property values, so a collapse
                // started mid-expansion continues from where the overlay is.
                set.play(ObjectAnimator.ofFloat(llExpandImage,View.X,startBounds.left))
                        .with(ObjectAnimator.ofFloat(llExpandImage,View.Y,startBounds.top))
                        .with(ObjectAnimator.ofFloat(llExpandImage,View.SCALE_X,fStartScale))
                        .with(ObjectAnimator.ofFloat(llExpandImage,View.SCALE_Y,fStartScale));
                set.setDuration(animDuration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                	// Hidden on cancel too, so a collapse cut short still ends with the overlay
                	// hidden unless expandPhoto shows it again.
                	llExpandImage.setVisibility(View.GONE);
                	animator=null;
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                	llExpandImage.setVisibility(View.GONE);
                	animator=null;
                    }
                });
                set.start();
                animator=set;
            }
        });
    }


    /**
     * Registers a local receiver for the map tick and driver-photo actions. The non-null
     * intentFilter acts as the registered flag: stopUpdates clears it, so the call from onResume
     * registers again after a pause, while a repeated call without stopUpdates returns at once.
     */
    void registerReceiver() {
        if (intentFilter!=null)
            return;
        intentFilter=new IntentFilter();
        intentFilter.addAction("act.mapa.procesar");
        intentFilter.addAction("act.pedidos.ok");
        intentFilter.addAction("act.fotochofer.procesar");
        receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action=intent.getAction();
                if (action!=null) {
                    if (action.equals("act.mapa.procesar")) {
                        // Until initMap's posted runnable sets mapReady, ticks do nothing here, so
                        // markers are never added before the map is ready.
                        if (mapReady) {
                            // Returns at once when the pickup marker already exists or when there
                            // is no pickup location.
                            addPedidoMarker();
                            centerOnMovil=centerCheck.isChecked();
                            // A latVeh of 0 means no vehicle position yet. The marker is created
                            // only once, and later moves happen only in the status branch below.
                            if (CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).latVeh!=0) {
                                // DmsConverter turns the order's latVeh and lngVeh into the degree
                                // pair passed to GeoPoint as latitude and longitude.
                                DmsConverter position=new DmsConverter();
                                position.setMillis(CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).latVeh,CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).lngVeh);
                                if (movilMarker==null) {
                                    movilMarker=new Marker(mapView);
                                    movilMarker.setPosition(new GeoPoint(position.getStartDegrees(), position.getEndDegrees()));
                                    movilMarker.setIcon(Act_pedidos2.this.context.getResources().getDrawable(R.drawable.m_movil));
                                    // The map is centered on the vehicle when its marker first
                                    // appears, whatever centerCheck says.
                                    mapView.getController().setCenter(new GeoPoint(position.getStartDegrees(), position.getEndDegrees()));
                                    movilMarker.setId("idmarkerMovil");
                                    movilMarker.setTitle("Móvil "+movil+" ("+model+")");
                                    movilMarker.setSnippet("Chofer: "+driver);
                                    mapView.getOverlays().add(movilMarker);
                                    updateInfo();
                                }
                            }
                            // Sent on each tick while mapReady is true, whether or not a vehicle
                            // position is known yet.
                            CliSrv.sendPositionRequest();
                            // React only once per status change and mark it as handled
                            if (CliSrv.estadoMovilActual==0) {
                                CliSrv.estadoMovilActual=254;
                                if (movilMarker!=null) {
                                    DmsConverter carPosition=new DmsConverter();
                                    carPosition.setMillis(CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).latVeh,CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).lngVeh);
                                    DmsConverter pasPosition=new DmsConverter();
                                    pasPosition.setMillis(pedLat,pedLng);

                                    if (centerOnMovil)
                                        mapView.getController().setCenter(new GeoPoint(carPosition.getStartDegrees(), carPosition.getEndDegrees()));
                                    movilMarker.setPosition(new GeoPoint(carPosition.getStartDegrees(), carPosition.getEndDegrees()));
                                    // pedidoMarker is non-null here whenever hasPedLocation is
                                    // true, because addPedidoMarker ran earlier in the same tick
                                    // with the map ready.
                                    if (hasPedLocation)
                                        pedidoMarker.setPosition(new GeoPoint(pasPosition.getStartDegrees(),pasPosition.getEndDegrees()));
                                }
                                updateInfo();
                            }
                        }
                    }
                    if (action.equals("act.fotochofer.procesar")) {
                        // Decodes and shows the photo straight away rather than waiting for the
                        // poll loop's fotoRecibida check.
                        showDriverPhoto();
                    }
                }
            }
        };
        // LocalBroadcastManager keeps delivery inside this app's process, which is also where
        // pollTask's broadcasts come from.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,intentFilter);
    }

    /**
     * Starts the poll loop only when none is running; pollHandler doubles as the running flag and
     * is cleared by stopUpdates. The no-argument Handler binds to the calling thread's looper,
     * here the main thread, and a 0 ms post still runs only after the current onCreate or onResume
     * returns.
     */
    void startPolling() {
        if (pollHandler==null) {
            pollHandler=new Handler();
            pollHandler.removeCallbacks(pollTask);
            pollHandler.postDelayed(pollTask, 0);
        }
    }

    /**
     * Fills the three text views from the fields set by loadState, which takes them from trimmed
     * order fields or from preferences with "" defaults. A movil of "" or "0" counts as not yet
     * assigned: the status text says so and the driver is blanked. Example: movil "12" with model
     * "Sedan" shows "12 (Sedan)", and with an empty model just "12".
     */
    void updateInfo() {
        addressView.setText(address);
        if ((movil.length()==0) || (movil.equals("0"))) {
            movilView.setText("En proceso de asignación");
        }
        else {
            String temp=movil;
            if (model.length()>0)
                temp=temp+" ("+model+")";
            movilView.setText(temp);
        }
        choferView.setText((movil.length()==0)||(movil.equals("0"))?"":driver);
    }

    /**
     * Stops the poll loop by dropping every pending message on pollHandler and unregisters the
     * receiver. Each step checks for null, so the onDestroy call after onPause has nothing left to
     * do. Clearing the handler and the filter lets startPolling and registerReceiver run again on
     * resume.
     */
    void stopUpdates() {
        if (pollHandler!=null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        pollHandler=null;
        if (receiver!=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver=null;
        }
        if (intentFilter!=null)
            intentFilter=null;
    }

    void initMap() {
        if (mapView!=null)
            return;
        mapView=(MapView) findViewById(R.id.map);
        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        // Zoom cannot go below 13; the posted runnable later sets 18.
        mapView.setMinZoomLevel(13.0);
        rotationGestureOverlay=new RotationGestureOverlay(mapView);
        rotationGestureOverlay.setEnabled(true);

        mapView.setMultiTouchControls(true);
        mapView.getOverlays().add(this.rotationGestureOverlay);

        XYTileSource tileSource=new XYTileSource("ghot",1,19,256,".png",CliSrv.getOsmServers(this.context),"© Colaboradores de OpenStreetMap");
        this.mapView.setTileSource(tileSource);
        CopyrightOverlay cred=new CopyrightOverlay(this);
        cred.setCopyrightNotice("© Colaboradores de OpenStreetMap");
        cred.setTextSize(10);
        this.mapView.getOverlays().add(cred);
        // Draws the device's own GPS position next to the order markers.
        this.myLocationOverlay=new MyLocationNewOverlay(new GpsMyLocationProvider(this.context), mapView);
        myLocationOverlay.enableMyLocation();
        mapView.getOverlays().add(myLocationOverlay);
        // Posted to the view's queue so zoom and center are applied once the MapView is attached,
        // and only then is mapReady set for the receiver.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                mapReady=true;
                mapView.getController().setZoom(18.0);
                mapView.getController().setCenter(new GeoPoint(CliSrv.getDefaultLat(context), CliSrv.getDefaultLng(context)));
            }
        });
    }

    /**
     * Adds the pickup marker at most once and centers the map on it. It returns early while the
     * marker exists, before the map is built, or when pedLat and pedLng are both 0. The receiver
     * calls it on each tick, so the marker appears on the first tick after mapReady.
     */
    void addPedidoMarker() {
        if (pedidoMarker!=null)
            return;
        if (mapView==null)
            return;
        if (!hasPedLocation)
            return;
        DmsConverter originPosition=new DmsConverter();
        originPosition.setMillis(pedLat, pedLng);
        pedidoMarker=new Marker(mapView);
        pedidoMarker.setPosition(new GeoPoint(originPosition.getStartDegrees(),originPosition.getEndDegrees()));
        pedidoMarker.setTitle(address+" (Mi pedido)");
        pedidoMarker.setIcon(context.getResources().getDrawable(R.drawable.m_pasajero));
        pedidoMarker.setId("idmarkerPasajero");
        mapView.getOverlays().add(pedidoMarker);
        mapView.getController().setCenter(new GeoPoint(originPosition.getStartDegrees(),originPosition.getEndDegrees()));
    }

    /**
     * If the bytes are not a decodable image, decodeByteArray returns null and the view is left
     * unchanged. fotoPendiente is set in either case, so polling does not retry.
     */
    void showDriverPhoto() {
        // CliSrv.fotoMovil holds the photo as a string; ActivityStateHelper.decodeBytes yields the
        // byte array handed to BitmapFactory.
        byte[] foto= ActivityStateHelper.decodeBytes(CliSrv.fotoMovil);
        // The bitmap is kept in CliSrv.photoBitmap so onCreate and the enlarge click can reuse it
        // without decoding again.
        CliSrv.photoBitmap=BitmapFactory.decodeByteArray(foto, 0, foto.length);
        if (CliSrv.photoBitmap!=null) {
            ImageView ivFotoChofer=findViewById(R.id.ivFotoChofer);
            ivFotoChofer.setImageBitmap(CliSrv.photoBitmap);
            ivFotoChofer.setVisibility(View.VISIBLE);
        }
        CliSrv.fotoPendiente=true;
    }

    void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Loads the order shown by this screen. Fields come first from CliSrv's current order, and a
     * non-empty address saves them to SharedPreferences. If ultConsultaMovil is 0, the current
     * order id is empty, or the address is empty, the id and all fields are reloaded from that
     * saved copy instead. A position request is also sent when ultConsultaMovil is 0, and the
     * stored photo is restored and decoded.
     */
    void loadState() {
        SharedPreferences preferences = getSharedPreferences("CliSrv", Context.MODE_PRIVATE);
        address = CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).Direccion.trim();
        movil = CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).Móvil.trim();
        model = CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).Modelo.trim();
        driver = CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).Chofer.trim();
        pedLat = CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).LatOrigen;
        pedLng= CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).LngOrigen;
        // Example: pedLat 0 and pedLng 0 give false and no pickup marker; any non-zero value gives
        // true.
        hasPedLocation = (pedLat != 0) || (pedLng != 0);
        photo=CliSrv.fotoMovil;

        if (address.length()>0) {
            // Saved only when an address is present, so an order with an empty address never
            // overwrites the saved copy.
            preferences.edit().putString("_act_pedidos_dir", address).apply();
            preferences.edit().putString("_act_pedidos_mov", movil).apply();
            preferences.edit().putString("_act_pedidos_modelo", model).apply();
            preferences.edit().putString("_act_pedidos_chofer", driver).apply();
            preferences.edit().putLong("_act_pedidos_aLat_Ped", pedLat).apply();
            preferences.edit().putLong("_act_pedidos_aLng_Ped", pedLng).apply();
        }

        if ((CliSrv.ultConsultaMovil==0) || (CliSrv.idPedidoActual.length()==0) || (address.length()==0)) {
            CliSrv.idPedidoActual=preferences.getString("_act_pedidos_curid", "");
            if (CliSrv.ultConsultaMovil==0) {
                CliSrv.pendingQuery=1;
                CliSrv.sendPositionRequest();
            }

            address=preferences.getString("_act_pedidos_dir", "");
            movil=preferences.getString("_act_pedidos_mov", "");
            model=preferences.getString("_act_pedidos_modelo", "");
            driver=preferences.getString("_act_pedidos_chofer", "");
            pedLat=preferences.getLong("_act_pedidos_aLat_Ped", 0);
            pedLng=preferences.getLong("_act_pedidos_aLng_Ped", 0);
            hasPedLocation = (pedLat != 0) || (pedLng != 0);
            photo=preferences.getString("_act_pedidos_foto", "");
            if (photo.length()>0) {
                CliSrv.fotoMovil=photo;
            }
            // Called even when no photo was stored; it sets fotoPendiente either way, so the poll
            // loop will not decode again.
            showDriverPhoto();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animDuration=getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.context=this.getApplicationContext();

        // The osmdroid configuration is loaded and the user agent is set before setContentView
        // inflates the MapView, so the map is created with these settings.
        Configuration.getInstance().load(this.context,PreferenceManager.getDefaultSharedPreferences(this.context));
        Configuration.getInstance().setUserAgentValue("com.fensavel.gael_clientes.taxipuerto");
        setContentView(R.layout.act_pedidos2);
        ActivityStateHelper.setCurrent(this);

        centerCheck=(CheckBox) findViewById(R.id.ck_CentrarMovil);
        // Centering starts on, matching centerOnMovil's initial value.
        centerCheck.setChecked(true);
        centerCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recenters right away when the box is ticked and a vehicle position is known,
                // instead of waiting for the next status change in the receiver.
                if (centerCheck.isChecked() && CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).latVeh!=0) {
                    DmsConverter carPosition = new DmsConverter();
                    carPosition.setMillis(CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).latVeh,CliSrv.findOrCreateOrder(CliSrv.idPedidoActual).lngVeh);
                    mapView.getController().setCenter(new GeoPoint(carPosition.getStartDegrees(), carPosition.getEndDegrees()));
                }
            }
        });

        centerOnMovil=true;
        mapReady=false;

        initMap();

        addressView=(TextView) findViewById(R.id.txt_Datos_Direccion);
        movilView=(TextView) findViewById(R.id.txt_Datos_movil);
        choferView=(TextView) findViewById(R.id.txt_Datos_chofer);

        final View photoView=findViewById(R.id.ivFotoChofer);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
		final ImageView expandedImageView=findViewById(R.id.expanded_image);
                expandedImageView.setImageBitmap(CliSrv.photoBitmap);
                expandPhoto(photoView,expandedImageView);
            }
        });
        // A photo decoded by an earlier instance is shown at once, because fotoPendiente already
        // stops the poll loop from decoding it again.
        if (CliSrv.fotoPendiente && CliSrv.photoBitmap!=null) {
            ImageView ivFotoChofer=findViewById(R.id.ivFotoChofer);
            ivFotoChofer.setImageBitmap(CliSrv.photoBitmap);
            ivFotoChofer.setVisibility(View.VISIBLE);
        }
        ready=false;
        // The first tick is only queued here and runs after onCreate returns, so loadState,
        // updateInfo and the receiver registration below are all done before it broadcasts.
        startPolling();
        loadState();
        updateInfo();
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        stopUpdates();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Polling and the receiver stop before the map pauses; onResume starts them again.
        stopUpdates();
        if (mapView!=null)
            mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView!=null) {
            mapView.onResume();
        }
        // After a pause both were stopped; on the first resume after onCreate their guards make
        // these calls return at once.
        startPolling();
        registerReceiver();
        updateInfo();
    }

}
