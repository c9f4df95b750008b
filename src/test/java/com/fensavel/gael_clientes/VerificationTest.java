/*
 * Robolectric tests of phone verification. Act_verif1 sends the number, and the server records a
 * code. Act_verif2 then sends the code; on success the session id is saved and Act_princ opens
 * with a thank-you dialog. The static helpers drive the screens by setting EditText text and
 * clicking buttons, and TestHost.next opens each started activity from its intent. Messages are
 * found as DialogFragments tagged msg_id_<n>, and message() waits until one shows. Each test
 * connects with no saved session, so contact with the server is enough before verifying.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fensavel.gael_clientes.taxipuerto.R;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Phone number, then the code the server sent; the session is saved and the menu thanks. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /** Types the number in Act_verif1, sends it, and opens the code screen it starts. */
    static Act_verif2 sendNumber(String phone) {
        Act_verif1 verif1 = Robolectric.buildActivity(Act_verif1.class).setup().get();
        ((EditText) verif1.findViewById(R.id.txt_numero)).setText(phone);
        verif1.findViewById(R.id.btn_enviar_numero).performClick();
        // Throws unless the click started Act_verif2.
        return TestHost.next(Act_verif2.class);
    }

    static void sendCode(Act_verif2 verif2, String code) {
        ((EditText) verif2.findViewById(R.id.txt_codigo)).setText(code);
        verif2.findViewById(R.id.btn_verificar).performClick();
    }

    /** The text of the message dialog with that id, once it shows. */
    static String message(FragmentActivity activity, int id) {
        // The fragment can exist before its dialog is created or shown, so all three conditions
        // are checked. The 15 s covers the server round trip.
        assertTrue("message " + id + " shows", TestHost.waitFor(() -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        }, 15000));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("msg_id_" + id)).getDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void codeFromServerActivatesTheApp() throws Exception {
        DispatchServer server = TestHost.startServer();
        TestHost.connect();
        Act_verif2 verif2 = sendNumber("2235550100");
        // The code is read from the server's own record, which is filled once the request arrives.
        assertTrue(TestHost.waitFor(() -> server.codeFor("2235550100") != null, 15000));

        // A wrong code must give message 1, leave the session empty and start no screen.
        sendCode(verif2, "1");
        assertTrue(message(verif2, 1).startsWith("El código ingresado no es correcto"));
        assertEquals("", CliSrv.getSessionId());
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());

        sendCode(verif2, server.codeFor("2235550100"));
        assertTrue(TestHost.waitFor(() -> shadowOf(TestHost.app()).peekNextStartedActivity() != null, 15000));
        Act_princ princ = TestHost.next(Act_princ.class);
        String saved = TestHost.app().getSharedPreferences("CliSrv", Context.MODE_PRIVATE)
                .getString(ActivityStateHelper.encode("ID"), "");
        // The stored value is encoded, so it is decoded before being compared with the live
        // session id.
        assertEquals(CliSrv.getSessionId(), ActivityStateHelper.decode(saved));
        assertTrue(TestHost.waitFor(() -> CliSrv.loginOk, 15000));
        // Read directly rather than through message(), because its title is what gets checked, not
        // its text.
        AlertDialog thanks = (AlertDialog) ((DialogFragment) princ.getSupportFragmentManager().findFragmentByTag("msg_id_0")).getDialog();
        assertTrue(thanks.isShowing());
        assertEquals("Muchas gracias", shadowOf(thanks).getTitle());
    }

    @Test
    public void refusalShowsOnceAlsoWhenItCameFirst() throws Exception {
        DispatchServer server = TestHost.startServer();
        TestHost.connect();
        Act_verif1 verif1 = Robolectric.buildActivity(Act_verif1.class).setup().get();
        ((EditText) verif1.findViewById(R.id.txt_numero)).setText("223-555-0100");
        verif1.findViewById(R.id.btn_enviar_numero).performClick();
        // The refusal arrives before the code screen resumes.
        assertTrue(TestHost.waitFor(() -> CliSrv.sClientVerID.length() > 0, 15000));
        Act_verif2 verif2 = TestHost.next(Act_verif2.class);
        assertEquals("El número 223-555-0100 no es válido.", message(verif2, 4));
        ((DialogFragment) verif2.getSupportFragmentManager().findFragmentByTag("msg_id_4")).dismiss();
        // A wait that always runs its full 1.5 s, giving any second showing of the message time to
        // appear.
        TestHost.waitFor(() -> false, 1500);
        // After dismiss the fragment is removed; finding it again would mean the refusal showed
        // twice.
        assertNull("shown once", verif2.getSupportFragmentManager().findFragmentByTag("msg_id_4"));

        // A resend is refused again, and that refusal shows.
        verif2.findViewById(R.id.btn_reenviar).performClick();
        // Waits for the resent QR request, whose last field is 1.
        assertTrue(TestHost.waitFor(() -> server.received().stream().anyMatch(l -> l.startsWith("QR,") && l.endsWith(",1")), 15000));
        // Message id 4 must show again for the second refusal, even though it was shown and
        // dismissed before.
        assertEquals("El número 223-555-0100 no es válido.", message(verif2, 4));
    }
}
