/*
 * One long Robolectric scenario in which CliSrv, connected to a DispatchServer with a saved
 * session, keeps its link up. The foreground notification follows open orders, an unanswered
 * request is resent, a dropped connection reconnects and logs in again, and idle time suspends the
 * link until a later request resumes it. The steps build on one another and on CliSrv's static
 * state. The test moves that state directly, subtracting from its time fields, instead of waiting
 * out real minutes. The server's received() log is what the checks count.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** CliSrv keeps its connection to the stand-in: resends, reconnects, suspends, and the foreground notice. */
@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {

    @After
    public void tearDown() {
        TestHost.stop();
    }

    private static List<String> lines(DispatchServer server, String regex) {
        // Returns every decoded line the server received whose whole text matches the regex;
        // String.matches requires the full line to match.
        return server.received().stream().filter(l -> l.matches(regex)).collect(Collectors.toList());
    }

    private static Notification pendingNotice() {
        NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // 1000 is the id the foreground notification is posted under, as the later
        // getLastForegroundNotificationId check confirms.
        return shadowOf(nm).getNotification(1000);
    }

    @Test
    public void connectionIsKeptUp() throws Exception {
        DispatchServer server = TestHost.startServer();
        TestHost.saveSession("up1");
        CliSrv service = TestHost.connect();

        // An order pending: the foreground notice; no order left: it goes.
        CliSrv.OrigenCalle = "101";
        // Street code 101 with number 250 is an address the server can read, so the order is
        // accepted and left pending.
        CliSrv.OrigenAltura = "250";
        CliSrv.sendOrderRequest("", "");
        assertTrue(TestHost.waitFor(() -> pendingNotice() != null, 5000));
        assertEquals("Tenés pedidos vigentes", pendingNotice().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1000, shadowOf(service).getLastForegroundNotificationId());
        // Only one order exists. Once it is finished, the next refresh lists no open order.
        server.finishOrder(server.orders().get(0).id);
        CliSrv.ultRefresco -= 10000; // a refresh may go 10 s after the last one
        CliSrv.sendRefreshRequest();
        assertTrue(TestHost.waitFor(() -> pendingNotice() == null, 5000));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A request the server does not answer is sent again after 10 s, with its number.
        server.silent = true;
        CliSrv.requestRatingInfo(7);
        // 12.5 s covers the first send plus one resend 10 s later. The two lines must be
        // identical, message number included.
        assertTrue(TestHost.waitFor(() -> lines(server, "QC,\\d+,I,7").size() == 2, 12500));
        List<String> sent = lines(server, "QC,\\d+,I,7");
        assertEquals(sent.get(0), sent.get(1));
        server.silent = false;

        // A dropped connection is opened again and the session logs in again.
        int logins = lines(server, "QL,.*").size();
        server.dropConnections();
        assertTrue(TestHost.waitFor(() -> lines(server, "QL,.*").size() == logins + 1
                && CliSrv.loginOk && CliSrv.ContactoServidor, 8000));

        // 30 min without use: suspended; 30 s later the connection goes and stays down.
        CliSrv.TiempoPing -= 1801000;
        assertTrue(TestHost.waitFor(() -> CliSrv.suspendido, 3000));
        // 31 s moves past the 30 s that follow the suspension.
        CliSrv.UltimaEspera -= 31000;
        assertTrue(TestHost.waitFor(() -> !CliSrv.ContactoServidor, 3000));
        int suspendedLogins = lines(server, "QL,.*").size();
        // For 2.5 s, no reconnect may happen while the link is suspended.
        assertFalse(TestHost.waitFor(() -> CliSrv.ContactoServidor, 2500));
        // The next request resumes: connect, log in, send it.
        CliSrv.requestRatingInfo(8);
        assertTrue(TestHost.waitFor(() -> CliSrv.Informacion.equals("No encontramos el viaje 8."), 8000));
        // The resume must take exactly one new login.
        assertEquals(suspendedLogins + 1, lines(server, "QL,.*").size());
        assertFalse(CliSrv.suspendido);

        // The server orders a suspension: acknowledged; the next request resumes at once.
        server.sendTo("up1", "QZ,900,A");
        assertTrue(TestHost.waitFor(() -> server.received().contains("RZ,900,A,OK") && CliSrv.suspendido, 3000));
        CliSrv.requestRatingInfo(9);
        assertTrue(TestHost.waitFor(() -> CliSrv.Informacion.equals("No encontramos el viaje 9."), 8000));
        // Two logins since suspendedLogins were counted: one for each resume.
        assertEquals(suspendedLogins + 2, lines(server, "QL,.*").size());
    }
}
