/*
 * Robolectric tests of Act_inicio, the launcher. Each test builds it, lets TestHost run the
 * services it starts and idle the main looper, then checks which screen or intent comes out.
 * launch() is the shared path: it waits up to 15 s for the next started activity and returns its
 * class name. Tests that need a server call TestHost.startServer first. tearDown calls
 * TestHost.stop so that the service, the server and CliSrv's statics do not carry over into the
 * next test.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fensavel.gael_clientes.taxipuerto.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The launcher starts the service, connects, and opens the screen the session calls for. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        TestHost.stop();
    }


    /** Launches Act_inicio and returns the name of the screen it opens. */
    static String launch() {
        Robolectric.buildActivity(Act_inicio.class).setup();
        // peek does not consume the intent, so the getNext call below still finds it. The 15 s
        // covers the service connecting and logging in on its own thread.
        assertTrue("Act_inicio opens a screen", TestHost.waitFor(() -> shadowOf(TestHost.app()).peekNextStartedActivity() != null, 15000));
        return shadowOf(TestHost.app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void savedSessionOpensMainMenu() throws Exception {
        TestHost.startServer();
        TestHost.saveSession("sesion1");
        // With a session the server knows, the launcher must open Act_princ, and the login must
        // already have succeeded.
        assertEquals(Act_princ.class.getName(), launch());
        assertTrue(CliSrv.loginOk);
    }

    @Test
    public void withoutSessionOpensVerificationByTimeOfLastCodeRequest() throws Exception {
        TestHost.startServer();
        assertEquals(Act_verif1.class.getName(), launch());
        // Act_verif1 is built directly, because launch() already consumed the intent the launcher
        // started.
        Act_verif1 verif1 = Robolectric.buildActivity(Act_verif1.class).setup().get();
        ((EditText) verif1.findViewById(R.id.txt_numero)).setText("2235550100");
        verif1.findViewById(R.id.btn_enviar_numero).performClick();
        // Consumes the Act_verif2 intent started by this click, so the next launch() sees only
        // what the second Act_inicio starts.
        shadowOf(TestHost.app()).getNextStartedActivity();
        // Started again within 300 s of that code request: straight to the code screen.
        assertEquals(Act_verif2.class.getName(), launch());
    }

    @Test
    public void updateFromServerOpensTheLink() throws Exception {
        TestHost.startServer().updateUrl = "https://www.movilapp.example/descarga";
        TestHost.saveSession("sesion1");
        Robolectric.buildActivity(Act_inicio.class).setup();
        // The login is answered with UPDATE, so the first started activity is a VIEW intent for
        // that address rather than one of the app's screens.
        assertTrue(TestHost.waitFor(() -> shadowOf(TestHost.app()).peekNextStartedActivity() != null, 15000));
        Intent view = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.movilapp.example/descarga"), view.getData());
    }

    @Test
    public void noServerShowsConnectionProblem() {
        // No server is started here, so every connection attempt to loopback fails.
        System.setProperty("clisrv.host", "127.0.0.1");
        Robolectric.buildActivity(Act_inicio.class).setup();
        TestHost.runStartedServices();
        // Moves the looper clock 20 s in one step, so the launcher's delayed posts due within that
        // time run and the connection-failure dialog can show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("La aplicación aún no ha podido conectarse"));
        // No screen may open while the app cannot connect.
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
    }
}
