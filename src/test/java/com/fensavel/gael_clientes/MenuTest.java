/*
 * Drives the main menu (Act_princ), the information screen (Act_info) and the contact screen
 * (Act_contactese) with a saved and connected session. Each button is clicked and the Intent that
 * the app started is read from the shadow application. The review test runs Act_princ three times
 * against the CliSrv preferences to show when the review request time is written.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fensavel.gael_clientes.taxipuerto.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main menu and the information screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void setUp() throws Exception {
        // Every test needs a running server, a saved session and a live connection before any
        // activity opens.
        TestHost.startServer();
        TestHost.saveSession("sesion1");
        TestHost.connect();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /** Clicks the view and returns the activity Intent it started. */
    static Intent click(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work that the click handler posted, so the started Intent is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow hands out each started Intent once and returns null when none is left, so
        // every click is matched with its own Intent.
        return shadowOf(TestHost.app()).getNextStartedActivity();
    }

    /** The title and text of the message dialog with that id. */
    static String message(FragmentActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment is found by the tag "msg_id_" plus the message id.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("msg_id_" + id)).getDialog();
        assertTrue(dialog.isShowing());
        // The title and the body are joined with ": " so that one string comparison checks both.
        return shadowOf(dialog).getTitle() + ": " + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void mainMenuButtons() {
        Act_princ princ = Robolectric.buildActivity(Act_princ.class).setup().get();
        // Opening the main screen first requests the notification permission.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(princ).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Act_solicitar.class.getName(), click(princ, R.id.btn_solicitar).getComponent().getClassName());
        assertEquals(Act_pedidos.class.getName(), click(princ, R.id.btn_pedidos).getComponent().getClassName());
        assertEquals(Act_calif.class.getName(), click(princ, R.id.btn_calificar).getComponent().getClassName());
        assertEquals(Act_opciones.class.getName(), click(princ, R.id.btn_ajustes).getComponent().getClassName());

        // Sharing goes through a chooser, and the real send Intent travels inside EXTRA_INTENT.
        Intent chooser = click(princ, R.id.boton_compartir);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.movilapp.example/descarga"));

        Intent dial = click(princ, R.id.btn_llamar);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5550001234"), dial.getData());
    }

    @Test
    public void reviewAskedOnlyWhenARatedTripIsADayOld() {
        SharedPreferences prefs = TestHost.app().getSharedPreferences("CliSrv", Context.MODE_PRIVATE);
        Robolectric.buildActivity(Act_princ.class).setup();
        // With no rated-trip time saved, the time of the review request stays at its default of 0.
        assertEquals("no rated trip: not asked", 0L, prefs.getLong("_fecha_pedido_calif", 0L));

        long now = System.currentTimeMillis();
        // The rated trip is 25 h old, past the one-day mark.
        prefs.edit().putLong("_fecha_calif", now - 25 * 3600 * 1000L).commit();
        Robolectric.buildActivity(Act_princ.class).setup();
        long asked = prefs.getLong("_fecha_pedido_calif", 0L);
        // The saved request time is taken during setup, so it is at least the time read before.
        assertTrue("a day-old rated trip: asked, time saved", asked >= now);

        Robolectric.buildActivity(Act_princ.class).setup();
        // A request made moments ago blocks another one, so the saved time does not change.
        assertEquals("asked a moment ago: not asked again", asked, prefs.getLong("_fecha_pedido_calif", 0L));
    }

    @Test
    public void infoAboutAndContact() {
        Act_princ princ = Robolectric.buildActivity(Act_princ.class).setup().get();
        princ.findViewById(R.id.btn_info).performClick();
        Act_info info = TestHost.next(Act_info.class);
        info.findViewById(R.id.btn_acerca_de).performClick();
        assertEquals("Acerca de esta aplicación: " + CliSrv.aboutText, message(info, 0));

        Intent contact = click(info, R.id.btn_contactese);
        // The contact screen is built from the Intent that the info screen started, so whatever
        // that Intent carries reaches it.
        Act_contactese contactese = Robolectric.buildActivity(Act_contactese.class, contact).setup().get();
        Intent dial = click(contactese, R.id.btn_llamar_contacto);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5550001234"), dial.getData());
        Intent mail = click(contactese, R.id.btn_email_contacto);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:contacto@soluciones.example"), mail.getData());
    }
}
