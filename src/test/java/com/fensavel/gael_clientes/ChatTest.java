/*
 * Exercises Act_chat under Robolectric against a DispatchServer. setUp connects with session "s1",
 * places one order and refreshes until CliSrv.Pedidos holds it; that order's id becomes the chat's
 * "vr" extra. One test checks sending, the delivered mark, the server's reply, notifications and
 * the unread count. The other checks the location permission explanation, opening a driver's
 * location in a maps app, and sending the device's own location. Chat lines travel as a type
 * letter plus text, and locations as degrees times 60000.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fensavel.gael_clientes.taxipuerto.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import dispatch.DispatchServer;

/** The chat with the driver (Act_chat) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    DispatchServer server;
    String vr;
    NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        CliSrv.Pedidos = new ArrayList<>(); // as a new run starts: no orders, no refresh yet
        CliSrv.ultRefresco = 0;
        server = TestHost.startServer();
        TestHost.saveSession("s1");
        TestHost.connect();
        CliSrv.OrigenCalle = "101"; // an order placed with the fields RD,V,OK leaves
        CliSrv.OrigenAltura = "1200";
        CliSrv.sendOrderRequest("", "");
        assertTrue(TestHost.waitFor(() -> CliSrv.resCar == 1, 10000));
        // The id of the only order, as text, names the chat in every message.
        vr = String.valueOf(server.orders().get(0).id);
        CliSrv.sendRefreshRequest();
        // Waits until the refresh has listed the order, before any chat is opened.
        assertTrue(TestHost.waitFor(() -> CliSrv.Pedidos.size() == 1, 10000));
        nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /** Opens the chat as Act_pedidos does. */
    private ActivityController<Act_chat> openChat() {
        return Robolectric.buildActivity(Act_chat.class,
                new Intent(TestHost.app(), Act_chat.class).putExtra("vr", vr)).setup();
    }


    /** The text of the chat row on screen at that position, "" if none. */
    private static String row(ListView list, int position) {
        View row = list.getChildAt(position);
        // Returns "" while the row is not laid out yet, so waitFor keeps polling instead of
        // failing.
        return row == null ? "" : ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString();
    }

    /** A chat line from the driver, as the server pushes it. */
    private void driverSays(int id, String typeAndText) {
        // Example: driverSays(900, "TYa llego") sends QZ,900,MSGVR, the vr, the Base64 of "TYa
        // llego", and the Base64 of "D900," followed by the vr.
        server.sendTo("s1", "QZ," + id + ",MSGVR," + vr + "," + b64(typeAndText)
                + "," + b64("D" + id + "," + vr));
    }

    private static String b64(String text) {
        // Same output as ActivityStateHelper.encode on the same text.
        return ActivityStateHelper.encodeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    private boolean notified(String title) {
        // Matches on the title only, across every notification posted so far.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return true;
        }
        return false;
    }

    @Test
    public void sendsReceivesAndNotifies() {
        ActivityController<Act_chat> controller = openChat();
        ListView list = controller.get().findViewById(R.id.messages_view);
        EditText input = controller.get().findViewById(R.id.editText);
        input.setText("Hola");
        controller.get().findViewById(R.id.ibChatSend).performClick();
        // Delivered mark once acknowledged, and the driver's answer in the open chat.
        assertTrue(TestHost.waitFor(() -> row(list, 0).startsWith("Hola\n") && row(list, 0).endsWith(" ✓") && row(list, 1).startsWith("Recibido: Hola\n"), 10000));
        // Sent with the "T" prefix of a text line.
        assertEquals("THola", server.lastChat());
        assertFalse(notified("El conductor te ha escrito"));
        // Nothing is unread while the chat is open.
        assertEquals(0, CliSrv.getPendingVr(vr));

        // Chat closed: a notification and the unread count, cleared when the chat opens again.
        controller.pause().stop();
        driverSays(900, "TYa llego");
        assertTrue(TestHost.waitFor(() -> notified("El conductor te ha escrito") && CliSrv.getPendingVr(vr) == 1, 10000));
        ListView again = openChat().get().findViewById(R.id.messages_view);
        assertEquals(0, CliSrv.getPendingVr(vr));
        // Row 2, after "Hola" and the reply, holds the line that arrived while the chat was
        // closed.
        assertTrue(TestHost.waitFor(() -> row(again, 2).startsWith("Ya llego\n"), 5000));
    }

    @Test
    public void sendsMyLocationAndOpensTheDriversLocation() {
        LocationManager lm = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);
        // Location services and the GPS provider are switched on, so only the permission decides
        // what happens.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<Act_chat> controller = openChat();
        Act_chat chat = controller.get();
        ListView list = chat.findViewById(R.id.messages_view);

        // Location denied before: the explanation, once read, opens the app's settings.
        shadowOf(chat.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        chat.findViewById(R.id.ibLocation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Se necesitan permisos actualmente denegados", shadowOf(denied).getTitle().toString());
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(chat).getNextStartedActivity().getAction());
        // Granted only now, so the later location clicks get past the permission check.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // A location from the driver opens in a maps app.
        driverSays(901, "G|-2076000|-3503000");
        assertTrue(TestHost.waitFor(() -> row(list, 0).startsWith("Ubicación\n"), 10000));
        // Tapping the location row starts an ACTION_VIEW intent with a geo URI.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent maps = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:-34.6,-58.3833"));

        // Send my location: refused while the tracker has none, sent once it has one.
        chat.findViewById(R.id.ibLocation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chat.findViewById(R.id.btn_map_Confirmar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // No fix has come from the provider yet, so sending is refused with this dialog.
        assertEquals("¡No se pudo obtener la ubicación!", shadowOf(dialog).getTitle().toString());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-34.61);
        here.setLongitude(-58.39);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // Waits for the tracker to take the simulated fix before sending again.
        assertTrue(TestHost.waitFor(() -> Act_chat.locationReady, 5000));
        chat.findViewById(R.id.btn_map_Confirmar).performClick();
        assertTrue(TestHost.waitFor(() -> server.lastChat().startsWith("G|"), 10000));
        String[] sent = server.lastChat().split("\\|");
        // -34.61 * 60000 = -2076600; the tolerance of 2 allows for rounding when the value is
        // turned into a whole number.
        assertEquals(-34.61 * 60000, Long.parseLong(sent[1]), 2);
        assertEquals(-58.39 * 60000, Long.parseLong(sent[2]), 2);
    }
}
