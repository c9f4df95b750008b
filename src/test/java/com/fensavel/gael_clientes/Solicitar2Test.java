/*
 * Drives Act_solicitar2 against the test dispatch server. Each test reaches it through
 * Act_solicitar with a picked street and number. The tests cover the option string and message an
 * order carries, the repeat-order warnings, budget calculation with its map route, destination
 * suggestions, budget failures and a scheduled order's time. Before each test the server starts,
 * session "s1" is saved and the app connects. The class borrows SolicitarTest's helpers and its
 * DeviceFilter shadow, so suggestion filtering runs in the background as on a device.
 */
package com.fensavel.gael_clientes;

import static com.fensavel.gael_clientes.SolicitarTest.dialog;
import static com.fensavel.gael_clientes.SolicitarTest.idle;
import static com.fensavel.gael_clientes.SolicitarTest.latestDialog;
import static com.fensavel.gael_clientes.SolicitarTest.message;
import static com.fensavel.gael_clientes.SolicitarTest.pick;
import static com.fensavel.gael_clientes.SolicitarTest.started;
import static com.fensavel.gael_clientes.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensavel.gael_clientes.taxipuerto.R;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.ZoneId;

/** Asking for a car, second screen (Act_solicitar2): options, budget, schedule and the order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SolicitarTest.DeviceFilter.class)
public class Solicitar2Test {

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        TestHost.saveSession("s1");
        TestHost.connect();
    }

    @After
    public void tearDown() {
        // closeAll also resets SolicitarTest's static top and shown list. Without that, this
        // test's screens would carry over into the next test.
        SolicitarTest.closeAll();
        TestHost.stop();
    }

    @Test
    public void orderCarriesItsOptionsAndMessage() {
        // Each orderScreen call builds a fresh Act_solicitar and returns the Act_solicitar2 it
        // started. Both stay on the shared stack of shown screens.
        Act_solicitar2 order = orderScreen("Belg", "Belgrano (Centro)", "200");
        order.findViewById(R.id.ck_ticketera).performClick();
        order.findViewById(R.id.ck_recordarPedidos).performClick();
        ((EditText) order.findViewById(R.id.et_cambio)).setText("500");
        order.findViewById(R.id.ck_movilgde).performClick();
        order.findViewById(R.id.ck_silla).performClick();
        ((Spinner) order.findViewById(R.id.sp_mascota)).setSelection(1);
        ((Spinner) order.findViewById(R.id.sp_tarjeta)).setSelection(1);
        ((Spinner) order.findViewById(R.id.sp_genero)).setSelection(1);
        ((EditText) order.findViewById(R.id.et_Mensaje)).setText("Timbre 2B");
        order.findViewById(R.id.btn_solicitarahora).performClick();
        started(Act_solicitar3.class);
        DispatchServer.Order placed = TestHost.server.orders().get(0);
        // The expected items follow the order in which the controls were set, and each ends in
        // "*". The change amount shows as C=500, and the three spinners, each moved to position 1,
        // show as key=value items.
        assertEquals("TI*B*C=500*M*S*MA=PG*TARJ=VISA*GEN=F*", placed.options);
        assertEquals("Timbre 2B", placed.message);

        // The same address again: asked first; going on, the server refuses this one.
        order = orderScreen("Belg", "Belgrano (Centro)", "200");
        // A second order for the same street and number brings up a warning naming it. The
        // positive button goes on with the order.
        AlertDialog warning = latestDialog("Atención");
        assertTrue(message(warning).startsWith("Ya hiciste un pedido para \"Belgrano 200\"."));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) order.findViewById(R.id.et_Mensaje)).setText("rechazar");
        // This order is refused, so an error dialog shows and the screen stays open instead of
        // starting Act_solicitar3.
        order.findViewById(R.id.btn_solicitarahora).performClick();
        assertEquals("La central rechazó tu pedido.", dialog("No se pudo enviar tu pedido"));
        assertFalse(order.isFinishing());

        // Another address: asked first; not going on offers the orders list.
        order = orderScreen("Rivad", "Rivadavia (Centro)", "300");
        warning = latestDialog("Atención");
        assertTrue(message(warning).startsWith("Tenés un pedido hecho recientemente desde tu número de teléfono."));
        // Declining the warning for a different address leads to a second question. Its positive
        // button opens Act_pedidos and finishes this screen.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        latestDialog("¿Querés consultar ahora tus pedidos actuales?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SolicitarTest.startIntent(Act_pedidos.class);
        assertTrue(order.isFinishing());
        // Only the first order reached the server; the refused and the declined orders add
        // nothing.
        assertEquals(1, TestHost.server.orders().size());
    }

    @Test
    public void budgetShowsRouteAmountAndMinutes() {
        Act_solicitar2 order = orderScreen("Belg", "Belgrano (Centro)", "200");
        // The destination is entered only after ck_Destino has been ticked.
        order.findViewById(R.id.ck_Destino).performClick();
        pick(order.findViewById(R.id.et_CalleDestino), "Rivad", "Rivadavia (Centro)");
        ((EditText) order.findViewById(R.id.et_AlturaDestino)).setText("300");
        // assertBudget waits up to 10 s for the answer, so the result is read only once it has
        // arrived.
        order.findViewById(R.id.btn_pres_Calcular).performClick();
        assertBudget(order, "Rivadavia (Centro)");
        order.findViewById(R.id.btn_Mapa).performClick();
        assertEquals(View.VISIBLE, order.findViewById(R.id.llShowMap).getVisibility());
        // route() gives the polyline's point count and both marker titles, origin first, e.g. "5
        // Origen: Belgrano 200;Destino: Rivadavia 300;".
        assertEquals("5 Origen: Belgrano 200;Destino: Rivadavia 300;", route(order));

        // "Otro destino", then a typed destination: priced as its own text, and mapped.
        order.findViewById(R.id.btn_pres_Limpiar).performClick();
        ((EditText) order.findViewById(R.id.et_CalleDestino)).setText("Moreno 50");
        // After clearing, the destination is typed without a pick and without a separate number.
        // It is then priced and titled under its own text.
        order.findViewById(R.id.btn_pres_Calcular).performClick();
        assertBudget(order, "Moreno 50");
        order.findViewById(R.id.btn_Mapa).performClick();
        assertEquals("5 Origen: Belgrano 200;Destino: Moreno 50;", route(order));
    }

    @Test
    public void destinationSuggestionsFollowTheDestinationStreet() {
        Act_solicitar2 order = orderScreen("Belg", "Belgrano (Centro)", "200");
        order.findViewById(R.id.ck_Destino).performClick();
        // The pick-up street's code does not narrow the destination street's suggestions.
        AutoCompleteTextView destination = order.findViewById(R.id.et_CalleDestino);
        destination.requestFocus();
        destination.setText("Termi");
        assertTrue(waitFor(() -> destination.getAdapter().getCount() == 1
                && destination.getAdapter().getItem(0).toString().equals("Terminal de Omnibus (Centro)"), 10000));
        // A picked destination street narrows its cross street's suggestions to its own corners.
        pick(destination, "Rivad", "Rivadavia (Centro)");
        pick(order.findViewById(R.id.et_EsquinaDestino), "Mitr", "Mitre (Centro)");
        // The received lines are joined so that one DOTALL regex can find the corner's suggestion
        // request anywhere in the log. The field after the typed text is checked exactly.
        assertTrue(String.join("\n", TestHost.server.received()).matches("(?s).*QD,\\d+,S,\"Mitr\",104,.*"));
    }

    /** The route line's point count and the marker titles on the budget map. */
    private static String route(Act_solicitar2 order) {
        // Only the last Polyline's point count is kept, while every Marker appends its title and
        // ";". For example, two markers after a 5-point line give "5 A;B;".
        int points = 0;
        String titles = "";
        for (Overlay overlay : ((MapView) order.findViewById(R.id.map)).getOverlays()) {
            if (overlay instanceof Polyline) points = ((Polyline) overlay).getActualPoints().size();
            if (overlay instanceof Marker) titles += ((Marker) overlay).getTitle() + ";";
        }
        return points + " " + titles;
    }

    @Test
    public void budgetFailuresShowTheirMessages() {
        Act_solicitar2 order = orderScreen("Belg", "Belgrano (Centro)", "200");
        order.findViewById(R.id.ck_Destino).performClick();
        pick(order.findViewById(R.id.et_CalleDestino), "Rivad", "Rivadavia (Centro)");
        ((EditText) order.findViewById(R.id.et_AlturaDestino)).setText("300");
        // With budgets switched off on the server, the calculation ends in an error dialog whose
        // message is checked.
        TestHost.server.budgets = false;
        order.findViewById(R.id.btn_pres_Calcular).performClick();
        assertEquals("Presupuestos no disponibles", dialog("¡No se pudo calcular el presupuesto!"));

        // When budgets are switched back on, the same destination is priced again. This shows the
        // failure left the screen usable.
        TestHost.server.budgets = true;
        order.findViewById(R.id.btn_pres_Calcular).performClick();
        assertBudget(order, "Rivadavia (Centro)");
        order.findViewById(R.id.btn_pres_Limpiar).performClick();
        order.findViewById(R.id.btn_Limpiar2).performClick();
        ((EditText) order.findViewById(R.id.et_CalleDestino)).setText("Xyz");
        // Both clear buttons have run, so only the unknown street "Xyz" is priced. The dialog
        // quotes it.
        order.findViewById(R.id.btn_pres_Calcular).performClick();
        assertEquals("No encontramos la calle \"Xyz\".", dialog("Problema con el presupuesto"));

        // No answer: the screen gives up after its own 20 s.
        TestHost.server.silent = true;
        order.findViewById(R.id.btn_pres_Calcular).performClick();
        // The wait is 25 s, longer than the screen's 20 s give-up, so the communication dialog has
        // time to appear.
        assertTrue(message(latestDialog("Problema de comunicación (1)", 25000)).startsWith("No ha sido posible realizar una consulta"));
    }

    @Test
    public void scheduledOrderCarriesThePickedDateAndTime() {
        Act_solicitar2 order = orderScreen("Belg", "Belgrano (Centro)", "200");
        order.findViewById(R.id.ck_agendar).performClick();
        assertEquals(View.VISIBLE, order.findViewById(R.id.ll_ag).getVisibility());
        order.findViewById(R.id.btnAgDia).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date dialog must open on the date already shown. DatePicker months are zero-based,
        // hence the +1 when formatting.
        assertEquals("opens on the date shown", ((TextView) order.findViewById(R.id.tv_Dia_Agenda)).getText().toString(),
                String.format("%02d/%02d/%d", date.getDatePicker().getDayOfMonth(), date.getDatePicker().getMonth() + 1, date.getDatePicker().getYear()));
        // updateDate takes a zero-based month, so 2 is March and the field must read 05/03/2031.
        date.updateDate(2031, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05/03/2031", ((TextView) order.findViewById(R.id.tv_Dia_Agenda)).getText().toString());
        order.findViewById(R.id.btnAgHora).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 9 and minute 5 come back zero-padded as "09:05".
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("09:05", ((TextView) order.findViewById(R.id.tv_Hora_Agenda)).getText().toString());
        order.findViewById(R.id.btn_solicitarahora).performClick();
        started(Act_solicitar3.class);
        // The order's time is the picked local date and time in the default zone, as epoch
        // milliseconds. The expected value is built the same way so the test holds in any time
        // zone.
        assertEquals(LocalDateTime.of(2031, 3, 5, 9, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                TestHost.server.orders().get(0).time);
    }

    // --- helpers ---

    /** Act_solicitar with a picked street and its number, then Next. */
    private static Act_solicitar2 orderScreen(String typed, String street, String number) {
        // SolicitarTest.open goes through show(), so this screen is paused and stopped when
        // Act_solicitar2 opens over it.
        Act_solicitar screen = SolicitarTest.open();
        pick(screen.findViewById(R.id.et_Calle), typed, street);
        ((EditText) screen.findViewById(R.id.et_Altura)).setText(number);
        screen.findViewById(R.id.btn_sol_Siguiente).performClick();
        // started waits up to 10 s for the Intent naming Act_solicitar2 and opens that screen from
        // it.
        return started(Act_solicitar2.class);
    }

    private static void assertBudget(Act_solicitar2 order, String destination) {
        // Waits up to 10 s for two things: the title naming this destination and the budget block
        // being visible. The answer arrives asynchronously.
        assertTrue("budget for " + destination, waitFor(() -> ((TextView) order.findViewById(R.id.txt_TituloDatosPresupuesto))
                .getText().toString().equals("El importe estimado hasta " + destination + " es:")
                && order.findViewById(R.id.ll_datosPresupuesto).getVisibility() == View.VISIBLE, 10000));
        // The amount must be "$ " followed by a positive whole number with no leading zero, e.g.
        // "$ 850".
        assertTrue(((TextView) order.findViewById(R.id.txt_ValorPresupuesto)).getText().toString().matches("\\$ [1-9]\\d*"));
        // The note must start with a minute count, singular or plural. (?s) lets it continue over
        // more lines.
        assertTrue(((TextView) order.findViewById(R.id.txt_AclaracionPresupuesto)).getText().toString()
                .matches("(?s)Llegás en unos \\d+ minutos? si el tránsito acompaña\\..*"));
    }
}
