/*
 * Drives Act_solicitar, the pick-up address screen, against the test dispatch server, and supplies
 * the helpers Solicitar2Test reuses. Tests type into suggestion fields, tap suggestions and press
 * Next, then read what Act_solicitar2 shows, which dialog appears and which lines the server
 * received. Screens open through show(), which keeps one static stack of ActivityControllers (top
 * and shown). Earlier screens are paused and stopped as on a device, and closeAll destroys them
 * all in tearDown. Waiting goes through TestHost.waitFor because answers arrive on other threads,
 * and DeviceFilter makes suggestion filtering asynchronous too.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.fensavel.gael_clientes.taxipuerto.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import app.navigation.DmsConverter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Asking for a car, first screen (Act_solicitar): the pick-up address against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SolicitarTest.DeviceFilter.class)
public class SolicitarTest {

    /**
     * Robolectric's own Filter shadow filters at once on the calling thread; Android filters on a
     * background thread and posts the results. The suggestion fields rely on the latter (a pick
     * sets the field's text, which filters again while the picked item is still being read).
     */
    @Implements(Filter.class)
    public static class DeviceFilter {
        /**
         * This is the Filter instance being shadowed, so the shadow can hand the call to its real
         * code.
         */
        @RealObject
        Filter real;

        /**
         * Replaces the shadow's immediate filtering with Filter's own implementation. That
         * implementation does the work on a background thread and reports through the listener
         * later.
         */
        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            reflector(FilterReflector.class, real).filter(constraint, listener);
        }

        @ForType(Filter.class)
        interface FilterReflector {
            @Direct
            void filter(CharSequence constraint, Filter.FilterListener listener);
        }
    }

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        TestHost.saveSession("s1");
        TestHost.connect();
    }

    @After
    public void tearDown() {
        closeAll();
        TestHost.stop();
    }

    @Test
    public void addressFromSuggestionsReachesOrderScreen() {
        Act_solicitar screen = open();
        // pick returns only after the suggestion was tapped and the follow-up suggestion request
        // was answered.
        pick(screen.findViewById(R.id.et_Calle), "San", "San Martin (Centro)");
        ((EditText) screen.findViewById(R.id.et_Altura)).setText("100");
        screen.findViewById(R.id.btn_sol_Siguiente).performClick();
        assertEquals("San Martin 100", shownAddress());
        // The validation request quotes the picked item with its number and carries the number
        // again two fields later. \d+ skips the request counter.
        assertTrue(received().matches("(?s).*QD,\\d+,V,\"San Martin \\(Centro\\) 100\",101,100,.*"));

        // A complete address needs no number: picking it validates at once.
        screen = open();
        pick(screen.findViewById(R.id.et_Calle), "Termi", "Terminal de Omnibus (Centro)");
        assertEquals("Terminal de Omnibus", shownAddress());

        // Street and corner picked: the corner pick sends at once.
        screen = open();
        pick(screen.findViewById(R.id.et_Calle), "Mitr", "Mitre (Centro)");
        pick(screen.findViewById(R.id.et_Esquina), "Belg", "Belgrano (Centro)");
        assertEquals("Mitre y Belgrano", shownAddress());

        // simpleMode logs in again, so every screen opened after it in this test uses the single
        // free-text field.
        simpleMode();
        screen = open();
        ((EditText) screen.findViewById(R.id.et_Calle_simple)).setText("Belgrano 200");
        screen.findViewById(R.id.btn_sol_Siguiente).performClick();
        assertEquals("Belgrano 200", shownAddress());
    }

    @Test
    public void addressOutcomes() {
        Act_solicitar screen = open();
        pick(screen.findViewById(R.id.et_Calle), "Mitr", "Mitre (Centro)");
        screen.findViewById(R.id.btn_sol_Siguiente).performClick();
        // Without a number, the dialog names the picked street.
        assertEquals("Te faltó indicarnos la altura de Mitre.", dialog("Problema con tu solicitud"));

        simpleMode();
        screen = open();
        ((EditText) screen.findViewById(R.id.et_Calle_simple)).setText("San Martin 100");
        screen.findViewById(R.id.btn_sol_Siguiente).performClick();
        ListView list = screen.findViewById(R.id.lv_direcciones);
        // Two matching addresses come back, so the screen lists them instead of going on.
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
        assertEquals("San Martin Norte 100 (Norte)",
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.col_h_direccion)).getText().toString());
        // Tapping row 1 sends that address, which then reaches Act_solicitar2 without the
        // "(Norte)" suffix shown in the list.
        list.performItemClick(null, 1, 1);
        assertEquals("San Martin Norte 100", shownAddress());

        // While s1 is in the server's bad set, validation opens Act_problema_solicitar and
        // finishes this screen.
        TestHost.server.bad.add("s1");
        screen = open();
        ((EditText) screen.findViewById(R.id.et_Calle_simple)).setText("Belgrano 200");
        screen.findViewById(R.id.btn_sol_Siguiente).performClick();
        Act_problema_solicitar problem = started(Act_problema_solicitar.class);
        assertTrue(screen.isFinishing());
        assertEquals("No podemos tomar pedidos desde tu número. Comunicate con la empresa.",
                ((TextView) problem.findViewById(R.id.txt_Motivo)).getText().toString());
        problem.findViewById(R.id.btn_regresar_principal).performClick();
        // The problem screen returns to the main menu with CLEAR_TOP, so screens above Act_princ
        // are dropped.
        Intent menu = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(Act_princ.class.getName(), menu.getComponent().getClassName());
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // bad is cleared first so that only the locked outcome applies.
        TestHost.server.bad.clear();
        TestHost.server.locked.add("s1");
        screen = open();
        ((EditText) screen.findViewById(R.id.et_Calle_simple)).setText("Belgrano 200");
        screen.findViewById(R.id.btn_sol_Siguiente).performClick();
        assertEquals("Tu cuenta está bloqueada. Comunicate con la empresa.", dialog("Solicitud cancelada por el sistema"));
    }

    @Test
    public void inputChecksRefuseBeforeSending() {
        Act_solicitar screen = open();
        ((EditText) screen.findViewById(R.id.et_Altura)).setText("12a");
        screen.findViewById(R.id.btn_sol_Siguiente).performClick();
        assertEquals("Debe especificar una numeración de altura válida.", dialog("La altura no es válida"));
        ((EditText) screen.findViewById(R.id.et_Altura)).setText("");
        screen.findViewById(R.id.btn_sol_Siguiente).performClick();
        assertEquals("Especificanos el nombre de la calle.", dialog("Te faltó indicarnos la calle"));
        // Neither refusal sent a validation request.
        assertFalse(received().matches("(?s).*QD,\\d+,V,.*"));
    }

    @Test
    public void historyResendsAndDeletesAnAddress() {
        Act_solicitar screen = open();
        pick(screen.findViewById(R.id.et_Calle), "Belg", "Belgrano (Centro)");
        ((EditText) screen.findViewById(R.id.et_Altura)).setText("200");
        screen.findViewById(R.id.btn_sol_Siguiente).performClick();
        Act_solicitar2 order = started(Act_solicitar2.class);
        // Ticking ck_Recordar before ordering is what puts this address into the history the next
        // Act_solicitar lists.
        order.findViewById(R.id.ck_Recordar).performClick();
        order.findViewById(R.id.btn_solicitarahora).performClick();
        started(Act_solicitar3.class);

        // Qualifiers apply to screens created after this call. At 240 dpi one dp is 1.5 px.
        RuntimeEnvironment.setQualifiers("hdpi"); // 240 dpi
        screen = open();
        ListView list = screen.findViewById(R.id.lv_direcciones);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_direcciones).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        // 200 dp × 240 / 160 = 300 px, so even a single row gets the minimum height.
        assertEquals(300, list.getLayoutParams().height); // its 200 dp floor
        assertEquals("Belgrano 200", ((TextView) list.getChildAt(0).findViewById(R.id.col_h_direccion)).getText().toString());
        // Picking a history row resends the stored address text with its number.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Belgrano 200", shownAddress());
        assertTrue(received().matches("(?s).*QD,\\d+,V,\"Belgrano 200\",103,200,,,.*"));

        screen = open();
        ListView rows = screen.findViewById(R.id.lv_direcciones);
        // Each row has its own delete icon, and the question's positive button removes that entry.
        rows.getChildAt(0).findViewById(R.id.iv_usuario_eliminar).performClick();
        AlertDialog question = latestDialog("¿Quitar \"Belgrano 200\" del historial?");
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal is posted from the dialog click, so the looper must run before the list is
        // read.
        idle();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_direcciones).getVisibility());
        // The history count kept in the CliSrv preferences must be 0. The -1 default would show up
        // if the key were missing.
        assertEquals(0, TestHost.app().getSharedPreferences("CliSrv", Context.MODE_PRIVATE).getInt("hist_elem", -1));
    }

    @Test
    public void mapCentreIsThePickUpPoint() {
        // With permission but no location fix yet, the first Next is refused with the dialog
        // checked below.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Act_solicitar screen = open();
        screen.findViewById(R.id.btn_sol_mapa).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_sol_map).getVisibility());
        idle();
        screen.findViewById(R.id.btn_map_Siguiente).performClick();
        assertEquals("No ha sido posible acceder a la ubicación. Esperá un momento a que tu equipo devuelva tu ubicación estimada.",
                dialog("¡No se pudo obtener la ubicación!"));

        MapView map = screen.findViewById(R.id.map);
        map.getController().setCenter(new GeoPoint(-34.61, -58.39));
        // The centre is read after the one-pixel scroll, so the expected value comes from where
        // the map really ended up.
        map.scrollBy(1, 1);
        GeoPoint centre = (GeoPoint) map.getMapCenter();
        DmsConverter conv = new DmsConverter();
        conv.setDegrees((float) centre.getLatitude(), (float) centre.getLongitude());
        screen.findViewById(R.id.btn_map_Siguiente).performClick();
        assertEquals("Ubicación en el mapa", shownAddress());
        // The expected field is built from that centre the same way: the converter's two values
        // joined by "|", then passed through encodeBytes.
        String sent = ActivityStateHelper.encodeBytes((conv.getStartMillis() + "|" + conv.getEndMillis()).getBytes());
        assertTrue(received().contains(",\"\",,,,\"\",-1," + sent + ","));
    }

    @Test
    public void leavingTheScreenDropsItsUnansweredAddress() {
        Act_solicitar screen = open();
        pick(screen.findViewById(R.id.et_Calle), "Belg", "Belgrano (Centro)");
        ((EditText) screen.findViewById(R.id.et_Altura)).setText("200");
        // From here the server does not answer, so the request stays pending.
        TestHost.server.silent = true;
        screen.findViewById(R.id.btn_sol_Siguiente).performClick();
        // Waits until the request is on the wire, so that back() happens while it is still
        // unanswered.
        assertTrue(TestHost.waitFor(() -> received().contains("\"Belgrano (Centro) 200\""), 5000));
        back();
        // Left in the queue, it would be sent again and its late answer would open the order screen.
        assertFalse(TestHost.service.get().isQueued("QD"));
    }

    // --- helpers ---


    /** Runs what the screens posted meanwhile (dialog buttons post their clicks). */
    static void idle() {
        // idleFor moves the paused main looper's clock on by 50 ms. This runs posted work and
        // short delays, not only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static Act_solicitar open() {
        return show(Robolectric.buildActivity(Act_solicitar.class, new Intent()));
    }

    /**
     * The screen currently resumed. It is null after back() or closeAll(), so the next show pauses
     * nothing.
     */
    private static ActivityController<?> top;
    /**
     * Every controller shown and not yet destroyed by back(). closeAll destroys them all and
     * empties the list.
     */
    private static final List<ActivityController<?>> shown = new ArrayList<>();

    /** Opens a screen over the one shown, which Android then pauses and stops. */
    static <T extends Activity> T show(ActivityController<T> controller) {
        // Only one screen is resumed at a time. The previous top is stopped before the new one
        // runs its setup.
        if (top != null) {
            top.pause().stop();
        }
        top = controller.setup();
        shown.add(controller);
        return controller.get();
    }

    /** The user leaves the shown screen. */
    static void back() {
        // back requires a shown screen; with top null it throws.
        top.pause().stop().destroy();
        shown.remove(top);
        top = null;
    }

    /** The app is closed: Android ends each of its screens. */
    static void closeAll() {
        // The top screen is paused and stopped first, so every screen is stopped before any is
        // destroyed.
        if (top != null) {
            top.pause().stop();
        }
        for (ActivityController<?> controller : shown) {
            controller.destroy();
        }
        // The state is static, so clearing it keeps one test's screens out of the next test run in
        // the same JVM.
        shown.clear();
        top = null;
    }

    /** Reconnects with a login that asks for the address as one free text. */
    private static void simpleMode() {
        // simpleStreets changes what the next login offers. Dropping the connections makes the app
        // log in again to get it.
        TestHost.server.simpleStreets = true;
        TestHost.server.dropConnections();
        // Waits up to 10 s until the new login has finished with simple-address mode on.
        assertTrue(TestHost.waitFor(() -> CliSrv.simpleAddressMode && CliSrv.loginOk, 10000));
    }

    /** Types into a suggestion field and taps the suggestion shown with that text. */
    static void pick(AutoCompleteTextView field, String typed, String item) {
        field.requestFocus();
        field.setText(typed);
        // Suggestions come from the server, so this waits until an item with exactly that text is
        // in the adapter.
        assertTrue("suggestion " + item, TestHost.waitFor(() -> position(field, item) >= 0, 10000));
        // The number of suggestion requests so far. Together with ultSuggst no longer holding 255,
        // it tells when the re-filter of the picked text has been answered.
        int before = count("QD,\\d+,S,.*");
        // The host reports the window as not visible, so the field does not show its list itself.
        field.showDropDown();
        // The dropdown is the latest popup window, and its content is the list a user would tap.
        ListView list = (ListView) shadowOf(TestHost.app()).getLatestPopupWindow().getContentView();
        // The position is looked up again, since the adapter can refresh between the wait and the
        // tap.
        int i = position(field, item);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // The picked text is filtered again: let that request be answered before going on.
        assertTrue(TestHost.waitFor(() -> count("QD,\\d+,S,.*") > before && CliSrv.ultSuggst != 255, 10000));
    }

    private static int position(AutoCompleteTextView field, String item) {
        // Matches the exact item text and returns -1 when absent, which pick's wait reads as not
        // there yet.
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (field.getAdapter().getItem(i).toString().equals(item)) {
                return i;
            }
        }
        return -1;
    }

    private static int count(String regex) {
        // Each received line must match the whole regex, so patterns end in ".*" to cover the rest
        // of the line.
        int n = 0;
        for (String line : TestHost.server.received()) {
            if (line.matches(regex)) {
                n++;
            }
        }
        return n;
    }

    private static String received() {
        // Lines are joined with newlines, so callers' regexes need (?s) to match across them.
        return String.join("\n", TestHost.server.received());
    }

    /** The next screen the app started (permission requests aside), opened as Android would. */
    static <T extends Activity> T started(Class<T> type) {
        return show(Robolectric.buildActivity(type, startIntent(type)));
    }

    static Intent startIntent(Class<? extends Activity> type) {
        // A one-element array lets the lambda keep what it found across waitFor's repeated calls.
        Intent[] found = new Intent[1];
        assertTrue("expected " + type.getSimpleName(), TestHost.waitFor(() -> {
            Intent intent;
            // Each pass drains the started-activity queue. Intents for other screens or without a
            // component are thrown away and cannot be waited for afterwards.
            while (found[0] == null && (intent = shadowOf(TestHost.app()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        }, 10000));
        return found[0];
    }

    /** The address Act_solicitar2 shows once the app opened it. */
    private static String shownAddress() {
        // Each call opens a new Act_solicitar2 from the next matching Intent, so it is called once
        // per address sent.
        return ((TextView) started(Act_solicitar2.class).findViewById(R.id.txt_Direccion_a_enviar)).getText().toString();
    }

    /** The dialog with that title, once it shows. */
    static AlertDialog latestDialog(String title) {
        return latestDialog(title, 10000);
    }

    static AlertDialog latestDialog(String title, long millis) {
        // Only the latest dialog counts: it must be an AlertDialog, showing, with exactly this
        // title.
        assertTrue("dialog " + title, TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), millis));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog with that title, once it shows. */
    static String dialog(String title) {
        return message(latestDialog(title));
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null" rather than throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
