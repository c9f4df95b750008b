/*
 * Runs an order form that collects extras, payment, a driver message, an optional schedule and an
 * optional destination, and hands them to CliSrv, whose static fields hold most of the shared
 * state. A quote runs validateRoute, then awaitRouteResult on a worker thread, which polls
 * CliSrv.hPA and hPC1, parses the route and reports by local broadcast; resultReceiver turns that
 * into dialogs, the map and the quote panel. An order goes from sendOrder to
 * CliSrv.sendOrderRequest, and pollRunnable watches CliSrv.resCar every 200 ms to save history and
 * open Act_solicitar3. onCreate calls restorePreferences before it reads the restored CliSrv
 * fields.
 */
package com.fensavel.gael_clientes;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.fensavel.gael_clientes.taxipuerto.R;

import app.navigation.AddressItem;
import app.navigation.ClientBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Implementing MessageDialog.MessageDialogListener lets the question dialogs raised with
 * showQuestion report the pressed button back through onMessageDismissed, keyed by the id given
 * when the dialog was shown.
 */
public class Act_solicitar2 extends FragmentActivity implements MessageDialog.MessageDialogListener {

    /**
     * Holds the route spinner while it is on screen. showCalculatingDialog only builds one when
     * this is null, and dismissProgressDialog sets it back to null, so at most one spinner exists
     * per request.
     */
    private ProgressDialog progressDialog = null;

    LinearLayout petLayout, cardLayout, genderLayout;
    Button orderNowButton;
    Button recommendationsButton;
    Button showMapButton, closeMapButton;
    Button clearDestinationButton;
    Button calculateBudgetButton;
    Button agendaDayButton, agendaHourButton;
    Button clearBudgetButton;
    TextView writeLocationText;
    TextView needHelpLocationText;
    SmartMaterialSpinner petSpinner;
    SmartMaterialSpinner paymentSpinner;
    /**
     * Set to true by the runnable that initMap posts, once the map has been centered. onCreate
     * resets it to false.
     */
    boolean mapCentered = false;

    /**
     * The activity kept as a Context, so anonymous runnables such as pollRunnable can pass it to
     * CliSrv.saveToHistory without qualifying this.
     */
    Context self = this;
    /**
     * Filled with every act.pres.* action in onCreate before resultReceiver is registered with it.
     * An action that is not added here never reaches the receiver, even if onReceive has a branch
     * for it.
     */
    IntentFilter receiverFilter = new IntentFilter();
    /**
     * Created near the end of onCreate and unregistered in onDestroy, so it only hears results
     * while this screen exists.
     */
    BroadcastReceiver resultReceiver;

    // Textos y paneles
    TextView agendaDayText, agendaHourText, budgetValueText, agendaHelpText, attentionText;
    LinearLayout destinationLayout, consultedAddressLayout, consultingLayout, optionsLayout, submitLayout, delayLayout, agendaLayout, manualAddressLayout, budgetLayout, manualConsultLayout, mapLayout, myLocationLayout;
    LinearLayout simpleStreetLayout, complexStreetLayout;
    GifImageView loadingGif;

    // Checkboxes
    CheckBox ticketCheckBox, trunkCheckBox, autoLargeCheckBox, wheelchairCheckBox;
    CheckBox rememberCheckBox, destinationCheckBox, changeCheckBox;
    CheckBox scheduleCheckBox;

    // Edits
    EditText destinationNumberEdit, changeAmountEdit;
    AutoCompleteTextView destinationStreetInput, crossStreetInput;

    /**
     * Main-thread handler that drives pollRunnable. onCreate creates it when it is null, and
     * onDestroy sets it back to null after removing its queued callbacks.
     */
    Handler handler = null;
    EditText myLocationEdit;
    EditText driverMessageEdit;
    EditText simpleStreetEdit;
    /**
     * Stays null until the first initMap call. initMap uses a non-null value to tell a first setup
     * from a later redraw.
     */
    private MapView mapView = null;
    private Context appContext = null;
    /**
     * Replaced on every redraw in initMap. The previous instance has its location updates turned
     * off before the overlays are cleared.
     */
    private MyLocationNewOverlay myLocationOverlay = null;
    private RotationGestureOverlay rotationGestureOverlay = null;
    /**
     * True once the route has been drawn and the map counts as open. onBackPressed checks it, so a
     * back press closes the map before it leaves the screen.
     */
    boolean mapVisible = false;
    /**
     * localityIndex is the spinner position chosen in onCreate. initialLocalityIndex is the
     * position matched by name, reused when the budget is cleared, and defaultLocalityCode is the
     * c code of that match. All three stay -1 when no name matches.
     */
    int localityIndex = -1, defaultLocalityCode = -1, initialLocalityIndex = -1;

    // Fecha y hora de la agenda
    private static int agendaYear, agendaMonth, agendaDay, agendaHour, agendaMinute;
    /**
     * Position chosen in the payment spinner. 0 adds no TARJ token in sendOrder, and positions 1
     * to 3 map to the fixed card codes there.
     */
    int paymentIndex;
    /**
     * Position in the gender spinner. 0 is Indistinto and sends nothing, while 1 and 2 become
     * GEN=F and GEN=M.
     */
    int genderIndex;
    /**
     * Position in the pet spinner. Because position 0 is No, this equals the 1-based option number
     * that optionCode expects.
     */
    int petIndex;

    /**
     * Builds an indeterminate spinner dialog in MyAlertDialogStyle without showing it. The caller
     * decides when to show it and must dismiss it.
     */
    public static ProgressDialog buildProgressDialog(Context c, String title, String message) {

        ProgressDialog progr = new ProgressDialog(c,R.style.MyAlertDialogStyle);
        progr.setTitle(title);
        progr.setMessage(message);
        progr.setIndeterminate(true);
        progr.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progr;
    }

    /**
     * Decodes a string in the common encoded polyline format into points. Each coordinate is a
     * signed delta from the previous point, stored in five-bit chunks offset by 63, with 0x20
     * marking that another chunk follows. The deltas are added to running lat and lng totals in
     * units of 1e-5 degrees. An empty string gives an empty list, and a string cut off inside a
     * value makes charAt throw StringIndexOutOfBoundsException.
     */
    private List<Client> decodePolyline(String encodedPoints) {
        int index = 0;
        int len = encodedPoints.length();
        int lat = 0, lng = 0;
        List<Client> polygon = new ArrayList<>();

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Example: '_p~iF' gives the chunks 0, 17, 31, 10 and 7, and the 7, being below
                // 0x20, ends the value. Shifted by 0, 5, 10, 15 and 20 and or-ed together, they
                // form 7700000.
                b = encodedPoints.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit carries the sign. 7700000 is even, so the delta is 7700000 >> 1 =
            // 3850000, which becomes 38.5 after the division by 1E5. '@' decodes to 1, which is
            // odd, so ~(0) gives -1.
            int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dLat;

            shift = 0;
            result = 0;
            do {
                b = encodedPoints.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dLng;

            // lat and lng are running totals, so each point is the previous one plus the decoded
            // deltas. The division by 1E5 turns the integer totals back into degrees.
            polygon.add(new Client(lat / 1E5, lng / 1E5));
        }

        return polygon;

    }


    public static String formatAmount(double value) {
        // Genera una cadena de moneda sin decimales si el valor es entero, con dos decimales si no lo es
        // (con formato francés, coma como separador decimal).
        long val = (long) value;
        // The test is an exact comparison after the cast. 1500.0 casts to 1500, matches and prints
        // "1500". 12.5 casts to 12, differs and prints "12,50".
        if (value == val)
            return String.format(Locale.getDefault(), "%d", val);
        else
            return String.format(Locale.FRANCE, "%.2f", value);

    }

    /**
     * Accepts an optional minus, then digits, then an optional point followed by at least one
     * digit. "12" and "-3.5" match, while "3.", ".5", "1,5" and "" do not. sendOrder swaps commas
     * for points before calling it.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Shows a non-cancelable information dialog tagged msg_id_ plus the id. An earlier dialog with
     * the same tag is dismissed and removed first, so repeated calls with one id replace the
     * dialog instead of stacking it, while different ids can be on screen together. Any Exception,
     * including a failure to show, is swallowed, so callers never see an error.
     */
    public void showMessage(int id, String title, String message) {
        try {
            MessageDialog messageDialog = new MessageDialog();
            Bundle args = new Bundle();
            args.putBoolean("is_question", false);
            args.putString("title", title);
            args.putString("message", message);
            args.putInt("id", id);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            try {
                // dismiss can throw IllegalStateException once the activity state has been saved.
                // The inner catch logs that, and the new dialog is still shown.
                Fragment prev = fm.findFragmentByTag("msg_id_" + id);
                if (prev != null) {
                    DialogFragment df = (DialogFragment) prev;
                    df.dismiss();
                    ft.remove(prev);
                }
            } catch (Exception e) {
                Log.e("CliSrv", Log.getStackTraceString(e));
            }

            // The removal is committed in its own back-stack transaction. show then runs a second
            // transaction that adds the new dialog under the same tag.
            ft.addToBackStack(null);
            ft.commit();
            messageDialog.setArguments(args);
            messageDialog.setCancelable(false);
            messageDialog.show(fm, "msg_id_" + id);
        } catch (Exception ex) {
        }
    }

    /**
     * Works like showMessage, but the dialog is cancelable, is_question is set, and the old dialog
     * is dismissed allowing state loss. Nothing is caught here, so failures reach the caller. The
     * answer comes back through onMessageDismissed with the same id.
     */
    public void showQuestion(int id, String title, String message) {
        MessageDialog messageDialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_question", true);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("id", id);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("msg_id_" + id);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismissAllowingStateLoss();
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        ft.commit();
        messageDialog.setArguments(args);
        messageDialog.show(fm, "msg_id_" + id);
    }


