/*
 * Drives Act_calif end to end under Robolectric, against a DispatchServer started by TestHost. The
 * screen is always opened through Act_princ's button. The test waits on dialog text and list rows
 * while timers run, and checks both the screen and what the server recorded. Static CliSrv fields
 * carry state between steps, so the order matters. A trip must be ordered and finished before it
 * is listed, and rated before the review prompt appears. ultEnvioCalif must be back-dated before
 * each reopening.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fensavel.gael_clientes.taxipuerto.R;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Act_calif against the stand-in: trips to rate, a rating sent, the answer shown; the review prompt after it. */
@RunWith(RobolectricTestRunner.class)
public class CalifTest {

    @After
    public void tearDown() {
        // Stops the server and the connection after each test, so the next test starts its own.
        TestHost.stop();
    }

    /** Waits for the condition while the screen's own timers (Handler.postDelayed) run. */
    private static void await(BooleanSupplier condition) {
        // Fails the test if the condition is still false after 10000 ms.
        assertTrue(TestHost.waitFor(condition, 10000));
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog is up, so an equals check keeps waiting instead of failing on
        // null.
        return d != null && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : "";
    }

    private static void closeDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dismissal and its callbacks finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Act_calif calif, int position) {
        // getChildAt counts rows laid out on screen, which equal list positions only while the
        // list is not scrolled.
        return ((ListView) calif.findViewById(R.id.lv_calif)).getChildAt(position);
    }

    private static void rate(Act_calif calif, int position, int stars, String comment) {
        row(calif, position).findViewById(R.id.btn_calificar_viaje).performClick();
        // The rating panel must be open before the stars and comment are set.
        assertEquals(View.VISIBLE, calif.findViewById(R.id.ll_calificar).getVisibility());
        ((RatingBar) calif.findViewById(R.id.rb_puntuacion)).setRating(stars);
        ((EditText) calif.findViewById(R.id.et_comentario)).setText(comment);
        calif.findViewById(R.id.btn_calif_enviar).performClick();
    }

    /** Opens Act_calif from the main menu's button, as the user does. */
    private static ActivityController<Act_calif> openFromMenu() {
        Act_princ princ = Robolectric.buildActivity(Act_princ.class).setup().get();
        princ.findViewById(R.id.btn_calificar).performClick();
        // The intent Act_princ actually started is reused, so any extras it adds reach Act_calif.
        return Robolectric.buildActivity(Act_calif.class, shadowOf(princ).getNextStartedActivity()).setup();
    }

    @Test
    public void tripsListedRatedAndReviewPromptFollows() throws Exception {
        DispatchServer server = TestHost.startServer();
        TestHost.saveSession("calif1");
        TestHost.connect();
        SharedPreferences prefs = TestHost.app().getSharedPreferences("CliSrv", Context.MODE_PRIVATE);

        // No finished trip yet: the server says there is nothing to rate; no review prompt.
        ActivityController<Act_calif> first = openFromMenu();
        await(() -> dialogMessage().equals("No tenés viajes para calificar."));
        // 0 means no review prompt time was ever stored.
        assertEquals(0L, prefs.getLong("_fecha_pedido_calif", 0L));
        // Destroyed so its dialog and timers do not interfere with the next instance.
        first.pause().stop().destroy();

        // Two trips ordered and finished.
        CliSrv.OrigenCalle = "101";
        // Street code "101" with number "250" appears as "Desde San Martin 250" in the first row
        // below.
        CliSrv.OrigenAltura = "250";
        for (String comment : new String[]{"", "Timbre"}) {
            CliSrv.sendOrderRequest("", comment);
            await(() -> CliSrv.resCar == 1);
        }
        for (DispatchServer.Order o : server.orders()) {
            // Both are finished so that the list has trips to offer.
            server.finishOrder(o.id);
        }
        DispatchServer.Order trip = server.orders().get(0), other = server.orders().get(1);

        CliSrv.ultEnvioCalif -= 2000; // the list may be asked again 2 s after the last time
        Act_calif calif = openFromMenu().get();
        await(() -> ((ListView) calif.findViewById(R.id.lv_calif)).getChildCount() == 2);
        assertEquals("Tocá un viaje para ver su información.", ((TextView) calif.findViewById(R.id.txt_calif_estado)).getText().toString());
        assertEquals("Desde San Martin 250", ((TextView) row(calif, 0).findViewById(R.id.txt_calif_mensaje)).getText().toString());
        assertEquals("Sin calificar", ((TextView) row(calif, 0).findViewById(R.id.txt_calif_puntaje)).getText().toString());
        // Integer division puts both times into the same 2 s slot; for example, 10000 and 11999 ms
        // both give 5.
        assertEquals(trip.time / 2000, CliSrv.Ratings.get(0).fecha / 2000); // the DOS packed date, to 2 s

        // Tapping a trip shows the server's text about it.
        row(calif, 0).performClick();
        await(() -> dialogMessage().startsWith("Viaje " + trip.id + " del "));
        closeDialog();

        // A rating is sent and the server keeps it; the screen thanks and marks the trip.
        rate(calif, 0, 4, "Muy amable");
        await(() -> dialogMessage().equals("Tu calificación fue registrada."));
        // The server stores a rating as trip id, stars, and the Base64 of the comment's UTF-8
        // bytes, joined by commas.
        assertEquals(trip.id + ",4," + ActivityStateHelper.encodeBytes("Muy amable".getBytes(StandardCharsets.UTF_8)),
                server.ratings().get(0));
        assertEquals("Calificado: 4", ((TextView) row(calif, 0).findViewById(R.id.txt_calif_puntaje)).getText().toString());
        closeDialog();

        // A trip the server cannot rate any more: the failure is shown.
        other.status = "Cancelado";
        rate(calif, 1, 2, "");
        await(() -> dialogMessage().startsWith("No se pudo registrar tu calificación."));
        // Still one: the refused rating was not recorded.
        assertEquals(1, server.ratings().size());

        // A trip finished later is listed when the screen is opened again (the cancelled one is not).
        CliSrv.sendOrderRequest("", "Tercero");
        await(() -> server.orders().size() == 3);
        int third = server.orders().get(2).id;
        server.finishOrder(third);
        CliSrv.ultEnvioCalif -= 2000;
        Act_calif again = openFromMenu().get();
        // Two rows, the second being the newly finished third trip.
        await(() -> ((ListView) again.findViewById(R.id.lv_calif)).getChildCount() == 2 && CliSrv.Ratings.get(1).idVR == third);

        // After a rating the main menu asks for a review once, and not again within a day.
        assertNotEquals(0L, prefs.getLong("_fecha_calif", 0L));
        Robolectric.buildActivity(Act_princ.class).setup();
        // Opening the main menu after a rating stores the time of the review prompt.
        long asked = prefs.getLong("_fecha_pedido_calif", 0L);
        assertTrue(asked > 0L);
        // Moved 23 h back, which is under a day: reopening the menu leaves the stored time
        // unchanged, so no new prompt.
        prefs.edit().putLong("_fecha_pedido_calif", asked - 23 * 3600000L).commit();
        Robolectric.buildActivity(Act_princ.class).setup();
        assertEquals(asked - 23 * 3600000L, prefs.getLong("_fecha_pedido_calif", 0L));
        // Moved 25 h back, 90000000 ms against a day of 86400000 ms: the prompt is due and the
        // time is renewed.
        prefs.edit().putLong("_fecha_pedido_calif", asked - 25 * 3600000L).commit();
        Robolectric.buildActivity(Act_princ.class).setup();
        assertTrue(prefs.getLong("_fecha_pedido_calif", 0L) >= asked);
    }
}
