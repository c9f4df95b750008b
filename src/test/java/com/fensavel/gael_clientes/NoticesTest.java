/*
 * Checks that the order notices from the server, assignment (QN,N) and arrival (QN,D), each post a
 * notification, are spoken when the voice is on, and are acknowledged. The test places an order
 * through CliSrv and then polls the notification manager, the speech shadow and the lines the
 * server received.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import dispatch.DispatchServer;

/** The server's notices about an order (QN,N / QN,D) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * Returns the text of the first notification that has that title, or null if there is none.
     */
    private static String notice(NotificationManager nm, String title) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return null;
    }

    private static String spoken(ShadowTextToSpeech voice) {
        return String.valueOf(voice.getLastSpokenText());
    }

    @Test
    public void assignedAndArrivingAreNotifiedSpokenAndAcknowledged() throws Exception {
        DispatchServer server = TestHost.startServer();
        // Arrival comes 3 s after assignment, so the two notices show up one after the other.
        server.arriveDelayMs = 3000;
        TestHost.saveSession("s1");
        CliSrv service = TestHost.connect();
        // Voice on, as the settings turn it on; the speech engine reports it is ready.
        CliSrv.requestStartTts(TestHost.app());
        assertTrue(TestHost.waitFor(() -> service.tts != null, 5000));
        // The engine is given SUCCESS by hand so that the service starts speaking.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        CliSrv.OrigenCalle = "101"; // an order placed with the fields RD,V,OK leaves
        CliSrv.OrigenAltura = "1200";
        CliSrv.sendOrderRequest("", "");
        NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestHost.waitFor(() -> notice(nm, "Móvil asignado") != null, 10000));
        DispatchServer.Order order = server.orders().get(0);
        // The street field "101" shows up in the notice as San Martin.
        assertEquals("El móvil " + order.movil + " fue asignado a San Martin 1200", notice(nm, "Móvil asignado"));
        // The spoken form is lowercased and accented, unlike the text of the notification.
        assertTrue(TestHost.waitFor(() -> spoken(voice).contains("fue asignado a san martín"), 5000));

        assertTrue(TestHost.waitFor(() -> notice(nm, "El móvil ya está llegando") != null, 10000));
        assertEquals("El móvil " + order.movil + " está llegando a San Martin 1200", notice(nm, "El móvil ya está llegando"));
        assertTrue(TestHost.waitFor(() -> spoken(voice).startsWith("atención: el móvil"), 5000));
        // One acknowledgement per notice, N and D, with the order id between them.
        assertTrue(TestHost.waitFor(() -> server.received().stream().filter(l -> l.matches("RN,\\d+,[ND],OK")).count() == 2, 5000));
    }
}