    /**
     * Swaps the form for the waiting panel. The panels only change while the waiting panel is
     * hidden, so pollRunnable can call this every 200 ms while resCar is 255 without touching the
     * views again.
     */
    void showConsultingLayout() {
        if (consultingLayout.getVisibility() == View.GONE) {
            consultedAddressLayout.setVisibility(View.GONE);
            consultingLayout.setVisibility(View.VISIBLE);
            optionsLayout.setVisibility(View.GONE);
            submitLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard, then shows the route spinner only if none is up, so pressing calculate
     * twice before a result does not stack dialogs.
     */
    void showCalculatingDialog() {

        ActivityStateHelper.hideKeyboard(this);
        if (progressDialog == null) {
            progressDialog = buildProgressDialog(this, "Calculando ruta", "Esto puede tardar unos segundos. Esperá...");
            progressDialog.show();
        }

    }

    // Interpreta la ruta recibida en JSON.
    private void parseRouteJson(String JSON) throws JSONException {
        // Reads one route into a single ClientBundle and publishes it through CliSrv. trips,
        // rutaDistancia, rutaTiempo, rutaValor and rutaTexto are what drawRouteOverlays and
        // showBudgetResult read later. Malformed JSON, or a missing slat, slng, elat or elng key,
        // throws JSONException, which awaitRouteResult turns into the
        // act.pres.dir.problema.ruta.json broadcast.
        JSONObject ruta = null;
        String dirInicio, dirFin;

        // Mapeo de ruta
        ruta = new JSONObject(JSON);
        List<ClientBundle> trS = new ArrayList<>();
        ClientBundle t = new ClientBundle();

        // An empty or missing address text falls back to a fixed label. A non-empty one is passed
        // through ActivityStateHelper.decodeBytes and built into a String with the platform
        // default charset.
        dirInicio = ruta.optString("dirInicio", "");
        if (dirInicio.length() == 0)
            dirInicio = "Punto inicial";
        else
            dirInicio = new String(ActivityStateHelper.decodeBytes(dirInicio));
        t.origen = dirInicio;
        dirFin = ruta.optString("dirFin", "");
        if (dirFin.length() == 0)
            dirFin = "Punto final";
        else
            dirFin = new String(ActivityStateHelper.decodeBytes(dirFin));
        t.destino = dirFin;
        t.origenPos = new Client(ruta.getDouble("slat"), ruta.getDouble("slng"));
        t.destinoPos = new Client(ruta.getDouble("elat"), ruta.getDouble("elng"));
        // A missing polylines key hands "" to decodeBytes. If that yields no characters,
        // decodePolyline returns an empty list and the route line gets no points.
        String polylines = new String(ActivityStateHelper.decodeBytes(ruta.optString("polylines", "")));

        // Paso a puntos la polilínea para agregarla a la ruta
        t.puntos = decodePolyline(polylines);

        trS.add(t);
        // Missing dist and time keys leave -1, and a missing imp leaves 0, in which case
        // showBudgetResult prints "$ 0".
        CliSrv.rutaDistancia = ruta.optInt("dist", -1);
        CliSrv.rutaTiempo = ruta.optInt("time", -1);
        CliSrv.trips = trS;
        CliSrv.rutaValor = (float) ruta.optDouble("imp", 0);
        // rutaTexto may hold #M, which showBudgetResult later replaces with the trip length in
        // minutes.
        CliSrv.rutaTexto = new String(ActivityStateHelper.decodeBytes(ruta.optString("nota_p", "")));
    }

    /**
     * Splits on |, takes entry pos and returns its field 0 as CliSrv.getCsvField reads it. A pos
     * past the last entry gives "". String.split drops trailing empty entries, so a list that ends
     * in | gets no extra empty entry. onCreate reads positions 0, 1, 2 and so on and stops at the
     * first "", so an entry with an empty field 0 ends the payment list there.
     */
    String getPipeField(String list, int pos) {
        String[] parts = list.split("\\|");
        String temp;
        if (pos < parts.length) {
            temp = parts[pos];
            return CliSrv.getCsvField(temp, 0);
        } else
            return "";
    }

    /**
     * Looks up entry opt of CliSrv.strMascota, a "|" separated list whose entries are CSV with the
     * code in field 0 and the label in field 1, and returns the code. opt is 1-based and must be at
     * least 1. With 0, the index becomes -1 and the array access throws. Past the end, the method
     * returns "".
     */
    String optionCode(int opt) {
        opt--; // las opciones empiezan en 1
        String[] part2 = CliSrv.strMascota.split("\\|");
        if (opt < part2.length) {
            String partf1 = part2[opt];
            return CliSrv.getCsvField(partf1, 0);
        }
        return "";
    }

    /**
     * Same lookup as optionCode, but returns field 1, the label.
     */
    String optionLabel(int opt) {
        opt--; // las opciones empiezan en 1
        String[] part2 = CliSrv.strMascota.split("\\|");
        if (opt < part2.length) {
            String partf1 = part2[opt];
            return CliSrv.getCsvField(partf1, 1);
        }
        return "";
    }

    // Config rápida del gif
    void setLoadingLayerType() {
        // Puts the loading animation view on a software layer. onCreate calls this right after
        // setGifImageResource.
        GifImageView v = findViewById(R.id.GifImageView_cargando);
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

    /**
     * Reverses showConsultingLayout and restores the form panels. It has the same visibility
     * guard, so the repeated calls pollRunnable makes while resCar is 0 change nothing after the
     * first.
     */
    void hideConsultingLayout() {
        if (consultingLayout.getVisibility() == View.VISIBLE) {
            consultingLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            submitLayout.setVisibility(View.VISIBLE);
            consultedAddressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when no spinner is up. Every branch of resultReceiver calls it before it shows
     * its message.
     */
    void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Stores the date in the static agenda fields, with the month 1-based as sendOrder and
     * showDatePicker expect, and shows it as dd/mm/yyyy. Single digits get a leading zero, so day
     * 5 becomes 05. The year goes through String.valueOf so that MessageFormat does not format it
     * as a grouped number.
     */
    void setAgendaDate(int day, int month, int year) {
        agendaDay = day;
        agendaMonth = month;
        agendaYear = year;
        String vDay = (day < 10) ? "0" + String.valueOf(day) : String.valueOf(day);
        String vMes = (month < 10) ? "0" + String.valueOf(month) : String.valueOf(month);
        agendaDayText.setText(MessageFormat.format("{0}/{1}/{2}", vDay, vMes, String.valueOf(year)));
    }

    /**
     * Sends through LocalBroadcastManager, which delivers to resultReceiver on the main thread.
     * awaitRouteResult relies on this to carry its outcome from the worker thread back to the UI.
     */
    void broadcastIntent(Intent in) {
        LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(this);
        lbc.sendBroadcast(in);
    }

    /**
     * Stores the hour and minute in the static agenda fields and shows them as HH:mm with zero
     * padding, so 9 and 5 show as 09:05.
     */
    void setAgendaTime(int hour, int minute) {
        agendaHour = hour;
        agendaMinute = minute;
        String vHora = (hour < 10) ? "0" + hour : String.valueOf(hour);
        String vMin = (minute < 10) ? "0" + minute : String.valueOf(minute);
        agendaHourText.setText(MessageFormat.format("{0}:{1}", vHora, vMin));
    }

    // Fijamos el texto (T) de un control (view)
    TextView setHtmlText(TextView view, String t) {
        // Android N and later take the FROM_HTML_MODE_LEGACY flag, and older releases only have
        // the one-argument fromHtml. The view is returned so a caller can reassign it, as onCreate
        // does with writeLocationText.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            view.setText(Html.fromHtml(t, Html.FROM_HTML_MODE_LEGACY));
        else
            view.setText(Html.fromHtml(t));

        return view;
    }

    /**
     * Runs the quote on a new worker thread so the main thread stays free while it polls. Phase
     * one calls CliSrv.requestPA and waits for hPA to leave -1. Phase two calls
     * CliSrv.requestQuote with the origin coordinates and waits for hPC1 to leave -1. Each path
     * that returns normally sends exactly one broadcast to resultReceiver.
     */
    void awaitRouteResult() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                int counter = 0, status, pastCount, queueStatus;

                CliSrv.requestPA();
                // pastCount takes a snapshot of the queue counter right after the request, so a
                // tick only restarts the wait if the queue has moved since then.
                pastCount = CliSrv.intentosPC1;
                counter = 0;
                // Polls every 100 ms for up to 200 ticks, about 20 seconds. The count restarts
                // whenever CliSrv.intentosPC1 changes, so the wait keeps going while the queue is
                // moving.
                do {
                    status = CliSrv.hPA;
                    if (status != -1)
                        break;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }

                    // Si la cola avanzó, reiniciar el contador
                    if (CliSrv.intentosPC1 != pastCount) {
                        pastCount = CliSrv.intentosPC1;
                        counter = 0;
                    }

                    counter++;
                }
                while (counter < 200);

                // A break leaves counter below 200, so reaching 200 here can only mean the wait
                // ran out while hPA stayed at -1.
                if (counter >= 200) {
                    // Sin respuesta del servidor
                    broadcastIntent(new Intent("act.pres.dir.noanswer"));
                    return;
                }

                // Any status other than 0 ends here. After this point, OrigenLat and OrigenLng
                // must hold decimal integers, because Long.parseLong throws NumberFormatException
                // on anything else.
                if (status != 0) {
                    broadcastIntent(new Intent("act.pres.nopres"));
                    return;
                }

                // Enviamos la consulta de la ruta
                CliSrv.requestQuote(Long.parseLong(CliSrv.OrigenLat), Long.parseLong(CliSrv.OrigenLng));

                // Esperamos que se calcule
                do {
                    // counter is not reset before this loop, so phase two only gets the ticks
                    // phase one left over. If hPA arrived after 30 ticks, hPC1 has 170 ticks,
                    // about 17 seconds. Unlike phase one, this loop does not restart when the
                    // queue moves.
                    queueStatus = CliSrv.hPC1;
                    if (queueStatus != -1)
                        break;

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }

                    counter++;
                } while (counter < 200);

                if (counter >= 200) {
                    // Sin respuesta del servidor
                    broadcastIntent(new Intent("act.pres.dir.noanswer"));
                    return;
                }

                // Any non-zero hPC1 leads to act.pres.dir.fallo, and resultReceiver then shows
                // CliSrv.ErrD1, or a fixed address message when ErrD1 is empty.
                if (queueStatus != 0) {
                    broadcastIntent(new Intent("act.pres.dir.fallo"));
                    return;
                }

                // Only JSONException is caught here. When parsing succeeds, parseRouteJson has
                // filled CliSrv.trips and the other route fields before any success broadcast is
                // sent.
                try {
                    parseRouteJson(CliSrv.RutaD1);
                } catch (JSONException e) {
                    broadcastIntent(new Intent("act.pres.dir.problema.ruta.json"));
                    return;
                }

                if (CliSrv.trips.size() == 0) {
                    dismissProgressDialog();
                    Log.e("CliSrv", "No se pudo procesar la ruta!!!");
                    broadcastIntent(new Intent("act.pres.dir.problema.ruta.vacia"));
                    return;
                } else {
                    // act.pres.ok makes resultReceiver call initMap and showBudgetResult, and both
                    // read the route fields that were just parsed.
                    Intent dialogo = new Intent("act.pres.ok");
                    broadcastIntent(dialogo);
                }
            }
        });
        t.start();
    }

    /**
     * Builds the options string sent with sendOrderRequest. Each option is a token ended by "*",
     * always in this order: TI, B, C=amount, M, S, MA=name, TARJ=code, GEN=code, and
     * AG=yyyyMMddHHmm for a scheduled order. For example, ticket plus a change of 500 plus payment
     * position 1 gives "TI*C=500*TARJ=VISA*". Every validation returns before anything is sent and
     * leaves the form as it is.
     */
    void sendOrder() {

        EditText nombre;
        String opciones = "", extra, locData;

        // DireccionComent is cleared first, so a typed location from an earlier attempt is never
        // carried into this one.
        CliSrv.DireccionComent = "";
        // Si es una direccion manual, escribe su ubicacion
        if (CliSrv.OrigenCalle.equals("65534")) {
            // With origin code 65534, the text typed in myLocationEdit is required and becomes
            // DireccionComent. A non-empty loginConfig.HintNMD replaces the built-in explanation.
            nombre = myLocationEdit;
            locData = nombre.getText().toString().trim();

            extra = CliSrv.loginConfig.HintNMD;
            if (locData.length() == 0) {
                showMessage(0, "Necesitamos más datos de tu ubicación", (extra.length() == 0) ? "Necesitamos que nos indiques más datos sobre la ubicación. \n\nSi tenés una dirección, indicala completa. Si es un barrio, indicanos manzana y casa. Si es un lugar conocido y concurrido (Por ejemplo, un supermercado o un camping) indicanos el nombre del lugar." : extra);
                nombre.requestFocus();
                return;
            } else
                CliSrv.DireccionComent = locData;

        }

        // Otra manera de pedir mensaje para el chofer.
        if ((CliSrv.loginConfig != null) && (CliSrv.loginConfig.RedirApli)) {
            // When loginConfig.RedirApli is on, a blank driver message stops the order. A
            // non-blank LaApli replaces the default explanation.
            if (driverMessageEdit.getText().toString().trim().length() == 0) {

                extra = CliSrv.loginConfig.LaApli;
                showMessage(0, "Falta especificar el mensaje", (extra.trim().length() == 0) ? "Necesitamos que nos indiques adonde estás. Si es un barrio, indicanos manzana y casa. Si es un lugar concurrido, indicanos tu nombre y adonde te va encontrar el chofer." : extra);
                driverMessageEdit.requestFocus();
                return;
            }

        }

        // Tipos de pedido
        if (ticketCheckBox.isChecked())
            opciones = opciones + "TI*";
        if (trunkCheckBox.isChecked())
            opciones = opciones + "B*";

        // Parte variable con entradas
        if (changeCheckBox.isChecked()) {
            opciones = opciones + "C";
            // An empty amount stops the order with a message. A typed amount must pass isNumeric
            // after commas become points, so "12,5" is sent as C=12.5*, while "12," turns into
            // "12.", fails the check and ends the method without any message.
            if (changeAmountEdit.getText().toString().length() != 0) {
                // validar aca si es numero (a decimal comma is sent as a point)
                if (!isNumeric(changeAmountEdit.getText().toString().replace(',', '.')))
                    return;
                opciones = opciones + "=" + changeAmountEdit.getText().toString().replace(',', '.');
                opciones = opciones + "*";
            } else {
                showMessage(0, "Especificá el valor del cambio", "Por favor, especificá el importe que necesita ser cambiado.");
                changeAmountEdit.requestFocus();
                return;
            }

        }

        if (autoLargeCheckBox.isChecked())
            opciones = opciones + "M*";
        if (wheelchairCheckBox.isChecked())
            opciones = opciones + "S*";

        // Soporta mascotas?
        if (petIndex > 0) {
            // petIndex is the spinner position, which equals the 1-based option number because
            // position 0 is "No". The code (field 0) is sent, and the list shows the label
            // (field 1).
            opciones = opciones + "MA=" + optionCode(petIndex);
            opciones = opciones + "*";
        }

        // Método de pago elegido
        if (paymentIndex > 0) {
            // Spinner positions 1 to 3 become VISA, MAST and MERC, whatever labels onCreate put in
            // the spinner. Position 0 adds no TARJ token at all.
            opciones = opciones + "TARJ=";
            switch (paymentIndex) {
                case 1:
                    opciones = opciones + "VISA";
                    break;
                case 2:
                    opciones = opciones + "MAST";
                    break;
                case 3:
                    opciones = opciones + "MERC";
                    break;
            }

            opciones = opciones + "*";
        }

        // Género elegido
        if (genderIndex > 0) {
            opciones = opciones + "GEN=";
            switch (genderIndex) {
                case 1:
                    opciones = opciones + "F";
                    break;
                case 2:
                    opciones = opciones + "M";
                    break;
                case 0:
                    opciones = opciones + "0";
                    break;
            }
            opciones = opciones + "*";
        }

        // Pedido agendado
        if (scheduleCheckBox.isChecked())
            opciones = opciones + String.format(Locale.US, "AG=%04d%02d%02d%02d%02d*", agendaYear, agendaMonth, agendaDay, agendaHour, agendaMinute);

        // The waiting panel appears before the request goes out. pollRunnable hides it again once
        // CliSrv.resCar returns to 0, and it also handles the success and failure results.
        showConsultingLayout();
        // The driver message is sent as typed, including the trailing space that onCreate adds
        // after a saved default message.
        CliSrv.sendOrderRequest(opciones, driverMessageEdit.getText().toString());

    }

    @Override
    public void onMessageDismissed(int dialogId, int nbutton) {
        // Dialog 1 is the earlier-order warning from onCreate, and button 0 there raises dialog 2.
        // For dialog 2, button 1 opens Act_pedidos with CLEAR_TOP and NEW_TASK, and any button
        // closes this screen, so answering dialog 2 always ends the order form.
        Intent in;
        if ((dialogId == 1) && (nbutton == 0)) {
            showQuestion(2, "¿Querés consultar ahora tus pedidos actuales?", "¿Querés consultar ahora el estado de tus pedidos vigentes actualmente?");
        }
        if (dialogId == 2) // Si el usuario quiere ver sus pedidos
        {
            if (nbutton == 1) {
                in = new Intent(Act_solicitar2.this, Act_pedidos.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
            }
            finish();
        }

    }

    /**
     * Checks the destination before asking for a quote. For a complete address (DestinoValido),
     * the origin's number is copied in, so only the street code and the corner decide. Equal
     * street code, number and corner on both ends stop here with a message and no request.
     * Otherwise the spinner is shown and awaitRouteResult starts the worker thread.
     */
    void validateRoute() {

        // Si el destino elegido no requiere altura, se toma la altura del origen
        if (CliSrv.DestinoValido)
            CliSrv.DestinoAltura = CliSrv.OrigenAltura;

        if ((CliSrv.DestinoCalle.equals(CliSrv.OrigenCalle)) && (CliSrv.DestinoAltura.equals(CliSrv.OrigenAltura)) && (CliSrv.DestinoEsquina.equals(CliSrv.OrigenEsquina))) {
            showMessage(0, "Indicaste la misma ubicación", "El origen y el destino son el mismo lugar.");
            return;
        }

        showCalculatingDialog();
        awaitRouteResult();
    }

    // Dibuja los marcadores de origen y destino y la línea de cada ruta.
    public void drawRouteOverlays(List<ClientBundle> rutas) {

        // For each trip, adds an m_pasajero marker at the origin, an m_movil marker at the
        // destination and a blue line through the decoded points, then zooms to a box around both
        // ends. With several trips each zoom replaces the previous one, so the last trip sets the
        // view.
        for (ClientBundle t : rutas) {
            Marker sm = new Marker(mapView);
            sm.setTitle("Origen: " + t.origen);

            sm.setIcon(appContext.getResources().getDrawable(R.drawable.m_pasajero));
            sm.setPosition(new GeoPoint(t.origenPos.latitude, t.origenPos.longitude));
            mapView.getOverlays().add(sm);

            Marker em = new Marker(mapView);
            em.setTitle("Destino: " + t.destino);
            em.setIcon(appContext.getResources().getDrawable(R.drawable.m_movil));
            em.setPosition(new GeoPoint(t.destinoPos.latitude, t.destinoPos.longitude));
            mapView.getOverlays().add(em);


            Polyline line = new Polyline();

            for (int i = 0; i < t.puntos.size(); i++) {
                line.addPoint(new GeoPoint(t.puntos.get(i).latitude, t.puntos.get(i).longitude));
                line.getOutlinePaint().setColor(Color.BLUE);
            }

            // The line is added through the overlay manager, which backs the list that getOverlays
            // returns, so the clear in initMap removes it on the next redraw.
            mapView.getOverlayManager().add(line);


            BoundingBox bounds;

            bounds = new BoundingBox(t.origenPos.latitude, t.origenPos.longitude, t.destinoPos.latitude, t.destinoPos.longitude);
            // increaseByScale(1.3f) widens the box around its center, so the two markers sit
            // inside the view rather than on its edge.
            bounds = bounds.increaseByScale(1.3f);

            // The true argument animates the move to the new box.
            mapView.zoomToBoundingBox(bounds, true);


        }
    }


    // Inicializa el mapa, con sus caracteristicas.
    void initMap() {

        // The first call sets up tiles, gestures and centering. Later calls clear the overlays,
        // add a my-location overlay back and draw the current route.
        if (mapView != null) {

            // The old overlay's location updates are turned off before clear drops it from the
            // map, so its provider does not keep running afterwards.
            if (myLocationOverlay != null)
                myLocationOverlay.disableMyLocation();
            // clear also removes the rotation overlay added on the first call, and this branch
            // does not add it back.
            mapView.getOverlays().clear();

            GpsMyLocationProvider locationProvider = new GpsMyLocationProvider(appContext);
            myLocationOverlay = new MyLocationNewOverlay(locationProvider, mapView);
            myLocationOverlay.enableMyLocation();
            mapView.getOverlays().add(myLocationOverlay);
            drawRouteOverlays(CliSrv.trips);
            return;
        }

        // The view is looked up only on the first call and then kept, so every later call takes
        // the redraw branch above.
        mapView = findViewById(R.id.map);

        // MAPNIK is set and then replaced by the XYTileSource below, whose servers come from
        // CliSrv.getOsmServers and which serves zoom levels 1 to 20 as 256-pixel png tiles.
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        this.rotationGestureOverlay = new RotationGestureOverlay(this.mapView);

        this.rotationGestureOverlay.setEnabled(true);
        mapView.setMultiTouchControls(true);

        // The map cannot be zoomed out past level 10.
        mapView.setMinZoomLevel(10.0);
        mapView.getOverlays().add(rotationGestureOverlay);
        XYTileSource tileSource = new XYTileSource("ghot", 1, 20, 256, ".png", CliSrv.getOsmServers(appContext), "© OpenStreetMap contributors");
        mapView.setTileSource(tileSource);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);

        // Centrado inicial del mapa
        mapView.post(new Runnable() {
            @Override
            public void run() {
                // The post defers centering and route drawing until the view is laid out.
                mapCentered = true;
                // Def_Zoom and the default center are applied first. showMapRoute then zooms to
                // the route box, which takes over this view whenever CliSrv.trips holds a route.
                mapView.getController().setZoom((double) CliSrv.Def_Zoom);
                mapView.getController().setCenter(new GeoPoint(CliSrv.getDefaultLat(appContext), CliSrv.getDefaultLng(appContext)));
                showMapRoute();
            }
        });
    }

    /**
     * Draws CliSrv.trips and marks the map as open. The panel itself is made visible by
     * showMapButton. A tap on the panel hides it and clears mapVisible, as closeMapButton does.
     */
    void showMapRoute() {
        drawRouteOverlays(CliSrv.trips);
        mapVisible = true;
        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLayout.setVisibility(View.INVISIBLE);
                mapVisible = false;
            }
        });
    }

    /**
     * Fills the quote panel from the CliSrv route fields and swaps it in for the manual query
     * panel. The heading names DestinoDireccion in bold when it is non-empty. A non-empty
     * rutaTexto gets an asterisk mark and is shown as HTML once #M has been replaced.
     */
    void showBudgetResult() {
        TextView lbl;
        String texto;

        lbl = findViewById(R.id.txt_TituloDatosPresupuesto);
        TextView marcaAclaracion = findViewById(R.id.txt_ValorPresupuesto2);
        TextView aclaracion = (TextView) findViewById(R.id.txt_AclaracionPresupuesto);

        if (CliSrv.DestinoDireccion.length() > 0) {
            texto = "El importe estimado hasta <b>" + CliSrv.DestinoDireccion + "</b> es:";
            setHtmlText(lbl, texto);
        } else {
            texto = "El importe estimado de tu pedido es:";
            lbl.setText(texto);
        }

        marcaAclaracion.setText("");
        aclaracion.setText("");

        if (CliSrv.rutaTexto.length() > 0) {
            marcaAclaracion.setText("*");
            // reemplaza #M por la duración del viaje en minutos
            long minutos = CliSrv.rutaTiempo / 60;
            // Seconds are rounded up to whole minutes. 125 s gives 2 with 5 left over, so "3
            // minutos". Exactly 60 s gives 1 with nothing left, so the singular "1 minuto".
            if ((CliSrv.rutaTiempo % 60) > 0) {
                minutos++;
            }
            texto = String.valueOf(minutos) + " minuto";
            if (minutos > 1)
                texto += "s";
            // The replaced text is written back into CliSrv.rutaTexto, so a later call
            // finds no "#M" left.
            CliSrv.rutaTexto = CliSrv.rutaTexto.replace("#M", texto);
            setHtmlText(aclaracion, CliSrv.rutaTexto);
        }


        // rutaValor is a float widened to double for formatAmount, so 1500 shows as "$ 1500" and
        // 12.5 as "$ 12,50".
        budgetValueText.setText(String.format("$ %s", formatAmount(CliSrv.rutaValor)));
        manualConsultLayout.setVisibility(View.GONE);
        budgetLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open map. Only a back press with the map closed finishes
        // the screen.
        if (mapVisible) {
            mapLayout.setVisibility(View.INVISIBLE);
            mapVisible = false;
            return;
        }
        // finish only schedules the close, so hideConsultingLayout still runs afterwards and
        // restores the form panels.
        finish();
        hideConsultingLayout();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_solicitar2);

        ActivityStateHelper.applyScreenSettings(this);
        // streetSelected is cleared so that no street choice from an earlier screen carries over.
        // CliSrv.resetPC1State is called at the same point, before anything on this screen can
        // request a route.
        CliSrv.streetSelected = false;
        appContext = this;
        CliSrv.resetPC1State();
        // paymentIndex and genderIndex start at 0, so no TARJ or GEN token is sent until the user
        // picks one. petIndex keeps its field default of 0.
        paymentIndex = 0;
        genderIndex = 0;

        Intent in = getIntent();
        if (in.getExtras() != null) {
            in.getExtras().getString("name");
        }

        mapCentered = false;
        // The osmdroid configuration is loaded from the default shared preferences and given a
        // user agent here. initMap builds the MapView only later, after a successful quote.
        IConfigurationProvider c = Configuration.getInstance();
        c.load(appContext, PreferenceManager.getDefaultSharedPreferences(appContext));

        Configuration.getInstance().setUserAgentValue("com.fensavel.gael_clientes.taxipuerto");
        // restorePreferences must run before the code below, which reads Direccion,
        // DemoraEstimada, AvisoRapido, PedidoPrevio and OrigenCalle.
        restorePreferences();
        SharedPreferences sPref = getSharedPreferences("CliSrv", MODE_PRIVATE);
        String tempEdit;

        TextView tvDireccion1 = (TextView) findViewById(R.id.txt_Direccion_a_enviar);

        // A non-empty loginConfig.LaTarj is appended to the address that is shown.
        tvDireccion1.setText((CliSrv.loginConfig != null) && (CliSrv.loginConfig.LaTarj.length() > 0) ? CliSrv.Direccion + CliSrv.loginConfig.LaTarj : CliSrv.Direccion);

        TextView tvDemoraAviso = (TextView) findViewById(R.id.txt_Demora);

        // Aviso rápido
        if (CliSrv.AvisoRapido.length() > 0)
            showMessage(0, "Atención", CliSrv.AvisoRapido);
        delayLayout = (LinearLayout) findViewById(R.id.ll_demora);
        consultedAddressLayout = (LinearLayout) findViewById(R.id.ll_direccion_consultada);

        // An empty DemoraEstimada hides the delay row. Otherwise the row shows the text inside a
        // fixed sentence.
        if (CliSrv.DemoraEstimada.length() > 0) {
            delayLayout.setVisibility(View.VISIBLE);
            tvDemoraAviso.setText(String.format("Demora estimada: %s.", CliSrv.DemoraEstimada));
        } else
            delayLayout.setVisibility(View.GONE);

        petLayout = findViewById(R.id.ll_mascota);

        // The pet row is hidden when mascotaActivo is off, but the spinner below is still filled.
        // The user then cannot change petIndex, so sendOrder adds no MA token.
        if (!CliSrv.mascotaActivo)
            petLayout.setVisibility(View.GONE);

        petSpinner = findViewById(R.id.sp_mascota);
        List<String> items = new ArrayList<>();
        // Position 0 is "No", so each spinner position equals the 1-based option number. The first
        // option with an empty label ends the list.
        int op = 1;
        String labelAtOp;
        items.add("No");

        do {
            labelAtOp = optionLabel(op);
            if (labelAtOp.length() == 0)
                break;
            items.add(labelAtOp);
            op++;
        } while (true);

        String[] arr = items.toArray(new String[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, arr);
        petSpinner.setAdapter(adapter);
        petSpinner.setSelection(0);

        petSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                petIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Localidad
        SmartMaterialSpinner spLocalidades;
        spLocalidades = (SmartMaterialSpinner) findViewById(R.id.sp_localidad2);

        // Se prepara el SPINNER de localidades
        LinearLayout loLocalidad = (LinearLayout) findViewById(R.id.ll_selLocalidad2);
        // localidadSeleccionada holds the "c" code of the chosen entry, not its index. It stays -1
        // until the spinner reports a selection.
        CliSrv.localidadSeleccionada = -1;
        loLocalidad.setVisibility(View.GONE);

        TextView lbl = (TextView) findViewById(R.id.tv_SelLocalidad2);
        spLocalidades.setHint(CliSrv.tipo_local);
        lbl.setText(CliSrv.etiquetaLocalidad);
        localityIndex = -1;


        // localityData may be null, and an empty array also leaves the locality row hidden, so
        // both checks come before the row is shown.
        if (CliSrv.localityData != null) {
            if (CliSrv.localityData.length() > 0) {
                loLocalidad.setVisibility(View.VISIBLE);
                List<String> list = new ArrayList<String>();
                for (int idx = 0; idx < CliSrv.localityData.length(); idx++) {
                    JSONObject obj = CliSrv.localityData.optJSONObject(idx);

                    String localidad = obj.optString("n");

                    // Si hay uno seleccionado, lo ponemos por defecto
                    list.add(localidad);
                    // Only the first entry whose upper-cased name equals str_defloc is used. Later
                    // matches are skipped because localityIndex is no longer -1.
                    if (localityIndex == -1) {
                        if (CliSrv.str_defloc.length() > 0) {
                            // Only the list name is upper-cased, so CliSrv.str_defloc must already
                            // be upper case to match.
                            if (localidad.toUpperCase().equals(CliSrv.str_defloc)) {
                                defaultLocalityCode = CliSrv.localityData.optJSONObject(idx).optInt("c");
                                localityIndex = idx;
                                initialLocalityIndex = localityIndex;
                            }
                        }
                    }

                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                        R.layout.spinner_item, list);

                // Al cargarse la actividad, y si se había seleccionado, poner el item por defecto
                spLocalidades.setAdapter(dataAdapter);
                // Without a name match, localityIndex takes defaultLocalityCode, which is also -1
                // in that case.
                if (localityIndex == -1)
                    localityIndex = defaultLocalityCode;

                spLocalidades.setSelection(localityIndex);
                // The listener stores the c code of the picked entry, or -1 when it has none, in
                // CliSrv.localidadSeleccionada. The destination suggestion click checks it for -1
                // to decide whether to append the locality name.
                spLocalidades.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {

                        JSONObject obj = CliSrv.localityData.optJSONObject(arg2);
                        CliSrv.localidadSeleccionada = obj.optInt("c", -1);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

            }

        }


        // Consultar los metodos de pago
        String[] paymentOptions;
        // A configured mediosPago list replaces the four built-in labels. Labels come from
        // getPipeField, so only field 0 of each | entry is shown. sendOrder still turns positions
        // 1, 2 and 3 into VISA, MAST and MERC.
        if (CliSrv.mediosPago.length() > 0) {

            String m;
            int i = 0;
            items = new ArrayList<String>();
            do {
                m = getPipeField(CliSrv.mediosPago, i);
                if (m.length() > 0)
                    items.add(m);
                i++;
            } while (m.length() > 0);

            paymentOptions = new String[items.size()];
            items.toArray(paymentOptions);
        } else
            paymentOptions = new String[]{"En efectivo", "Tarjeta Visa", "Tarjeta Mastercard", "QR (Mercado Pago)"};

        paymentSpinner = findViewById(R.id.sp_tarjeta);

        ArrayAdapter<String> paymentAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, paymentOptions);
        paymentSpinner.setAdapter(paymentAdapter);
        paymentSpinner.setSelection(0);

        ImageView imgCard = findViewById(R.id.iv_Tarjeta);
        // Positions 1 to 3 each set their own card image, and position 0 hides the image.
        // Visibility depends only on whether the position is 0, and the position is kept in
        // paymentIndex for sendOrder.
        paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                if (position == 1)
                    imgCard.setImageResource(R.drawable.visa);
                if (position == 2)
                    imgCard.setImageResource(R.drawable.mastercard);
                if (position == 3)
                    imgCard.setImageResource(R.drawable.mercadopago);
                imgCard.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
                paymentIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        ticketCheckBox = (CheckBox) findViewById(R.id.ck_ticketera);
        ticketCheckBox.setText(CliSrv.strTicket);
        // Each optional checkbox takes its label from CliSrv and is hidden when its flag is off,
        // so the user cannot tick it. sendOrder only reads isChecked.
        if (!CliSrv.ticketActivo)
            ticketCheckBox.setVisibility(View.GONE);

        trunkCheckBox = findViewById(R.id.ck_recordarPedidos);
        if (!CliSrv.baulActivo)
            trunkCheckBox.setVisibility(View.GONE);
        trunkCheckBox.setText(CliSrv.strBaul);

        changeCheckBox = (CheckBox) findViewById(R.id.ck_cambio);
        if (!CliSrv.cambioActivo)
            changeCheckBox.setVisibility(View.GONE);
        changeCheckBox.setText(CliSrv.strCambio);

        autoLargeCheckBox = (CheckBox) findViewById(R.id.ck_movilgde);
        autoLargeCheckBox.setVisibility(View.VISIBLE);
        cardLayout = (LinearLayout) findViewById(R.id.ll_tarjeta);
        cardLayout.setVisibility(View.GONE);

        if (!CliSrv.autoGrandeActivo)
            autoLargeCheckBox.setVisibility(View.GONE);
        autoLargeCheckBox.setText(CliSrv.strAutoGrande);

        // pollRunnable reads this box after a successful order to decide whether to save the
        // origin to history.
        rememberCheckBox = (CheckBox) findViewById(R.id.ck_Recordar);

        wheelchairCheckBox = findViewById(R.id.ck_silla);
        if (!CliSrv.sillaActivo)
            wheelchairCheckBox.setVisibility(View.GONE);
        wheelchairCheckBox.setText(CliSrv.strSilla);

        destinationCheckBox = (CheckBox) findViewById(R.id.ck_Destino);
        destinationLayout = (LinearLayout) findViewById(R.id.ll_Destino);

        simpleStreetLayout = (LinearLayout) findViewById(R.id.ll_calle_simple);
        complexStreetLayout = (LinearLayout) findViewById(R.id.ll_calle_no_simple);

        // simpleAddressMode shows one free-text destination field instead of the street, number
        // and corner inputs. calculateBudgetButton reads whichever set is active.
        if (CliSrv.simpleAddressMode) {
            simpleStreetLayout.setVisibility(View.VISIBLE);
            complexStreetLayout.setVisibility(View.GONE);

        } else {
            complexStreetLayout.setVisibility(View.VISIBLE);
            simpleStreetLayout.setVisibility(View.GONE);
        }

        // The panels start in their idle state. Agenda, manual destination, quote and my-location
        // are hidden and manual query is shown. The map panel is INVISIBLE rather than GONE, so it
        // keeps its space in the layout.
        agendaLayout = (LinearLayout) findViewById(R.id.ll_ag);
        agendaLayout.setVisibility(View.GONE);

        manualAddressLayout = (LinearLayout) findViewById(R.id.ll_direccion_manual);
        manualAddressLayout.setVisibility(View.GONE);

        manualConsultLayout = (LinearLayout) findViewById(R.id.ll_consulta_direccion_manual);
        manualConsultLayout.setVisibility(View.VISIBLE);

        budgetLayout = (LinearLayout) findViewById(R.id.ll_datosPresupuesto);
        budgetLayout.setVisibility(View.GONE);

        mapLayout = (LinearLayout) findViewById(R.id.llShowMap);
        mapLayout.setVisibility(View.INVISIBLE);

        myLocationLayout = (LinearLayout) findViewById(R.id.llmiUbicacion);
        myLocationLayout.setVisibility(View.GONE);

        writeLocationText = (TextView) findViewById(R.id.txtEscribirUbicacion);
        myLocationEdit = (EditText) findViewById(R.id.etMiUbicacion);

        // Opens a fixed help text about describing the pickup place, as dialog 0.
        needHelpLocationText = (TextView) findViewById(R.id.txtNecesitasAyudaUbicacion);
        needHelpLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessage(0, "¿Qué datos necesitás indicar?", "A pesar de indicar tu ubicación, es importante dar una descripción acerca de la ubicación que indicaste así el chofer puede encontrarte (idealmente, sin forzarlo al chofer a mirar el mapa).\n" +
                        "\n" +
                        "Si estás en un domicilio, indicá la dirección completa.\n" +
                        "Si es un barrio sin numeraciones en las calles, escribí el nombre del barrio, la manzana y la casa para encontrarte.\n" +
                        "Si es un lugar grande, indicanos el nombre del lugar. No te olvides de poner más abajo (En donde dice \"Mensaje para el chofer\") tu nombre y en dónde vas a esperar la llegada del móvil.");
            }
        });

        // Indicamos en QUE CASOS SE USARÁ LA OPCIÓN DE MANDAR UBICACIÓN
        if (CliSrv.OrigenCalle.equals("65534")) {
            // This branch reads loginConfig fields directly, so loginConfig must be set
            // whenever the origin code is 65534.
            if (CliSrv.loginConfig.EditEsq2 == 1)
                myLocationLayout.setVisibility(View.VISIBLE);

            // The optional-address text is set first and replaced by NotaEsq when one is
            // configured. The hint works the same way with HintEsq2.
            writeLocationText.setText(CliSrv.STR_OPTIONAL_DIRECTION);
            if (CliSrv.loginConfig.NotaEsq.length() > 0) {
                writeLocationText = setHtmlText(writeLocationText, CliSrv.loginConfig.NotaEsq);
            }
            myLocationEdit.setText(CliSrv.loginConfig.STexto);
            myLocationEdit.requestFocus();
            myLocationEdit.setHint("Ej: Dirección completa, o barrio manzana y casa");
            if (CliSrv.loginConfig.HintEsq2.length() > 0)
                myLocationEdit.setHint(CliSrv.loginConfig.HintEsq2);

        }

        budgetValueText = (TextView) findViewById(R.id.txt_ValorPresupuesto);

        // The destination section is only shown when CliSrv.Pres is on.
        if (CliSrv.Pres) {
            destinationLayout.setVisibility(View.VISIBLE);
        } else {
            destinationLayout.setVisibility(View.GONE);
        }

        // Ticking the destination box opens the manual destination inputs. Unticking hides them
        // but keeps what was typed.
        destinationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualAddressLayout.setVisibility(destinationCheckBox.isChecked() ? View.VISIBLE : View.GONE);
            }
        });

        destinationNumberEdit = (EditText) findViewById(R.id.et_AlturaDestino);

        destinationStreetInput = (AutoCompleteTextView) findViewById(R.id.et_CalleDestino);

        simpleStreetEdit = (EditText) findViewById(R.id.et_CalleSimpleDest);

        // Adaptador de sugerencias para la calle de destino
        AddressAdapter streetAdapter = new AddressAdapter(this, android.R.layout.simple_dropdown_item_1line);

        destinationStreetInput.setAdapter(streetAdapter);

        // Establece el número mínimo de caracteres antes de mostrar sugerencias
        destinationStreetInput.setThreshold(1);
        // Threshold 1 asks the adapter for suggestions from the first character. Text already
        // present at start opens the dropdown at once.
        destinationStreetInput.setSelectAllOnFocus(true);
        if (destinationStreetInput.getText().toString().length() > 0)
            destinationStreetInput.showDropDown();

        // Returning true for an Enter key-down stops that event there. Every other key goes on to
        // the view.
        destinationStreetInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Check if the key is the Enter key and if the event is an ACTION_DOWN event
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false; // Return false to allow other key events to be processed
            }
        });
        // Agrega un listener para manejar la selección de un elemento en el dropdown
        destinationStreetInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Obtiene el objeto Address seleccionado
                AddressItem address = streetAdapter.getItem(position);


                if (address != null) {
                    // Obtiene la descripción del lugar seleccionado
                    String selectedAddress = address.getName();
                    String cit = address.getLocality();
                    // The locality name in parentheses is added only when no locality is selected
                    // in the spinner. With a selection, the name is shown alone.
                    if ((cit).length() > 0 && (CliSrv.localidadSeleccionada == -1))
                        selectedAddress += " (" + cit + ")";

                    // Actualiza el texto del AutoCompleteTextView con el lugar seleccionado
                    destinationStreetInput.setText(selectedAddress);
                    // DestinoValido records whether the picked item needs no number. validateRoute
                    // copies the origin number into the destination when it is true.
                    CliSrv.DestinoValido = address.isComplete();

                    // A complete address needs no number, so the route is validated right away.
                    // Otherwise the street is locked, and its code is kept in CliSrv.streetCode until a
                    // cross street is chosen.
                    if (address.isComplete()) {
                        //guardar como destino
                        CliSrv.DestinoCalle = address.getCode();
                        CliSrv.DestinoAltura = "";
                        CliSrv.DestinoEsquina = "";
                        CliSrv.DestinoDireccion = destinationStreetInput.getText().toString();
                        CliSrv.DestinoNota = crossStreetInput.getText().toString();
                        // DestinoNota takes whatever the corner box holds at this moment, so for a
                        // complete address it can still be empty.
                        validateRoute();
                    } else {
                        // Disabling the street input keeps the chosen code in step with its text
                        // until one of the clear buttons enables it again.
                        destinationNumberEdit.requestFocus();
                        destinationStreetInput.setEnabled(false);
                        CliSrv.DestinoCalle = address.getCode();
                        CliSrv.streetSelected = true;
                        CliSrv.streetCode = address.getCode();
                    }

                }
            }
        });

        crossStreetInput = (AutoCompleteTextView) findViewById(R.id.et_EsquinaDestino);

        // Adaptador de sugerencias para la esquina de destino
        AddressAdapter adapterc = new AddressAdapter(this, android.R.layout.simple_dropdown_item_1line);


        crossStreetInput.setAdapter(adapterc);

        // Establece el número mínimo de caracteres antes de mostrar sugerencias
        crossStreetInput.setThreshold(1);
        crossStreetInput.setSelectAllOnFocus(true);
        if (crossStreetInput.getText().toString().length() > 0)
            crossStreetInput.showDropDown();
        // A tap marks the corner box as selected through focusCrossStreet.
        crossStreetInput.setOnClickListener(v -> focusCrossStreet(v));
        // Agrega un listener para manejar la selección de un elemento en el dropdown
        crossStreetInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Obtiene el objeto Address seleccionado
                AddressItem address = adapterc.getItem(position);
                if (address != null) {
                    // Obtiene la descripción del lugar seleccionado
                    String selectedAddress = address.getName();
                    // Actualiza el texto del AutoCompleteTextView con el lugar seleccionado
                    crossStreetInput.setText(selectedAddress);

                    // The corner pick completes the destination. The number is read from its box
                    // now, the corner's code goes to DestinoEsquina, and the street text and the
                    // corner text become DestinoDireccion and DestinoNota.
                    CliSrv.DestinoAltura = destinationNumberEdit.getText().toString();
                    CliSrv.DestinoEsquina = address.getCode();

                    CliSrv.DestinoDireccion = destinationStreetInput.getText().toString();
                    CliSrv.DestinoNota = crossStreetInput.getText().toString();

                    // éste caso es que ya se puso el origen.
                    if (CliSrv.streetCode.length() > 0)
                        validateRoute();

                }
            }
        });

        // Clears the destination text and codes, sets rutaValor to -1 and returns to the manual
        // query panel. Unlike clearBudgetButton, it also empties the simple-address box and leaves
        // the locality choice as it is.
        clearDestinationButton = (Button) findViewById(R.id.btn_Limpiar2);
        clearDestinationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CliSrv.streetSelected = false;
                destinationStreetInput.setText("");
                destinationNumberEdit.setText("");
                crossStreetInput.setText("");
                CliSrv.DestinoCalle = "";
                CliSrv.DestinoAltura = "";
                CliSrv.DestinoEsquina = "";
                CliSrv.rutaValor = -1;
                destinationStreetInput.setEnabled(true);
                destinationStreetInput.requestFocus();
                manualConsultLayout.setVisibility(View.VISIBLE);
                budgetLayout.setVisibility(View.GONE);
                simpleStreetEdit.setText("");
                if (CliSrv.simpleAddressMode)
                    simpleStreetEdit.requestFocus();
            }
        });

        // Same reset as clearDestinationButton, plus the locality: localidadSeleccionada goes back
        // to the matched default code and the spinner to the matched position.
        clearBudgetButton = (Button) findViewById(R.id.btn_pres_Limpiar);
        clearBudgetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CliSrv.streetSelected = false;
                destinationStreetInput.setText("");
                destinationNumberEdit.setText("");
                crossStreetInput.setText("");
                CliSrv.DestinoCalle = "";
                CliSrv.DestinoAltura = "";
                CliSrv.DestinoEsquina = "";
                CliSrv.rutaValor = -1;

                destinationStreetInput.setEnabled(true);
                destinationStreetInput.requestFocus();
                CliSrv.localidadSeleccionada = defaultLocalityCode;
                if (CliSrv.localityData != null) {
                    if (spLocalidades != null)
                        spLocalidades.setSelection(initialLocalityIndex);
                }
                manualConsultLayout.setVisibility(View.VISIBLE);
                budgetLayout.setVisibility(View.GONE);
            }
        });

        // Copies the active destination inputs into CliSrv and asks validateRoute for a quote. In
        // simple mode an empty text stops with a message. In full mode the number, street and
        // corner boxes are copied as they are, even when empty.
        calculateBudgetButton = (Button) findViewById(R.id.btn_pres_Calcular);
        calculateBudgetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (CliSrv.simpleAddressMode) {
                    String address = simpleStreetEdit.getText().toString().trim();
                    if (address.length() == 0) {
                        showMessage(0, "Necesitás escribir la dirección", "Por favor escribí la dirección de destino.");
                        return;
                    }
                    // La dirección completa va como calle; altura y esquina quedan en "-"
                    CliSrv.DestinoAltura = "-";
                    CliSrv.DestinoDireccion = address;
                    CliSrv.DestinoNota = "-";
                } else {
                    CliSrv.DestinoAltura = destinationNumberEdit.getText().toString();
                    CliSrv.DestinoDireccion = destinationStreetInput.getText().toString();
                    CliSrv.DestinoNota = crossStreetInput.getText().toString();
                }

                validateRoute();
            }
        });
        // Only makes the map panel visible. Route drawing happens in initMap after a successful
        // quote.
        showMapButton = (Button) findViewById(R.id.btn_Mapa);
        showMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLayout.setVisibility(View.VISIBLE);
            }
        });
        agendaHelpText = findViewById(R.id.tv_agenda_consejos);
        setHtmlText(agendaHelpText, "<b><u>¿Necesitás ayuda? ¡Pulsá acá!</b></u>");
        agendaHelpText.setOnClickListener(view -> showAgendaHelp(view));

        scheduleCheckBox = (CheckBox) findViewById(R.id.ck_agendar);
        // The agenda row follows the box. sendOrder reads the box, not the row, to decide whether
        // to add the AG token.
        scheduleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scheduleCheckBox.isChecked())
                    agendaLayout.setVisibility(View.VISIBLE);
                else {
                    agendaLayout.setVisibility(View.GONE);
                    agendaYear = 0;
                }

            }
        });
        agendaDayText = (TextView) findViewById(R.id.tv_Dia_Agenda);
        agendaHourText = (TextView) findViewById(R.id.tv_Hora_Agenda);
        // The date and time texts and the two buttons open the same two pickers.
        agendaDayText.setOnClickListener(view -> onAgendaDayTextClick(view));
        agendaHourText.setOnClickListener(view -> onAgendaHourTextClick(view));

        agendaDayButton = (Button) findViewById(R.id.btnAgDia);
        agendaHourButton = (Button) findViewById(R.id.btnAgHora);

        agendaDayButton.setOnClickListener(view -> onAgendaDayButtonClick(view));
        agendaHourButton.setOnClickListener(view -> onAgendaHourButtonClick(view));

        // agendaYear is static and onDestroy sets it to 0, so a new screen normally computes a
        // fresh default time here.
        if (agendaYear == 0) {
            // Horario actual + 5 minutos, redondeado hacia arriba a múltiplo de 5.
            Calendar cal = Calendar.getInstance();
            int mins;
            cal.add(Calendar.MINUTE, 5);
            mins = cal.get(Calendar.MINUTE);
            // Example: at 10:42 the +5 gives 10:47. 47 % 5 is 2, so 3 more minutes make 10:50. At
            // 10:45 the +5 gives 10:50, the step comes out as 5 and becomes 0, and the time stays
            // 10:50.
            mins = 5 - mins % 5;
            if (mins == 5)
                mins = 0;
            cal.add(Calendar.MINUTE, mins);
            agendaHour = cal.get(Calendar.HOUR_OF_DAY);
            agendaMinute = cal.get(Calendar.MINUTE);
            agendaDay = cal.get(Calendar.DAY_OF_MONTH);
            // Calendar months start at 0, so 1 is added to keep agendaMonth 1-based.
            agendaMonth = cal.get(Calendar.MONTH) + 1;
            agendaYear = cal.get(Calendar.YEAR);
            setAgendaDate(agendaDay, agendaMonth, agendaYear);
            setAgendaTime(agendaHour, agendaMinute);

        }

        genderLayout = (LinearLayout) findViewById(R.id.ll_genero);
        if (CliSrv.generoActivo)
            genderLayout.setVisibility(View.VISIBLE);
        else
            genderLayout.setVisibility(View.GONE);

        // Posición 1 pide chofer mujer (GEN=F) y 2 chofer hombre (GEN=M), como lo arma sendOrder.
        SmartMaterialSpinner genderSpinner = findViewById(R.id.sp_genero);
        genderSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, new String[]{"Indistinto", "Mujer", "Hombre"}));
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                genderIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        driverMessageEdit = (EditText) findViewById(R.id.et_Mensaje);
        // The saved default driver message from the CliSrv preferences is put in the box. A
        // non-empty message gets a trailing space so that typing continues after it.
        tempEdit = sPref.getString("Def_Msg_Pedidos", "");
        driverMessageEdit.setText(tempEdit);
        if (driverMessageEdit.getText().toString().length() > 0)
            driverMessageEdit.setText(String.format("%s ", driverMessageEdit.getText().toString()));

        changeAmountEdit = (EditText) findViewById(R.id.et_cambio);
        // Typing an amount ticks the change box, and clearing the field unticks it, so the C token
        // in sendOrder follows the field.
        changeAmountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                changeCheckBox.setChecked(s.length() > 0);
            }
        });

        consultingLayout = (LinearLayout) findViewById(R.id.ll_consultando2);
        optionsLayout = (LinearLayout) findViewById(R.id.ll_opciones);
        submitLayout = (LinearLayout) findViewById(R.id.ll_solicitar);
        loadingGif = (GifImageView) findViewById(R.id.GifImageView_cargando);
        loadingGif.setGifImageResource(R.drawable.cargando1);
        setLoadingLayerType();
        // Submission goes through sendOrder, whose checks can stop it before anything is sent.
        orderNowButton = (Button) findViewById(R.id.btn_solicitarahora);
        orderNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOrder();
            }
        });

        recommendationsButton = (Button) findViewById(R.id.btn_Recomendaciones);

        recommendationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessage(0, "Recomendaciones para que viajes con tranquilidad",
                        "Para que podamos procesar bien tu pedido y tu viaje resulte placentero:\n" +
                                "\n" +
                                "1- No te olvides de poner tu nombre si estás en un lugar concurrido.\n" +
                                "2- Si estás en una esquina escribí en el campo \"Mensaje para el chofer\" todo lo que el chofer pueda necesitar para ubicarte, por ej: \"Juan en la esquina de la verdulería\".\n" +
                                "3- Fijate que los detalles del móvil asignado coincidan con el móvil que fue a buscarte.\n" +
                                "4- ¡Cuidá tus pertenencias! Fijate de no dejar nada importante antes de descender del móvil.\n" +
                                "5- Si te olvidaste algo o tuviste algún otro inconveniente, llamanos lo antes posible.\n" +
                                "\n" +
                                "¡Que tengas un buen viaje!");
            }
        });

        attentionText = findViewById(R.id.tv_msjAtencion);
        // MensajeAtencion is shown as HTML when present. Otherwise its view is removed from the
        // layout.
        if (CliSrv.MensajeAtencion.length() > 0) {
            setHtmlText(attentionText, CliSrv.MensajeAtencion);
            attentionText.setVisibility(View.VISIBLE);
        } else
            attentionText.setVisibility(View.GONE);
        // A Handler created here in onCreate binds to the main looper, so pollRunnable runs on the
        // UI thread.
        if (handler == null)
            handler = new Handler();

        // PedidoPrevio "1" or "2" raises the warning as dialog 1, and onMessageDismissed handles
        // the answer.
        if (CliSrv.PedidoPrevio.equals("1")) {
            showQuestion(1, "Atención", "Tenés un pedido hecho recientemente desde tu número de teléfono. Si continuás, significa que estás necesitando otro móvil.\n\n¿Realmente necesitás que te enviemos otro móvil?");
        }
        // PedidoPrevio cannot equal both values, so at most one of the two texts is shown. Both
        // use dialog id 1, so the answer takes the same path in onMessageDismissed.
        if (CliSrv.PedidoPrevio.equals("2")) {
            showQuestion(1, "Atención", "Ya hiciste un pedido para \"" + CliSrv.Direccion + "\". Si continuás, significa que necesitás otro móvil.\n\n¿Realmente necesitás otro móvil para la misma dirección?");
        }

        // Closes the map the same way a tap on the panel or a back press with the map open does.
        closeMapButton = (Button) findViewById(R.id.btn_map2_Cerrar);
        closeMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLayout.setVisibility(View.INVISIBLE);
                mapVisible = false;

            }
        });

        // Seguimiento del resultado del pedido.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 0);

        // Esperar resultado del presupuesto
        receiverFilter.addAction("act.pres.ok");
        receiverFilter.addAction("act.pres.nopres");
        receiverFilter.addAction("act.pres.dir.fallo");
        receiverFilter.addAction("act.pres.dir.error");
        receiverFilter.addAction("act.pres.dir.noanswer");
        receiverFilter.addAction("act.pres.dir.noanswer.2");
        receiverFilter.addAction("act.pres.dir.problema.ruta");
        receiverFilter.addAction("act.pres.dir.problema.ruta.json");
        receiverFilter.addAction("act.pres.dir.problema.ruta.vacia");

        // Every branch dismisses the route spinner first, so a result of any kind ends the wait.
        // act.pres.ok sets up or redraws the map and fills the quote panel. The other actions only
        // show a message with dialog id 0, so a later message replaces an earlier one.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The actions are tested one after another instead of with else-if. An intent
                // carries one action, so at most one branch runs.
                String act = intent.getAction();
                if (act.equals("act.pres.ok")) {
                    dismissProgressDialog();

                    initMap();
                    showBudgetResult();
                }

                if (act.equals("act.pres.dir.fallo")) {
                    dismissProgressDialog();

                    // A non-empty ErrD1 from the server is shown instead of the fixed address
                    // message.
                    if (CliSrv.ErrD1.length() == 0)
                        showMessage(0, "La dirección es incorrecta", "No fue posible validar la dirección. Verificá que la dirección esté ingresada correctamente.");
                    else
                        showMessage(0, "Problema con el presupuesto", CliSrv.ErrD1);
                }

                if (act.equals("act.pres.nopres")) {
                    dismissProgressDialog();
                    // When the server gave no text, a default is written into CliSrv.dPA
                    // itself.
                    if (CliSrv.dPA.length() == 0)
                        CliSrv.dPA = "El servicio de presupuesto se encuentra momentáneamente suspendido. Te pedimos disculpas por este inconveniente, y comunicate con nosotros para que te pasemos el importe manualmente.";
                    showMessage(0, "¡No se pudo calcular el presupuesto!", CliSrv.dPA);
                }
                if (act.equals("act.pres.dir.error")) {
                    dismissProgressDialog();
                    showMessage(0, "Problema interno", "Un error interno impidió calcular presupuesto. Volvelo a intentar, si pasa de nuevo avisanos.");
                }
                if (act.equals("act.pres.dir.noanswer")) {
                    dismissProgressDialog();
                    showMessage(0, "Problema de comunicación (1)", "No ha sido posible realizar una consulta con el servidor. Posiblemente hay un problema con la conexión. Verificá la conexión de tu equipo y volvé a intentarlo.");
                }

                if (act.equals("act.pres.dir.noanswer.2")) {
                    dismissProgressDialog();
                    showMessage(0, "Problema de comunicación (2)", "No ha sido posible realizar una consulta con el servidor. Posiblemente hay un problema con la conexión. Verificá la conexión de tu equipo y volvé a intentarlo.");
                }

                if (act.equals("act.pres.dir.problema.ruta")) {
                    dismissProgressDialog();
                    showMessage(0, "Problema obteniendo la ruta", "Hubo un problema intentando obtener la ruta. Por favor, inténtelo nuevamente.");
                }

                if (act.equals("act.pres.dir.problema.ruta.json")) {
                    dismissProgressDialog();
                    showMessage(0, "Problema obteniendo la ruta", "La ruta recibida no pudo ser procesada correctamente o se ha recibido dañada. Por favor, inténtelo nuevamente.");
                }

                if (act.equals("act.pres.dir.problema.ruta.vacia")) {
                    dismissProgressDialog();
                    showMessage(0, "¡No hay una ruta posible!", "No se pudo calcular una ruta posible al destino. Verifique el destino ingresado y vuelva a intentarlo.");
                }


            }
        };

        // Registered last, after every view the branches touch has been looked up. onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, receiverFilter);
    }

    /**
     * Polls CliSrv.resCar every 200 ms. 255 shows the consulting panel, 0 hides it, 1 means
     * the order was accepted, and 2 to 254 mean it failed. On 1 the runnable does not repost, so
     * polling ends when the activity is left.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            int result;

            // The 255 and 0 checks only switch panels, and both fall through to the repost at the
            // end.
            if (CliSrv.resCar == 255) {
                showConsultingLayout();
            }

            if (CliSrv.resCar == 0) {
                hideConsultingLayout();
            }

            result = CliSrv.resCar;
            if ((result > 0) && (result < 255)) {
                if (result == 1) {
                    // La orden ha sido correctamente emitida.
                    CliSrv.resCar = 0;
                    // Only a ticked remember box writes history. Number and corner come straight
                    // from the CliSrv origin fields.
                    if (rememberCheckBox.isChecked()) {
                        // For origin code 65534 the history entry gets the typed location as its
                        // label. Its extra becomes OrigenLat|OrigenLng|Base64 of
                        // DireccionComent.
                        String code = CliSrv.OrigenCalle;
                        String direccion = CliSrv.Direccion;
                        String altura;
                        String extra;

                        extra = "";

                        if (code.equals("65534")) {
                            direccion = "Ubicación: " + CliSrv.DireccionComent;
                            extra = CliSrv.OrigenLat + "|" + CliSrv.OrigenLng + "|" + ActivityStateHelper.encodeBytes((CliSrv.DireccionComent.getBytes()));
                        }

                        altura = CliSrv.OrigenAltura;
                        String esquina = CliSrv.OrigenEsquina;

                        CliSrv.saveToHistory(self, direccion, code, altura, esquina, extra);
                    }

                    // This screen finishes before Act_solicitar3 starts with CLEAR_TOP and
                    // NEW_TASK, so it is not left on the back stack behind the next screen.
                    finish();
                    Intent in = new Intent(Act_solicitar2.this, Act_solicitar3.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(in);
                    return;
                } else if (result >= 2) {
                    // Ha ocurrido alguna falla
                    CliSrv.resCar = 0;

                    // resCar was reset to 0 just above, so the failure message is shown once
                    // instead of on every tick.
                    String msg;
                    // A server text in ErrStr is shown as it is, and otherwise a fixed message.
                    // The form keeps its contents, and on the next tick resCar is 0, so
                    // hideConsultingLayout brings the form back for another try.
                    if (CliSrv.ErrStr.length() > 0)
                        msg = CliSrv.ErrStr;
                    else
                        msg = "No pudimos procesar tu pedido. Por favor, intentalo de nuevo o comunicate con la empresa.";

                    showMessage(0, "No se pudo enviar tu pedido", msg);

                }

            }

            // Reposts every 200 ms, also after a failure, so a new order from the same form is
            // still watched.
            handler.postDelayed(this, 200);
        }
    };

    public void onDestroy() {
        super.onDestroy();
        // An ended screen no longer takes budget results (its map is gone).
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        // agendaYear is static, so it is cleared when the screen ends. This makes the next
        // onCreate compute a fresh default time, and keeps the one shown while this screen lives.
        agendaYear = 0;
        // Removing every queued callback stops pollRunnable. Setting handler to null lets a later
        // onCreate build a new one.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * The osmdroid MapView is paused and resumed with the activity. mapView is null until initMap
     * has run, hence the null checks.
     */
    public void onPause() {
        super.onPause();
        if (this.mapView != null)
            this.mapView.onPause();
    }


    /**
     * Screen settings are applied again on every resume, as in onCreate.
     */
    public void onResume() {
        super.onResume();

        ActivityStateHelper.applyScreenSettings(this);
        if (this.mapView != null)
            this.mapView.onResume();
    }

    /**
     * Only the origin code and the address name go into the bundle. Both are CliSrv fields that
     * restorePreferences also persists.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putString("cod", CliSrv.OrigenCalle);
        savedInstanceState.putString("name", CliSrv.Direccion);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Recupera los datos del pedido guardados, o guarda los actuales si los hay.
    void restorePreferences() {
        // Works in two directions. With no address and an origin other than 65534, the order data
        // is read back from the CliSrv preferences. Otherwise the current values are written
        // there, so a later start with no address can reload them.
        SharedPreferences p = getSharedPreferences("CliSrv", MODE_PRIVATE);

        if ((CliSrv.Direccion.length() == 0) && (!CliSrv.OrigenCalle.equals("65534"))) {
            CliSrv.OrigenCalle = p.getString("_act_solicitar2_cod", "");
            CliSrv.OrigenAltura = p.getString("_act_solicitar2_alt", "");
            CliSrv.Direccion = p.getString("_act_solicitar2_name", "");
            CliSrv.OrigenEsquina = p.getString("_act_solicitar2_esq", "");
            CliSrv.PedidoPrevio = p.getString("_act_solicitar2_codigo", "");
            CliSrv.DemoraEstimada = p.getString("_act_solicitar2_demora", "");
            CliSrv.AvisoRapido = p.getString("_act_solicitar2_aviso", "");
            CliSrv.OrigenLat = p.getString("_act_solicitar2_abslat", "");
            CliSrv.OrigenLng = p.getString("_act_solicitar2_abslong", "");
        } else {
            p.edit().putString("_act_solicitar2_cod", CliSrv.OrigenCalle).apply();
            p.edit().putString("_act_solicitar2_alt", CliSrv.OrigenAltura).apply();
            p.edit().putString("_act_solicitar2_esq", CliSrv.OrigenEsquina).apply();
            p.edit().putString("_act_solicitar2_name", CliSrv.Direccion).apply();
            p.edit().putString("_act_solicitar2_codigo", CliSrv.PedidoPrevio).apply();
            p.edit().putString("_act_solicitar2_demora", CliSrv.DemoraEstimada).apply();
            p.edit().putString("_act_solicitar2_aviso", CliSrv.AvisoRapido).apply();
            p.edit().putString("_act_solicitar2_abslat", CliSrv.OrigenLat).apply();
            p.edit().putString("_act_solicitar2_abslong", CliSrv.OrigenLng).apply();
        }


    }

    /**
     * Fixed explanation of scheduled orders, shown as dialog 0 like the other notices.
     */
    private void showAgendaHelp(View view) {
        showMessage(0, "Para que tengas en cuenta",
                "Nuestro sistema generará tu pedido unos minutos antes del horario que especifiques para que el móvil esté en la puerta en ese horario.\n\n" +
                        "Si bien procuramos que el móvil llegue puntual, no podemos garantizarte que sea siempre así. Para mayor seguridad es posible que hagamos llegar al móvil unos minutos antes.\n\n" +
                        "Ante cualquier duda que tengas comunicate con nuestros telefonistas, quienes te podrán tomar la reserva.");

    }

    private void focusCrossStreet(View v) {

        // Only the selected state changes. Focus and the dropdown are left to the view.
        crossStreetInput.setSelected(true);

    }

    /**
     * DatePicker months are 0-based, so 1 is added: picking the third month gives 2, which is
     * stored as 3.
     */
    private void onDatePicked(DatePicker view, int year, int month, int day) {
        setAgendaDate(day, month + 1, year);
    }

    /**
     * Stores the picked time through setAgendaTime, which also updates the label.
     */
    private void onTimePicked(TimePicker view, int hour, int minute) {
        setAgendaTime(hour, minute);
    }

    private void onAgendaDayTextClick(View view) {
        showDatePicker();
    }

    private void onAgendaHourTextClick(View view) {
        showTimePicker();
    }

    private void onAgendaDayButtonClick(View view) {
        showDatePicker();
    }

    private void onAgendaHourButtonClick(View view) {
        showTimePicker();
    }

    /**
     * Opens the picker on the stored date. agendaMonth is 1-based, so 1 is subtracted for the
     * 0-based DatePickerDialog, and onDatePicked adds it back.
     */
    private void showDatePicker() {
        new DatePickerDialog(
                this,
                R.style.EstiloDialogoFechaHora,
                (view, year, month, day) -> onDatePicked(view, year, month, day),
                agendaYear,
                agendaMonth - 1,
                agendaDay
        ).show();
    }

    /**
     * Opens the picker at the stored hour and minute. The last argument selects the 24-hour view.
     */
    private void showTimePicker() {
        new TimePickerDialog(
                this,
                5,
                (view, hour, minute) -> onTimePicked(view, hour, minute),
                agendaHour,
                agendaMinute,
                true
        ).show();
    }

}
