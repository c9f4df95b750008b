/*
 * Changes settings in Act_opciones and follows each one to where it takes effect. The assignment
 * notice is turned off, a tone is picked for arrival, a default driver message is set, and the
 * voice is switched on and then off. Server notices are sent to the session, and the test reads
 * the posted notification titles, the MediaPlayer instances created, the text in Act_solicitar2,
 * and the state of the TTS engine. Each screen is saved with btn_guardar, and the screen is
 * reopened for the next change.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fensavel.gael_clientes.taxipuerto.R;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Act_opciones saves each setting where CliSrv and Act_solicitar2 read it, and it takes effect there. */
@RunWith(RobolectricTestRunner.class)
public class OpcionesTest {

    @After
    public void tearDown() {
        TestHost.stop();
    }

    private static Act_opciones open() {
        return Robolectric.buildActivity(Act_opciones.class).setup().get();
    }

    /**
     * The box is clicked only when its state differs, so asking for the state it already has
     * changes nothing.
     */
    private static void check(Activity a, int id, boolean checked) {
        CheckBox box = a.findViewById(id);
        if (box.isChecked() != checked) {
            box.performClick();
        }
    }

    /**
     * Collects the titles of every notification posted so far.
     */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    @Test
    public void settingsTakeEffectWhereTheyAreRead() throws Exception {
        DispatchServer server = TestHost.startServer();
        TestHost.saveSession("opc1");
        CliSrv service = TestHost.connect();
        SharedPreferences prefs = TestHost.app().getSharedPreferences("CliSrv", Context.MODE_PRIVATE);
        List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        // Every MediaPlayer the app creates is recorded, so the test can find the one that played
        // the chosen tone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        // Without a MediaInfo entry the shadow player does not accept this source. The entry gives
        // the tone a length of 500 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.app(), tone), new ShadowMediaPlayer.MediaInfo(500, 0));

        // No notice on assignment; arrival notice with a chosen tone; a default message.
        Act_opciones opciones = open();
        // The assignment notice is on by default.
        assertTrue(((CheckBox) opciones.findViewById(R.id.ck_aviso_asignado)).isChecked());
        check(opciones, R.id.ck_aviso_asignado, false);
        opciones.findViewById(R.id.btn_tono_domicilio).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(opciones).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The picker's result is handed back as if the user had chosen the tone.
        shadowOf(opciones).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        ((EditText) opciones.findViewById(R.id.et_mensaje_predet)).setText("Toque timbre");
        opciones.findViewById(R.id.btn_guardar).performClick();
        // Saving closes the screen.
        assertTrue(opciones.isFinishing());
        assertFalse(prefs.getBoolean("Aviso_Movil_Asignado", true));
        assertEquals(tone.toString(), prefs.getString("Tono_Domicilio", ""));

        // With the assignment notice off, only the arrival message (D) should post a notification.
        server.sendTo("opc1", "QN,501,N,San Martin 100,25");
        server.sendTo("opc1", "QN,502,D,San Martin 100,25");
        // Waiting for the acknowledgement of 502, the later message, gives time for both to be
        // handled.
        assertTrue(TestHost.waitFor(() -> server.received().contains("RN,502,D,OK"), 5000));
        assertEquals(List.of("El móvil ya está llegando"), titles());
        boolean toneHeard = false;
        for (MediaPlayer p : players) {
            // The tone counts as heard if any created player was given its data source.
            toneHeard |= DataSource.toDataSource(TestHost.app(), tone).equals(shadowOf(p).getDataSource());
        }
        assertTrue(toneHeard);

        EditText driverMessage = Robolectric.buildActivity(Act_solicitar2.class).setup().get().findViewById(R.id.et_Mensaje);
        // The saved default message is put in the driver message box with a trailing space.
        assertEquals("Toque timbre ", driverMessage.getText().toString());

        // Voice on: the notices are spoken.
        opciones = open();
        // Reopening the screen shows the saved setting still off.
        assertFalse(((CheckBox) opciones.findViewById(R.id.ck_aviso_asignado)).isChecked());
        check(opciones, R.id.ck_voz, true);
        opciones.findViewById(R.id.btn_guardar).performClick();
        assertTrue(TestHost.waitFor(() -> service.tts != null, 5000));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The new engine only becomes usable after this SUCCESS callback.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        server.sendTo("opc1", "QN,503,D,Mitre 200,31");
        assertTrue(TestHost.waitFor(() -> String.valueOf(shadowOf(engine).getLastSpokenText()).contains("llegando a mitre"), 5000));

        // Voice off again.
        opciones = open();
        assertTrue(((CheckBox) opciones.findViewById(R.id.ck_voz)).isChecked());
        check(opciones, R.id.ck_voz, false);
        opciones.findViewById(R.id.btn_guardar).performClick();
        // Turning the voice off clears the service's tts field, shuts the engine down, and saves
        // "FALSE" as the preference.
        assertTrue(TestHost.waitFor(() -> service.tts == null, 5000));
        assertTrue(shadowOf(engine).isShutdown());
        assertEquals("FALSE", service.getPref("Enable_TTS", ""));
    }
}
