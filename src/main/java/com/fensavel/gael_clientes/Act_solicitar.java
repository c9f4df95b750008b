package com.fensavel.gael_clientes;

import app.navigation.AddressItem;
import app.navigation.DmsConverter;
import app.navigation.GpsTracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.fensavel.gael_clientes.taxipuerto.R;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class Act_solicitar extends FragmentActivity implements MessageDialog.MessageDialogListener {

	// Status receiver for live updates from the client service (local broadcasts)
	BroadcastReceiver receiver;

	// UI elements for visibility management
	final Context activityContext = this;  // Reference to this activity's context

	LinearLayout consultandoLayout;  // Layout showing "searching..." state
	LinearLayout localidadLayout;    // Layout for the locality selection dropdown
	LinearLayout calleLayout;        // Layout for the street name input
	LinearLayout alturaLayout;       // Layout for the street number input
	LinearLayout esquinaLayout;      // Layout for corner/cross-street input
	LinearLayout direccionesLayout;  // Layout wrapping the address history/interpretations list
	LinearLayout manualAddressLayout; // Layout for the complex manual address input (street + number + corner)
	LinearLayout manualSimpleLayout;  // Layout for simplified free-text address input
	LinearLayout mapButtonLayout;     // Layout containing the "Open Map" button (visible if enabled)

	GifImageView loadingGif;
	Button siguienteButton;  // "Next" button to submit the typed address
	Button limpiarButton;    // "Clear" button to reset all input fields
	Button consejosButton;   // "Tips" button showing usage instructions
	Button mapaButton;       // "Open Map" button launching the map location picker
	Button mapSiguienteButton;  // "Next" button inside the map panel (confirms map-selected location)
	Button mapCerrarButton;     // "Close" button inside the map panel
	EditText simpleAddressInput;  // Free-text input when using simplified addressing mode

	String esquinaCode = "";  // Code of the corner picked from the suggestions
	String esquina2Code = ""; // Code of the second corner picked from the suggestions

	Handler handler = null;             // Handler used to repeat the refresh task on the UI thread

	SmartMaterialSpinner localidadSpinner; // Spinner for selecting the locality/city

	AutoCompleteTextView calleInput;    // Auto-complete field for the street name
	EditText alturaInput;               // Field for the street/house number (numeric input)
	AutoCompleteTextView esquinaInput;  // Auto-complete field for the corner/cross-street
	AutoCompleteTextView esquina2Input; // Auto-complete field for the second cross-street

	// Labels for section headings in the interpretations/history section
	TextView option1Label;
	TextView option2Label;
	TextView esquinaNoteLabel;  // Note displayed under the corner input (shown conditionally)

	TextView solicitarLabel;        // Instruction heading for the destination input section
	TextView seleccioneDireccionLabel; // Instruction heading shown when interpreting an ambiguous address
	TextView notaLabel;             // Points to the same view as esquinaNoteLabel
	TextView esquinaLabel;          // Label above the corner input
	TextView esquina2Label;         // Label above the second corner input
	TextView mapLegendLabel;        // Legend text rendered inside the map panel

	/**
	 * Called by MessageDialog with the dialog id and the chosen result.
	 */
	@Override
	public void onMessageDismissed(int id, int result) {
		// Id 1 is the history-removal question from delete, and result 1 confirms it.
		if (id == 1 && result == 1) {
			CliSrv.removeFromHistory(Act_solicitar.this, selectedHistoryAddress);
			historyAdapter.notifyDataSetChanged();
			// Re-fit after removal; refreshHistoryHint hides the section when the last entry is
			// gone.
			fitListViewHeight(directionsList);

			refreshHistoryHint();
		}
		if(id==1200) {
			openAppSettings();
		}
	}

	/**
	 * Opens this app's information view in "Settings"
	 */
	void openAppSettings() {

		try {
			Intent intentopensetting = new Intent();
			intentopensetting.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			intentopensetting.setData(uri);
			startActivity(intentopensetting);
		} catch(Exception ex) {
			showMessage(0, "¡No se pudo iniciar la sección de ajustes!", "No se pudo iniciar la sección de ajustes. Busque la aplicación yendo primero a \"Ajustes\", luego a \"Aplicaciones\" y busque esta aplicación para realizar los ajustes.");
		}
	}

	void refreshHistoryHint() {

		if (CliSrv.historial.size()>0) {
			direccionesLayout.setVisibility(LinearLayout.VISIBLE);
			setHtmlText(option1Label,"<u><b>Opción 1:</b></u>");
			setHtmlText(option2Label,"<u><b>Opción 2:</b></u>");
			solicitarLabel.setText("Si necesitás un móvil para una dirección que no está en el historial especificala a continuación:");
			option2Label.setVisibility(LinearLayout.VISIBLE);
		} else {
			solicitarLabel.setText("Indicá la dirección para solicitar un móvil a continuación:");
			direccionesLayout.setVisibility(LinearLayout.GONE);
		}

	}

	/**
	 * @param stringToCheck : String to check
	 * @return true if input string "stringToCheck" is decimal; false otherwise.
	 */
	public static boolean isNumeric(String stringToCheck) {

		// Whole-string match: "12", "-3" and "12.5" pass, while "12a", "1." and "" fail. A null
		// argument throws.
		String regex = "-?\\d+(\\.\\d+)?";
		return stringToCheck.matches(regex);
	}

	void showLoading() {


		// The loading layout's visibility is the state. A second call while loading does nothing,
		// and hideLoading acts only while it is visible.
		if (consultandoLayout.getVisibility()==LinearLayout.GONE) {
			ActivityStateHelper.hideKeyboard(this);
			consultandoLayout.setVisibility(LinearLayout.VISIBLE);

			localidadLayout.setVisibility(LinearLayout.GONE);
			calleLayout.setVisibility(LinearLayout.GONE);
			alturaLayout.setVisibility(LinearLayout.GONE);
			esquinaLayout.setVisibility(LinearLayout.GONE);
			manualAddressLayout.setVisibility(LinearLayout.GONE);
			manualSimpleLayout.setVisibility(LinearLayout.GONE);
			siguienteButton.setVisibility(LinearLayout.GONE);
			limpiarButton.setVisibility(LinearLayout.GONE);
			consejosButton.setVisibility(LinearLayout.GONE);
			direccionesLayout.setVisibility(LinearLayout.GONE);
			solicitarLabel.setVisibility(LinearLayout.GONE);
			notaLabel.setVisibility(LinearLayout.GONE);
			option1Label.setVisibility(LinearLayout.GONE);
			option2Label.setVisibility(LinearLayout.GONE);

			hideMapButton();

		}
	}

	/**
	 * True only when CliSrv.localityData has entries; hideLoading shows the locality row only then.
	 */
	boolean hasLocalidades;

	void hideLoading() {

		if (consultandoLayout.getVisibility()==LinearLayout.VISIBLE) {
			consultandoLayout.setVisibility(LinearLayout.GONE);

			if (hasLocalidades)
				localidadLayout.setVisibility(LinearLayout.VISIBLE);

			if(CliSrv.simpleAddressMode) {
				manualSimpleLayout.setVisibility(LinearLayout.VISIBLE);
				simpleAddressInput.requestFocus();
			} else {
				manualAddressLayout.setVisibility(LinearLayout.VISIBLE);
			}

			calleLayout.setVisibility(LinearLayout.VISIBLE);
			alturaLayout.setVisibility(LinearLayout.VISIBLE);
			esquinaLayout.setVisibility(LinearLayout.VISIBLE);
			siguienteButton.setVisibility(LinearLayout.VISIBLE);
			limpiarButton.setVisibility(LinearLayout.VISIBLE);
			consejosButton.setVisibility(LinearLayout.VISIBLE);

			solicitarLabel.setVisibility(LinearLayout.VISIBLE);
			// notaLabel is the same view as esquinaNoteLabel. refreshFields below hides it again
			// unless CliSrv.notaesq is longer than one character.
			notaLabel.setVisibility(LinearLayout.VISIBLE);
			option1Label.setVisibility(LinearLayout.VISIBLE);
			option2Label.setVisibility(LinearLayout.VISIBLE);
			refreshHistoryHint();
			// This runs after refreshHistoryHint, which hides the list when history is empty, and
			// re-shows it in interpretations mode.
			if (showingInterpretations) {
				direccionesLayout.setVisibility(LinearLayout.VISIBLE);
			}

			refreshFields();

			updateMapButton();

		}

	}


	/**
	 * These are boxed Booleans. onCreate sets all three to false before any listener runs, because
	 * submitAddress compares them with == false and a null would throw on unboxing.
	 */
	Boolean streetPicked;
	// Set to TRUE when the user selects a street from autocomplete suggestions
	Boolean esquinaPicked;
	// Set to TRUE when the user selects a corner from autocomplete suggestions
	Boolean esquina2Picked;
	// Set to TRUE when the user selects a second cross-street from autocomplete suggestions

	LinearLayout esquina2Layout;

	// Asks whether to remove the tapped entry from the history.
	public void delete(View view) {
		// In this mode the rows show interpretations, so the position would not index
		// CliSrv.historial.
		if (showingInterpretations)
			return;

		// Determine the list item position relative to the parent view
		int position = directionsList.getPositionForView((View)view.getParent());
		// The row is the tapped view's parent, and its position indexes CliSrv.historial directly.
		selectedHistoryAddress = CliSrv.historial.get(position).Direccion;
		showQuestion(1,"¿Quitar \""+selectedHistoryAddress+"\" del historial?","¿Querés realmente quitar a  \""+selectedHistoryAddress+"\" de tu historial de pedidos?");
	}

	private BroadcastReceiver createStatusReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// The pending request and coordinates are cleared before the next screen starts;
				// this activity is not finished here.
				if (action.equals("act.solicitar.ok")) {
					CliSrv.trips = null;   // Submission was successful
					CliSrv.rutaDistancia = -1;
					CliSrv.rutaTiempo = -1;
					Intent viewIntent = new Intent(Act_solicitar.this, Act_solicitar2.class);
					startActivity(viewIntent);
				}

				if (action.equals("act.solicitar.problema.direccion")) {
					hideLoading();
					// Use server-provided error text if available; fall back to generic address mismatch message.
					String problem = (CliSrv.ErrorDireccion.length()>0)?CliSrv.ErrorDireccion:"La dirección que nos indicaste puede ser incorrecta o no la tenemos bien registrada.\nPor favor, verificá si la dirección está bien ingresada o comunicate con nosotros para avisarnos si no reconocemos tu dirección.\n\nNOTA: Si no te reconoce la dirección y creés que la misma está bien, probá indicando el cruce más cercano como ESQUINA.";
					showMessage(0,"Problema con tu solicitud", problem);
				}

				if (action.equals("act.solicitar.interpretaciones")) {
					showInterpretations();
				}

				if (action.equals("act.solicitar.problema")) {
					openProblemScreen();    // Generic problem—open the problem screen
				}

				if (action.equals("act.solicitar.cancelado")) {
					hideLoading();
					showMessage(0, "Solicitud cancelada por el sistema", CliSrv.MotivoBloqueo);
				}

			}
		};
	}
	
	// Handler for the periodic refresh task that checks the service status flag and sends local broadcasts accordingly
	private Runnable refreshTask = new Runnable() {
		public void run() {

			if (CliSrv.requestStatus == 1) {
				CliSrv.requestStatus = 0;  // Reset the flag immediately
				sendLocalBroadcast(new Intent("act.solicitar.ok"));
			}

			if (CliSrv.requestStatus == 2) {
				sendLocalBroadcast(new Intent("act.solicitar.problema.direccion"));
				CliSrv.requestStatus = 0;
			}

			// Statuses 3 and 4 are not reset here. showInterpretations and openProblemScreen set
			// requestStatus to 0 when the broadcast arrives, and until then every tick broadcasts
			// again.
			if (CliSrv.requestStatus == 3) {
				sendLocalBroadcast(new Intent("act.solicitar.interpretaciones"));
			}

			if (CliSrv.requestStatus == 4) {
				sendLocalBroadcast(new Intent("act.solicitar.problema"));  // Open the problem screen
			}

			if (CliSrv.requestStatus == 5) {
				CliSrv.requestStatus = 0;  // Reset before broadcasting so it's only sent once
				sendLocalBroadcast(new Intent("act.solicitar.cancelado"));
			}

			// Each tick also tries centerOnLocation, which is how the map centers once a GPS
			// position arrives.
			centerOnLocation();

			// Reschedule after 200 ms
			handler.postDelayed(this, 200);
		}
	};

	// Pixel-to-density-independent conversion helpers.

	public int dpToPx(float dp) {
		DisplayMetrics displayMetrics = activityContext.getResources().getDisplayMetrics();
		return (int) (dp * (displayMetrics.densityDpi / 160f));
	}

	public float pxToDp(float px) {
		DisplayMetrics displayMetrics = activityContext.getResources().getDisplayMetrics();
		// Example: at 480 dpi, 144 px is 48 dp.
		return px / (displayMetrics.densityDpi / 160f);
	}

	void registerReceivers() {
		// Guarded so repeated calls from onCreate and onResume create and register the status
		// receiver once.
		if (receiver == null) {
			// Create the status receiver and register it with LocalBroadcastManager for all relevant intents
			receiver = createStatusReceiver();

			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.ok"));

			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.problema.direccion"));

			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.interpretaciones"));

			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.problema"));

			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.cancelado"));

		}

		// Created only when null. unregisterReceivers nulls it, so each resume starts one new poll
		// loop, and removeCallbacks keeps a single pending refreshTask.
		if (handler == null) {
			handler = new Handler();
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, 0);
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiverFilter);

	}

	@SuppressLint("ObsoleteSdkInt")
	void disableGifHardwareLayer() {

		View view = findViewById(R.id.GifImageView_cargando);
		// LAYER_TYPE_SOFTWARE forces the view to be drawn in software (no hardware acceleration).
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	}

	/**
	 * Sets ListView height dynamically based on the height of the items.
	 *
	 * @param listView to be resized
	 */
	public void fitListViewHeight(ListView listView) {

		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		// Heights are summed in dp and truncated to int on each add. Example with 48 dp rows: 48,
		// 96, 144, 192, 240, so measuring stops after the fifth row and the list gets 240 dp.
		// Three 60 dp rows sum to 180 and are raised to the 200 dp floor.
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
			listItem.measure(0, 0);
			totalHeight += pxToDp(listItem.getMeasuredHeight());

			// Stop measuring once the 200 dp cap is passed.
			if (totalHeight > 200) {
				break;
			}
		}

		if (totalHeight < 200) {
			totalHeight = 200;
		}
		int heightPixels = dpToPx(totalHeight);
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Divider space uses the full item count even when measuring stopped early.
		params.height = heightPixels + ((listView.getDividerHeight() * (listAdapter.getCount() - 1)));

		listView.setLayoutParams(params);

	}

	void clearInputs() {
		calleInput.setText("");
		alturaInput.setText("");
		esquinaInput.setText("");
		esquina2Input.setText("");
		simpleAddressInput.setText("");
		// CliSrv.localidadSeleccionada is then restored from savedLocalidadCode, the "c" code of
		// the saved locality, or -1 when none matched.
		esquinaCode = "";
		esquina2Code = "";

		// Restore the locality code found for the saved locality.
		CliSrv.localidadSeleccionada = savedLocalidadCode;
		CliSrv.streetSelected=false;
		CliSrv.streetCode="";
		CliSrv.cornerCode="";
		calleInput.setEnabled(true);
		if (CliSrv.localityData!=null) {
			if (localidadSpinner!=null)
				localidadSpinner.setSelection(localidadSel);
		}
	}

	void unregisterReceivers() {
		// Dropping every pending message ends the 200 ms poll until registerReceivers runs again.
		if(handler != null)
			handler.removeCallbacksAndMessages(null);

		handler=null;

		if (receiver != null) {
			// Unregister the receiver from LocalBroadcastManager to prevent receiving further broadcasts.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}

	}

	void setupDirectionList() {
		// If the ListView is already initialized, skip further setup.
		if (directionsList!=null)
			return;

		// Initialize the ListView
		directionsList = findViewById(R.id.lv_direcciones);

		// Apply the custom adapter to the ListView
		historyAdapter = new HistoryAdapter(this);
		directionsList.setAdapter(historyAdapter);
		fitListViewHeight(directionsList);

		// Set up the item click listener
		directionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showLoading();
				String addr="";
				String codCalle="";
				String altura="";
				String codEsquina="";
				String coords = "";

				// Both branches read the same five fields in the same order, so history and
				// interpretation items are sent alike.
				if (showingInterpretations) {
					addr = CliSrv.direccionesSugeridas.get(position).Direccion;
					codCalle = CliSrv.direccionesSugeridas.get(position).DireccionCod;
					altura = CliSrv.direccionesSugeridas.get(position).CompCod;
					codEsquina = CliSrv.direccionesSugeridas.get(position).DireccionEsq1;
					coords = CliSrv.direccionesSugeridas.get(position).DireccionEsq2;
				} else {
					addr = CliSrv.historial.get(position).Direccion;
					codCalle = CliSrv.historial.get(position).DireccionCod;
					altura = CliSrv.historial.get(position).CompCod;
					codEsquina = CliSrv.historial.get(position).DireccionEsq1;
					coords = CliSrv.historial.get(position).DireccionEsq2;
				}

				// 255 is none of the values refreshTask reacts to. Any leftover outcome status is
				// overwritten, and the poller stays idle until the service reports again.
				CliSrv.requestStatus = 255;
				CliSrv.cornerCode = codEsquina;
				CliSrv.streetCode = codCalle;
				CliSrv.validateAddress(addr, codCalle, altura, codEsquina, coords);
			}
		}); 
	}

	// Locality code and list positions found for the saved locality
	int savedLocalidadCode=-1;
	int localidadIdx = -1;
	int localidadSel = -1;


	// History address label (History selection box index)
	String selectedHistoryAddress = "";

	// List support
	ListView directionsList = null;
	HistoryAdapter historyAdapter = null;

	// Extra filter registered together with the status receiver
	IntentFilter receiverFilter = new IntentFilter();

	ImageButton centerLocButton;

	boolean centered = false;

	void showInterpretations() {
		// Clearing status 3 first stops refreshTask from broadcasting the interpretations action
		// again on the next tick.
		CliSrv.requestStatus = 0;
		// hideLoading re-shows the manual input layouts and the Next button, so it must run before
		// the lines that hide them again. showingInterpretations is still false during
		// hideLoading, hence the explicit VISIBLE below.
		hideLoading();
		showingInterpretations = true;
		direccionesLayout.setVisibility(LinearLayout.VISIBLE);
		manualAddressLayout.setVisibility(LinearLayout.GONE);
		manualSimpleLayout.setVisibility(LinearLayout.GONE);
		siguienteButton.setVisibility(LinearLayout.GONE);
		directionsList.invalidateViews();
		historyAdapter.notifyDataSetChanged();

		seleccioneDireccionLabel.setText("La dirección especificada \""+CliSrv.Direccion +"\" posee varias interpretaciones posibles. Por favor, seleccioná la opción correspondiente: ");
		fitListViewHeight(directionsList);

	}

	// Places the pickup marker at the map center on map events and starts the GPS tracker
	void startLocationTracking() {

		// Without fine or coarse permission nothing is tracked, and pickupX stays -1.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return;

		mapView.addMapListener(new MapListener() {
			@Override
			public boolean onZoom(ZoomEvent arg0) {
				return false;
			}

			@Override
			public boolean onScroll(ScrollEvent arg0) {
				DmsConverter conv = new DmsConverter();

				IGeoPoint mapCenter =  mapView.getMapCenter();
				passengerMarker = findMarkerById("mk_pasajero");
				// A marker already found under "mk_pasajero" is removed before the new one is
				// added at the map center.
				if (passengerMarker!=null) {
					mapView.getOverlays().remove(passengerMarker);
				}
				passengerMarker = new Marker(mapView);
				passengerMarker.setId("mk_pasajero");
				passengerMarker.setPosition((GeoPoint)mapCenter);
				conv.setDegrees((float)mapCenter.getLatitude(),(float)mapCenter.getLongitude());
				// pickupX and pickupY stay -1 until this runs; mapSiguienteButton refuses to send
				// while pickupX is -1.
				pickupX = conv.getStartMillis();
				pickupY = conv.getEndMillis();
				passengerMarker.setIcon(appContext.getResources().getDrawable(R.drawable.m_pasajero));
				mapView.getOverlays().add(passengerMarker);
				return false;
			}
		});

		locating = true;

		// Stops any earlier tracker so only one runs, and resets centered so the new one recenters
		// once.
		if (this.locationProvider!=null) {
			this.locationProvider.stop();
			this.locationProvider=null;
		}
		centered=false;
		this.locationProvider = new GpsTracker(this,true);
		Location loc=this.locationProvider.requestLocation();
		this.locationProvider.clearFix();
		if (loc!=null)
			mapView.getController().setCenter(new GeoPoint(loc.getLatitude(),loc.getLongitude()));  // Center the map on the first location, if any

	}

	/**
	 * Returns true only when permission is already held or the SDK is below 23. Every other path
	 * returns false, so the map opens only on a tap made after permission is granted.
	 */
	boolean checkLocationPermission(){

		// For Android 23 and up, permissions must be requested at runtime before the app can access location services.
		if (Build.VERSION.SDK_INT >= 23 &&
				ContextCompat.checkSelfPermission( getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission( getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.ACCESS_FINE_LOCATION)) {


				// Id 1200 makes onMessageDismissed open the app settings when this dialog returns.
				showMessage(1200, "Se necesitan permisos actualmente denegados", "Tenés que otorgar el permiso de ubicación para utilizar esta sección. A continuación te llevaremos a la sección de ajustes, fijate en \"Permisos\" y dale permiso de ubicación a esta aplicación.");

			}
			else if (ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {


				showMessage(1200, "Se necesitan permisos actualmente denegados", "Tenés que otorgar el permiso de ubicación para utilizar esta sección. A continuación te llevaremos a la sección de ajustes, fijate en \"Permisos\" y dale permiso de ubicación a esta aplicación.");

			}
			else {

				// Permission hasn't been granted; request it from the user.
				ActivityCompat.requestPermissions( this,
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
						0 );
			}
		} else {
			// Permission is already granted; proceed with location-dependent operations.
			return true;
		}
		return false;
	}

	// Shows a message dialog that can't be cancelled.
	public void showMessage(int id, String pTitulo, String pTexto) {

		DialogFragment m = new MessageDialog();
		Bundle b = new Bundle();
		b.putBoolean("is_question", false);
		b.putString("title", pTitulo);
		b.putString("message", pTexto);
		b.putInt("id", id);
		FragmentTransaction ft= getSupportFragmentManager().beginTransaction();
		// A dialog already shown under the same id tag is dismissed first, so one dialog per id is
		// on screen.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_"+id);
		if (prev!=null) {
			((DialogFragment)prev).dismiss();
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		m.setArguments(b);
		m.setCancelable(false);
		m.show(getSupportFragmentManager(), "msg_id_"+id);

	}

	public void showQuestion(int id, String pTitulo, String pTexto) {

		DialogFragment m = new MessageDialog();
		Bundle b = new Bundle();
		b.putBoolean("is_question", true);
		b.putString("title", pTitulo);
		b.putString("message", pTexto);
		b.putInt("id", id);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
		if (prev != null) {
			((DialogFragment) prev).dismissAllowingStateLoss();
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		ft.commit();
		m.setArguments(b);
		m.show(getSupportFragmentManager(), "msg_id_"+id);

	}

	public static Activity currentActivity;
	/**
	 * Static so the static HistoryAdapter can read it. It switches the list and every click
	 * between history and interpretations, and it outlives the activity.
	 */
	static boolean showingInterpretations = false;

	private MapView mapView = null;
	private MyLocationNewOverlay myLocationOverlay = null;
	private RotationGestureOverlay rotationGestureOverlay = null;
	
	GpsTracker locationProvider=null;

	Marker passengerMarker = null;

	/**
	 * -1 marks that no pickup point was taken from the map; closing the panel sets it back.
	 */
	private long pickupX= -1;
	private long pickupY= -1;

	static boolean mapReady = false;
	static boolean locating = false;

	private Context appContext;

	void initMap() {

		mapView = findViewById(R.id.map);
		centerLocButton = findViewById(R.id.ibCenterLoc);

		pickupX = -1;
		pickupY = -1;
		centered = false;

		mapView.setTileSource(TileSourceFactory.MAPNIK);

		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
			mapView.getOverlays().remove(myLocationOverlay);
			mapView.getOverlays().remove(rotationGestureOverlay);
		}
		rotationGestureOverlay = new RotationGestureOverlay(mapView);
		rotationGestureOverlay.setEnabled(true);

		mapView.setMultiTouchControls(true);

		// Zooming out below level 13 is blocked.
		mapView.setMinZoomLevel(13d);
		mapView.getOverlays().add(this.rotationGestureOverlay);
		myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this.appContext),mapView);
		myLocationOverlay.enableMyLocation();
		mapView.getOverlays().add(this.myLocationOverlay);

		// Zoom 1 to 20, 256 px PNG tiles from CliSrv.getOsmServers. This source is set last, so it
		// is the one in effect.
		XYTileSource customTileSource = new XYTileSource("ghot",1,20,256,".png", CliSrv.getOsmServers(this.appContext),"© OpenStreetMap contributors");
		mapView.setTileSource(customTileSource);

		mapView.getController().setZoom((double) CliSrv.Def_Zoom);
		mapView.getController().setCenter(new GeoPoint(CliSrv.getDefaultLat(appContext),CliSrv.getDefaultLng(appContext)));
		mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);

		centerLocButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (locationProvider!=null) {
					// -1/-1 from the tracker means no position yet, and the tap does nothing.
					if (!(locationProvider.getLatitude()==-1 && locationProvider.getLongitude()==-1)) {
						mapView.getController().setCenter(new GeoPoint(locationProvider.getLatitude(),locationProvider.getLongitude()));
						mapView.getController().setZoom(18d);
					}
				} else {
					showMessage(0, "¡No se pudo obtener la ubicación!", "Posiblemente se desactivó la ubicación o se quitaron los permisos. Por favor, habilitá la ubicación y volvé a intentarlo.");
				}

			}
		});

		// Deferred until the view has been laid out; mapReady gates centerOnLocation until then.
		mapView.post(new Runnable() {
			@Override
			public void run() {
				mapReady = true;
				startLocationTracking();
			}
		});



	}

	// Centers the map once on the first usable GPS position.
	void centerOnLocation() {
		// Centers and zooms to 18 once per tracker, since startLocationTracking resets centered. A
		// -1/-1 position counts as none.
		if (locationProvider!=null && locating && mapReady && !centered && locationProvider.hasFix()
				&& !(locationProvider.getLatitude()==-1 && locationProvider.getLongitude()==-1)) {
			mapView.getController().setCenter(new GeoPoint(locationProvider.getLatitude(),locationProvider.getLongitude()));
			mapView.getController().setZoom(18d);
			centered = true;
		}
	}

	TextView setHtmlText(TextView textView, String html) {
		// FROM_HTML_MODE_LEGACY keeps the single-argument behaviour on API 24 and up. The view is
		// returned for chaining.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			textView.setText(Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY));
		} else {
			textView.setText(Html.fromHtml(html));
		}
		return textView;
	}

	void setupLocalidadSpinner() {
		localidadLayout = findViewById(R.id.ll_selLocalidad);
		localidadLayout.setVisibility(View.GONE);

		localidadSpinner = findViewById(R.id.sp_localidad);
		localidadLabel = findViewById(R.id.tv_SelLocalidad);
		localidadSpinner.setHint(CliSrv.tipo_local);
		localidadLabel.setText(CliSrv.etiquetaLocalidad);

		// Whether the locality list is shown
		hasLocalidades = false;
		// Index of the saved locality within the adapter list
		localidadIdx = -1;

		// Check if the locality list is loaded:
		if (CliSrv.localityData!=null && CliSrv.localityData.length() > 0) {

			localidadLayout.setVisibility(View.VISIBLE);

			List<String> localidades = new ArrayList<>();
			for (int i = 0; i < CliSrv.localityData.length(); i++) {
				String ln = CliSrv.localityData.optJSONObject(i).optString("n");
				localidades.add(ln);

				if (localidadIdx==-1) {
					// The continue comes after the add, so every name still reaches the list when
					// no locality is saved.
					if (CliSrv.str_defloc.length() == 0)
						continue;

					// Names are uppercased before comparing, so a match needs CliSrv.str_defloc
					// stored in upper case. Only the first match is kept.
					if (ln.toUpperCase().equals(CliSrv.str_defloc)) {
						savedLocalidadCode = CliSrv.localityData.optJSONObject(i).optInt("c");
						localidadIdx = i;
						localidadSel = i;
					}
				}
			}

			hasLocalidades = true;

			ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, localidades);
			localidadSpinner.setAdapter(adapter);

			// Saved locality not found: fall back to the kept locality code
			if (localidadIdx==-1)
				localidadIdx = savedLocalidadCode;

			localidadSpinner.setSelection(localidadIdx);

			localidadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// The position indexes CliSrv.localityData directly, because the adapter list was
				// built from it in the same order.
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Store the selected locality code for use in address suggestions/submissions
					CliSrv.localidadSeleccionada = CliSrv.localityData.optJSONObject(position).optInt("c", -1);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// No action needed
				}
			});

		}

	}

	/**
	 * Static nested adapter over whichever CliSrv list showingInterpretations selects. Each row
	 * holds the address text and a delete icon that is shown only for history.
	 */
	private static class HistoryAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public HistoryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// Return interpretations count if in interpretation mode, otherwise return history count
			if (Act_solicitar.showingInterpretations)
				return CliSrv.direccionesSugeridas.size();
			else
				return CliSrv.historial.size();
		}

		/**
		 * Returns the position, and callers read the CliSrv lists by position themselves.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuse or create a view for this list item (ViewHolder pattern)
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.col_hist_solicitar, parent, false);
				holder = new ViewHolder();
				holder.addressText = convertView.findViewById(R.id.col_h_direccion);
				holder.deleteIcon = convertView.findViewById(R.id.iv_usuario_eliminar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (Act_solicitar.showingInterpretations) {
				holder.deleteIcon.setVisibility(View.GONE);
				// Guards against the list size changing between getCount and getView; such rows
				// show empty text.
				if (position>=CliSrv.direccionesSugeridas.size()) {
					holder.addressText.setText("");
				} else {
					holder.addressText.setText(CliSrv.direccionesSugeridas.get(position).Direccion);
				}
			} else {
				holder.deleteIcon.setVisibility(View.VISIBLE);
				if (position>=CliSrv.historial.size()) {
					holder.addressText.setText("");
				} else {
					holder.addressText.setText(CliSrv.historial.get(position).Direccion);
				}
			}

			return convertView;
		}

		static class ViewHolder {
			TextView addressText;
			ImageView deleteIcon;
		}

	}


	TextView localidadLabel;

	void refreshFields() {
		esquinaLabel.setText(CliSrv.str_esq1);
		esquina2Label.setText(CliSrv.str_esq2);
		esquinaInput.setHint(CliSrv.str_esq1h);
		esquina2Input.setHint(CliSrv.str_esq2h);

		// Show the second corner field only when it is enabled.
		if (CliSrv.secondCornerEnabled) {
			esquina2Layout.setVisibility(View.VISIBLE);
		} else {
			esquina2Layout.setVisibility(View.GONE);
		}

		esquinaNoteLabel.setVisibility(View.GONE);
		// A note of one character or less stays hidden; hiding first clears a note left from an
		// earlier state.
		if (CliSrv.notaesq.length()>1) {
			esquinaNoteLabel.setVisibility(View.VISIBLE);
			esquinaNoteLabel.setText(CliSrv.notaesq);

		}

	}

	void sendAddress(String fullAddr, String altura, String esquina, String esquina2)
	{
		String address = fullAddr.trim();

		showLoading();

		CliSrv.requestStatus = 255;
		CliSrv.validateAddress(address, CliSrv.streetCode,altura,CliSrv.cornerCode,esquina,esquina2);

	}

	void hideMapPanel() {
		// Map panel
		LinearLayout mapPanel = findViewById(R.id.ll_sol_map);

		mapPanel.setVisibility(View.GONE);

		// Clearing both flags stops centerOnLocation on later ticks.
		locating = false;
		mapReady = false;
		if (this.locationProvider!=null) {
			this.locationProvider.stop();
			this.locationProvider=null;
		}

	}

	void submitAddress() {
		// Toggle the soft keyboard
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		if (!CliSrv.simpleAddressMode) {

			// Validate the street input before allowing submission
			if (calleInput.getText().toString().trim().length() > 0 && streetPicked == false && CliSrv.NSCA) {
				calleInput.setError("Por favor indicá la calle eligiéndola de la lista que te aparece mientras la escribís.");
				calleInput.requestFocus();
				return;
			}

			// Validate the corner input before allowing submission
			if (esquinaInput.getText().toString().trim().length()>0 && esquinaPicked==false && CliSrv.NSEE) {
				esquinaInput.setError(CliSrv.secondCornerEnabled? "Por favor indicá la entrecalle o la esquina eligiéndola de la lista que te aparece mientras la escribís.": "Por favor indicá la esquina eligiéndola de la lista que te aparece mientras la escribís.");
				esquinaInput.requestFocus();
				return;
			}

			// Validate the second corner input when its flag is enabled.
			if (esquina2Input.getText().toString().trim().length()>0 && esquina2Picked==false && CliSrv.NSEE2) {
				esquina2Input.setError("Por favor indicá la segunda entrecalle eligiéndola de la lista que te aparece mientras la escribís.");
				esquina2Input.requestFocus();
				return;
			}

			String streetAddress = calleInput.getText().toString().trim();

			// If the user cleared the cross-street field, reset its stored code.
			if (esquinaInput.getText().toString().length()==0) {
				esquinaCode = "";
			}

			// If the user cleared the second cross-street field, reset its stored code.
			if (esquina2Input.getText().toString().length()==0) {
				esquina2Code = "";
			}

			// Example: first corner code "12" and second "34" give cornerCode "12|34", and equal
			// codes give just "12". If only the second code is set, it is appended to whatever
			// cornerCode already held.
			if (CliSrv.secondCornerEnabled) {
				if (esquinaCode.length() > 0) {
					CliSrv.cornerCode = esquinaCode;
				}
				// Append the second cross-street code if it differs from the first
				if (esquina2Code.length()>0 && !esquina2Code.equals(esquinaCode)) {
					CliSrv.cornerCode = CliSrv.cornerCode + "|" + esquina2Code;
				}
			}

			// Clear the map coordinates
			CliSrv.mapX = "";
			CliSrv.mapY = "";

			// An empty altura is allowed; only non-empty text that is not numeric is rejected.
			if (!isNumeric(alturaInput.getText().toString()) && alturaInput.getText().length() > 0) {
				showMessage(0, "La altura no es válida", "Debe especificar una numeración de altura válida.");
			} else {
				// Manual mode sends street plus altura, for example "Mitre" and "1234" as "Mitre
				// 1234". sendAddress trims, so an empty altura leaves "Mitre". The altura text
				// also goes as sendAddress's second argument.
				if (streetAddress.length() == 0) {
					showMessage(0, "Te faltó indicarnos la calle", "Especificanos el nombre de la calle.");
				} else {
					// Send the street, number and corners
					sendAddress(streetAddress + " " + alturaInput.getText().toString(), alturaInput.getText().toString(), esquinaInput.getText().toString(), esquina2Input.getText().toString());
				}
			}
		} else {

			String streetAddress = simpleAddressInput.getText().toString().trim();

			if (streetAddress.length() == 0) {
				showMessage(0, "Te faltó indicarnos la dirección", "Especificanos la dirección en la que necesitás el móvil.");
			} else {
				// Simple mode sends the free text with "-" as the second and third arguments and
				// an empty second corner.
				sendAddress(streetAddress, "-", "-","");
			}
		}
	}

	void openProblemScreen() {
		// Status is reset before leaving so the poller stops broadcasting the problem action;
		// finish runs before the problem screen starts.
		CliSrv.requestStatus = 0;
		Intent intent = new Intent(this, Act_problema_solicitar.class);
		finish();
		startActivity(intent);
	}

	void sendLocalBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;  // Keep a reference to the running instance
		passengerMarker = null;

		mapReady = false;

		streetPicked = false;
		esquinaPicked = false;
		esquina2Picked = false;

		appContext = getApplicationContext();
		// The osmdroid configuration and user agent are set before setContentView inflates the
		// layout that holds the map view.
		Configuration.getInstance().load(appContext,PreferenceManager.getDefaultSharedPreferences(appContext));
		Configuration.getInstance().setUserAgentValue("com.fensavel.gael_clientes.taxipuerto");
		setContentView(R.layout.act_solicitar);

		ActivityStateHelper.applyScreenSettings(this);

		// POST_NOTIFICATIONS exists only from API 33, so it is requested only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
			}
		}

		CliSrv.clearAddress();

		CliSrv.streetCode="";
		CliSrv.cornerCode="";
		CliSrv.streetSelected=false;
		CliSrv.mapX="";
		CliSrv.mapY="";

		CliSrv.loadHistory(this);

		CliSrv.removeQueued("QD","V");

		mapButtonLayout = findViewById(R.id.layout_boton_mapa);
		mapButtonLayout.setVisibility(View.GONE);

		siguienteButton = findViewById(R.id.btn_sol_Siguiente);
		mapSiguienteButton = findViewById(R.id.btn_map_Siguiente);
		mapCerrarButton = findViewById(R.id.btn_map_Cerrar);
		limpiarButton = findViewById(R.id.btn_sol_Limpiar);
		mapaButton = findViewById(R.id.btn_sol_mapa);
		simpleAddressInput = findViewById(R.id.et_Calle_simple);
		alturaInput = findViewById(R.id.et_Altura);

		calleInput = findViewById(R.id.et_Calle);
		AddressAdapter calleInputAdapter = new AddressAdapter(this, android.R.layout.simple_dropdown_item_1line);
		calleInput.setAdapter(calleInputAdapter);
		// Suggestions appear after one typed character.
		calleInput.setThreshold(1);
		calleInput.setSelectAllOnFocus(true);

		if (calleInput.getText().toString().length()>0)
			calleInput.showDropDown();

		calleInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AddressItem addressItem = calleInputAdapter.getItem(position);
				if (addressItem != null) {

					// localidadSeleccionada is -1 until the spinner sets one, and only then is the
					// item's locality shown in parentheses.
					String nombre = addressItem.getName();

					// Append the locality in parentheses when no locality is selected
					if (addressItem.getLocality().length()>0 && CliSrv.localidadSeleccionada==-1)
						nombre = nombre + " (" + addressItem.getLocality() + ")";

					// setText fires the TextWatcher below, which clears CliSrv.streetCode and
					// streetPicked. The picked flags are set only after this call, so moving them
					// above it would undo the pick.
					calleInput.setText(nombre);

					// Complete items are requested at once with the item's plain name, so the
					// locality suffix added above only changes the field text.
					if (calleInputAdapter.getItem(position).isComplete()) {
						// Complete address picked—submit directly without requiring a separate "Next" tap
						showLoading();
						CliSrv.requestStatus = 255;
						CliSrv.validateAddress(addressItem.getName(), addressItem.getCode(), "", "");
					} else {
						// Street only—auto-focus the number field for the next step
						alturaInput.requestFocus();
						// The field stays locked after a pick; clearInputs re-enables it.
						calleInput.setEnabled(false);
						streetPicked = true;
						CliSrv.streetSelected = true;  // Flag that the street was picked from the list
						CliSrv.streetCode = addressItem.getCode();
					}
				}
			}
		});

		calleInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Not used – onTextChanged handles the reset logic
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
				// Not used – onTextChanged handles the reset logic
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				CliSrv.streetCode="";
				streetPicked=false;
			}
		});

		esquinaInput = findViewById(R.id.et_Esquina);
		AddressAdapter esquinaInputAdapter = new AddressAdapter(this, android.R.layout.simple_dropdown_item_1line);
		esquinaInput.setAdapter(esquinaInputAdapter);
		esquinaInput.setThreshold(1);
		esquinaInput.setSelectAllOnFocus(true);

		if (esquinaInput.getText().toString().length()>0)
			esquinaInput.showDropDown();

		esquinaInput.setOnClickListener(this::onEsquinaClicked);

		esquinaInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AddressItem addressItem = esquinaInputAdapter.getItem(position);
				if (addressItem != null) {

					String nombre = addressItem.getName();

					// setText fires onTextChanged, which resets esquinaPicked, so the picked state
					// is set further down and survives.
					esquinaInput.setText(nombre);
					CliSrv.cornerCode = addressItem.getCode();
					esquinaCode = addressItem.getCode();

					// esquinaPicked becomes true only when a street code is already held. A corner
					// picked without a picked street stays unpicked, and submitAddress rejects it
					// when CliSrv.NSEE is set.
					if (CliSrv.streetCode.length()>0) {
						String calle = calleInput.getText().toString().trim();
						esquinaPicked = true;

						// Without a second corner the pick submits at once; otherwise focus moves
						// to the second corner field.
						if (!CliSrv.secondCornerEnabled) {
							// Corner selected—auto-submit using the street + number data already entered
							sendAddress(calle + " " + alturaInput.getText().toString(), alturaInput.getText().toString(), esquinaInput.getText().toString(), "");
						} else {
							esquina2Input.requestFocus();
						}
					}
				}
			}
		});

		esquinaInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Not used – onTextChanged handles the picked-state reset
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
				// Not used – onTextChanged handles the picked-state reset
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				esquinaPicked = false;
			}
		});

		// Second corner input (only visible when the second corner is enabled)
		esquina2Layout = findViewById(R.id.ll_esquina2);
		esquinaNoteLabel = findViewById(R.id.tv_NotaEsquina);
		esquinaLabel = findViewById(R.id.tvEsquina);
		esquina2Label = findViewById(R.id.tvEsquina2);
		esquina2Input = findViewById(R.id.et_Esquina2);

		AddressAdapter esquina2InputAdapter = new AddressAdapter(this, android.R.layout.simple_dropdown_item_1line);
		esquina2Input.setAdapter(esquina2InputAdapter);
		esquina2Input.setThreshold(1);
		esquina2Input.setSelectAllOnFocus(true);

		if (esquina2Input.getText().toString().length()>0)
			esquina2Input.showDropDown();

		esquina2Input.setOnClickListener(this::onEsquina2Clicked);

		esquina2Input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AddressItem addressItem = esquina2InputAdapter.getItem(position);
				if (addressItem != null) {

					String nombre = addressItem.getName();

					// setText fires onTextChanged, which resets esquina2Picked, so the flag is set
					// after this call.
					esquina2Input.setText(nombre);
					esquina2Code = addressItem.getCode();

					esquina2Picked = true;
					// Picking a second corner submits immediately through the same validation as
					// Next.
					submitAddress();
				}
			}
		});

		esquina2Input.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Not used—logic handled in onTextChanged
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
				// Not used—logic handled in onTextChanged
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				esquina2Picked = false;
			}
		});

		refreshFields();

		consultandoLayout = (LinearLayout)findViewById(R.id.ll_consultando);

		calleLayout = (LinearLayout)findViewById(R.id.ll_calle);
		alturaLayout = (LinearLayout)findViewById(R.id.ll_altura);
		esquinaLayout = (LinearLayout)findViewById(R.id.ll_esquina);
		direccionesLayout = (LinearLayout)findViewById(R.id.ll_direcciones);

		manualAddressLayout = (LinearLayout)findViewById(R.id.ll_direccion_manual);
		manualSimpleLayout = (LinearLayout)findViewById(R.id.ll_direccion_manual_simple);

		if(CliSrv.simpleAddressMode) {
			manualAddressLayout.setVisibility(View.GONE);
			manualSimpleLayout.setVisibility(View.VISIBLE);
			TextView simpleInputLabel = findViewById(R.id.txt_Solicitar_simple);
			setHtmlText(simpleInputLabel,CliSrv.sStreetRequestMsg);
		} else {

			manualAddressLayout.setVisibility(View.VISIBLE);
			manualSimpleLayout.setVisibility(View.GONE);
		}

		solicitarLabel = findViewById(R.id.txt_Solicitar);
		seleccioneDireccionLabel = findViewById(R.id.txt_Seleccione_Direccion);
		notaLabel = findViewById(R.id.tv_NotaEsquina);

		loadingGif = findViewById(R.id.GifImageView_cargando);
		loadingGif.setGifImageResource(R.drawable.cargando1);
		option1Label = findViewById(R.id.txt_Opcion_1);
		option2Label = findViewById(R.id.txt_Opcion_2);

		consejosButton = findViewById(R.id.btn_sol_Consejos);
		consejosButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CliSrv.simpleAddressMode) {
					showMessage(0, "Ayuda", "Para ingresar tu pedido especificá la dirección. Si estás en una esquina probá ingresando la calle y la esquina.\n\nAsegurate de consultar siempre la dirección en donde estás, pero si te encontrás en un lugar conocido públicamente (Ejemplo: una clínica, un hotel, o un bar) también podés intentar especificar el nombre del lugar en el que te encontrás.");
				} else {
					showMessage(0, "Ayuda", "Para ingresar tu pedido especificá la calle y la altura. Si estás en una esquina y no sabés la altura, probá ingresando la calle y la esquina.\n\nAsegurate de consultar siempre la dirección en donde estás, pero si te encontrás en un lugar conocido públicamente (Ejemplo: una clínica, un hotel, o un bar) también podés intentar especificar como \"Calle\" el nombre del establecimiento en el que te encontrás. En ese caso, mantené en blanco el campo \"Altura\".");
				}
			}
		});

		// -1 means no locality chosen until setupLocalidadSpinner or the user sets one.
		CliSrv.localidadSeleccionada = -1;

		setupLocalidadSpinner();

		disableGifHardwareLayer();

		hideLoading();

		setupDirectionList();

		refreshHistoryHint();

		siguienteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitAddress();
			}
		});

		limpiarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearInputs();
				if(CliSrv.simpleAddressMode)
					simpleAddressInput.requestFocus();
				else
					calleInput.requestFocus();
			}
		});

		mapaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check location permission before enabling location tracking
				if (checkLocationPermission()) {

					LinearLayout mapPanel = findViewById(R.id.ll_sol_map);
					mapPanel.setVisibility(LinearLayout.VISIBLE);

					mapLegendLabel = findViewById(R.id.tv_leyenda_mapa);
					mapLegendLabel.setText(CliSrv.STR_LEYENDA_DIRECCION);

					// Initialize and configure the map view, then start location tracking
					initMap();

				}

			}
		});

		mapCerrarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset pickup coordinates before closing the map panel
				pickupX=-1;
				pickupY=-1;
				hideMapPanel();
			}
		});

		mapSiguienteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Verify that a pickup location has been set before allowing the user to proceed
				if (pickupX==-1) {
					showMessage(0, "¡No se pudo obtener la ubicación!", "No ha sido posible acceder a la ubicación. Esperá un momento a que tu equipo devuelva tu ubicación estimada.");
				} else {

					// Converts the tracker position; the result is not used.
					DmsConverter conv = new DmsConverter();
					conv.setDegrees((float)Act_solicitar.this.locationProvider.getLatitude(),(float)Act_solicitar.this.locationProvider.getLongitude());

					// Only these map values identify the place; the address text sent below is
					// empty.
					CliSrv.mapX = Long.toString(pickupX);
					CliSrv.mapY = Long.toString(pickupY);

					hideMapPanel();

					// Send the request with the map-derived coordinates
					sendAddress("", "", "","");
				}
			}
		});


		// registerReceivers below finds this handler already set and does not post a second
		// refreshTask.
		if (handler==null)
			handler = new Handler();
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, 0);

		registerReceivers();
		clearInputs();
		updateMapButton();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityStateHelper.applyScreenSettings(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityStateHelper.applyScreenSettings(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(this.locationProvider!=null)
			this.locationProvider.stop();
		// The flag is static, so it is reset here for the next instance.
		showingInterpretations=false;
		CliSrv.removeQueued("QD","V");
		CliSrv.removeQueued("QD","S");
		unregisterReceivers();  // Cancel the refresh handler task and unregister broadcast receivers
	}

	@Override
	public void onPause() {
		super.onPause();

		if (this.locationProvider!=null)
			this.locationProvider.stop();

		if (this.mapView!=null)
			this.mapView.onPause();

		unregisterReceivers();  // Cancel the refresh handler task and unregister broadcast receivers
		
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mapView!=null)
			this.mapView.onResume();

		// The second check wins: an empty street field clears the code and the selected flag even
		// when a code was held.
		if (CliSrv.streetCode.length()>0)
			CliSrv.streetSelected=true;
		if (calleInput!=null&&calleInput.getText().toString().length()==0) {
			CliSrv.streetCode="";
			CliSrv.streetSelected=false;
		}
		ActivityStateHelper.applyScreenSettings(this);

		registerReceivers();

		setupLocalidadSpinner();
		hideLoading();
		refreshFields();
	}

	private void onEsquinaClicked(View view) {
		esquinaInput.setSelected(true);
	}

	void updateMapButton() {
		if (CliSrv.loca) {
			mapButtonLayout.setVisibility(View.VISIBLE);
		} else {
			mapButtonLayout.setVisibility(View.GONE);
		}
	}

	Marker findMarkerById(String id) {
		for(int i = 0; i < mapView.getOverlays().size(); i++) {
			Overlay o = mapView.getOverlays().get(i);
			if (o instanceof Marker) {
				if (((Marker)o).getId().equals(id)) {
					return (Marker)o;
				}
			}
		}
		return null;
	}

	private void onEsquina2Clicked(View view) {
		esquina2Input.setSelected(true);
	}

	void hideMapButton() {
		mapButtonLayout.setVisibility(View.GONE);
	}
}
