/*
 * Tests the orders list (Act_pedidos) and the order map (Act_pedidos2) with orders placed through
 * CliSrv and answered by DispatchServer. The list test opens the map and the chat from a row, then
 * cancels orders three ways: confirmed, refused because the trip finished, and never answered,
 * where the queued request is pushed to expiry by reflection. The map test checks the pick-up and
 * car markers, centring on the car, the driver photo, an order with no car yet, and how the list
 * of orders behaves while polls run after a refresh and after a restart. The static fields of
 * CliSrv are reset so that each test starts with no orders and no recent refresh.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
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
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchServer;

/** My orders (Act_pedidos) and the order map (Act_pedidos2) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PedidosTest {
    /**
     * The server started for the current test; the tests change its delays and its silence.
     */
    DispatchServer server;

    @Before
    public void setUp() throws Exception {
        // The static order list and the time of the last refresh are cleared so that orders from
        // earlier tests do not show.
        CliSrv.Pedidos = new ArrayList<>(); // as a new run starts: no orders, no refresh yet
        CliSrv.ultRefresco = 0;
        server = TestHost.startServer();
        // A 60 s arrival delay keeps arrival notices from firing during a test.
        server.arriveDelayMs = 60000;
        TestHost.saveSession("s1");
        TestHost.connect();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /** Places an order through CliSrv with the origin fields RD,V,OK leaves (San Martin, number). */
    private static void placeOrder(int number) {
        CliSrv.OrigenCalle = "101";
        CliSrv.OrigenAltura = String.valueOf(number);
        CliSrv.sendOrderRequest("", "");
        // Waits until CliSrv.resCar is 1 before the next order is placed, so that the orders reach
        // the server one after another.
        assertTrue(TestHost.waitFor(() -> CliSrv.resCar == 1, 10000));
    }


    private static View row(ListView list, int position) {
        // getChildAt returns only rows that have been laid out, so a missing row fails with its
        // position.
        View row = list.getChildAt(position);
        assertNotNull("row " + position, row);
        return row;
    }

    private static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Gives an empty string when the latest dialog has already closed, so the callers can wait
        // for a new one.
        return dialog.isShowing() ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : "";
    }

    private static void answerYes() {
        // Idling first lets the confirmation dialog appear before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The activity the app started next, checked to be of that class. */
    private static Intent started(Class<?> type) {
        // Each call takes the next started Intent and checks the activity class it targets.
        Intent intent = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void listOpensMapAndChatAndCancels() throws Exception {
        placeOrder(1200);
        placeOrder(1300);
        placeOrder(1400);
        List<DispatchServer.Order> placed = server.orders();
        Act_pedidos screen = Robolectric.buildActivity(Act_pedidos.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_pedidos);
        // More than one child row must exist, because the test clicks row 1.
        assertTrue(TestHost.waitFor(() -> list.getCount() == 3 && list.getChildCount() > 1, 10000));
        // Rows keep the order in which the orders were placed.
        assertEquals(String.valueOf(placed.get(0).id), screen.orders.get(0).IdPedido);

        // Clicking a row makes that order the current one and opens the map.
        row(list, 1).performClick();
        assertEquals(String.valueOf(placed.get(1).id), CliSrv.idPedidoActual);
        started(Act_pedidos2.class);
        row(list, 1).findViewById(R.id.btn_pedido_chat).performClick();
        // The chat screen receives the order id in the "vr" extra.
        assertEquals(String.valueOf(placed.get(1).id), started(Act_chat.class).getStringExtra("vr"));

        // Cancelled on the server, result shown, and the list refreshed on "act.pedidos.cambiado".
        row(list, 0).findViewById(R.id.btn_pedido_cancelar).performClick();
        // Confirms the cancel in the dialog.
        answerYes();
        assertTrue(TestHost.waitFor(() -> list.getCount() == 2, 10000));
        // The server's answer is shown in a dialog as title and message.
        assertEquals("Pedido cancelado: Tu pedido fue cancelado.", dialogText());
        assertEquals(2, server.orders().size());

        // A finished trip cannot be cancelled: the server's text is shown.
        server.finishOrder(placed.get(1).id);
        // placed.get(0) has left the list, so row 0 is now placed.get(1).
        row(list, 0).findViewById(R.id.btn_pedido_cancelar).performClick();
        answerYes();
        assertTrue(TestHost.waitFor(() -> list.getCount() == 1, 10000));
        assertEquals("No se pudo cancelar su pedido: El viaje ya finalizó.", dialogText());

        // A cancel the server never answers expires (its tries cut to the last one) and is notified.
        server.silent = true;
        row(list, 0).findViewById(R.id.btn_pedido_cancelar).performClick();
        answerYes();
        // lastTry is retried until the QP,C request is the head of the queue and has been sent
        // once; it then makes that try the last one and already expired.
        assertTrue(TestHost.waitFor(() -> lastTry("QP,C,"), 10000));
        NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestHost.waitFor(() -> notified(nm, "No se pudo cancelar su pedido"), 5000));
        // The dialog asks the user to get in touch, because the request got no answer.
        assertTrue(TestHost.waitFor(() -> dialogText().startsWith("No se pudo cancelar su pedido: Por favor, comuníquese"), 5000));
    }

    @Test
    public void orderMapShowsPickUpCarDriverAndPhoto() {
        // A 60 s delay keeps the first order unassigned, and 300 ms lets the second one be
        // assigned quickly.
        server.assignDelayMs = 60000;
        placeOrder(1200);
        server.assignDelayMs = 300;
        placeOrder(1300);
        DispatchServer.Order pending = server.orders().get(0), assigned = server.orders().get(1);
        assertTrue(TestHost.waitFor(() -> assigned.status.equals("Asignado"), 5000));
        Act_pedidos screen = Robolectric.buildActivity(Act_pedidos.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_pedidos);
        // Exactly two rows must be laid out before either row is clicked.
        assertTrue(TestHost.waitFor(() -> list.getCount() == 2 && list.getChildCount() == 2, 10000));

        // The assigned order: car, model and driver as the order list gave them, pick-up and car markers.
        row(list, 1).performClick();
        ActivityController<Act_pedidos2> controller = openMap();
        Act_pedidos2 map = controller.get();
        // The car line reads "movil (model)".
        assertEquals(assigned.movil + " (" + assigned.model + ")", text(map, R.id.txt_Datos_movil));
        assertEquals(assigned.driver, text(map, R.id.txt_Datos_chofer));
        MapView mapView = map.findViewById(R.id.map);
        // The car marker only appears once the car's position has arrived.
        assertTrue(TestHost.waitFor(() -> marker(mapView, "idmarkerMovil") != null, 10000));
        assertNear(assigned.lat, assigned.lng, marker(mapView, "idmarkerPasajero").getPosition());
        GeoPoint first = marker(mapView, "idmarkerMovil").getPosition().clone();
        // assertNear converts the server's units into degrees before it compares.
        assertNear(assigned.vehLat, assigned.vehLng, first);

        // Centre-on-car off: the next position moves the car but not the map the user moved.
        CheckBox centre = map.findViewById(R.id.ck_CentrarMovil);
        centre.performClick();
        GeoPoint pickUp = marker(mapView, "idmarkerPasajero").getPosition();
        mapView.getController().setCenter(pickUp);
        // Waits for a position different from the first one, up to 12 s.
        assertTrue(TestHost.waitFor(() -> !marker(mapView, "idmarkerMovil").getPosition().equals(first), 12000));
        assertNear(assigned.vehLat, assigned.vehLng, marker(mapView, "idmarkerMovil").getPosition());
        // The map stays within 10 m of the pick-up that the user centred, so the car's move did
        // not pull it.
        assertTrue(pickUp.distanceToAsDouble(mapView.getMapCenter()) < 10);
        centre.performClick();
        // Turning centring back on recentres the map on the car at once.
        assertTrue(marker(mapView, "idmarkerMovil").getPosition().distanceToAsDouble(mapView.getMapCenter()) < 10);

        // The driver's photo from QP,F, expanded on tap.
        ImageView photo = map.findViewById(R.id.ivFotoChofer);
        // The photo becomes visible once the QP,F answer arrives.
        assertTrue(TestHost.waitFor(() -> photo.getVisibility() == View.VISIBLE, 10000));
        photo.performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.llExpandImage).getVisibility());
        ImageView expanded = map.findViewById(R.id.expanded_image);
        // The expanded image shows the photo at its full 96 px width.
        assertEquals(96, ((BitmapDrawable) expanded.getDrawable()).getBitmap().getWidth());
        // The first map is destroyed before a second one opens.
        controller.pause().stop().destroy();

        // An order without a car yet.
        row(list, 0).performClick();
        Act_pedidos2 map2 = openMap().get();
        assertEquals("En proceso de asignación", text(map2, R.id.txt_Datos_movil));
        // Without a car, the driver line is empty.
        assertEquals("", text(map2, R.id.txt_Datos_chofer));

        // The open map's order leaves the list: its polls keep one entry for it, not a new one each time.
        server.finishOrder(pending.id);
        CliSrv.pedidosActualizados = false;
        // Both flags are reset so the button sends a real refresh, and the wait can tell when it
        // has finished.
        CliSrv.ultRefresco = 0; // as if the 10 s between refreshes had passed
        screen.findViewById(R.id.btn_actualizar).performClick();
        assertTrue(TestHost.waitFor(() -> CliSrv.pedidosActualizados, 10000));
        // Ten steps of 200 ms give the open map 2 s of looper time to poll.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The list keeps two entries: the assigned order and the open map's order, entered once
        // and not once per poll.
        assertEquals(2, CliSrv.Pedidos.size());

        // As after a restart: no query yet and the order not in the list; its saved pick-up is drawn.
        CliSrv.Pedidos = new ArrayList<>();
        // Clearing the time of the last car query makes the map query again, as it would right
        // after a start.
        CliSrv.ultConsultaMovil = 0;
        // The map is built with no Intent, so it draws the pick-up of the order it saved.
        MapView restored = Robolectric.buildActivity(Act_pedidos2.class).setup().get().findViewById(R.id.map);
        assertTrue(TestHost.waitFor(() -> marker(restored, "idmarkerPasajero") != null, 10000));
    }

    private static ActivityController<Act_pedidos2> openMap() {
        ActivityController<Act_pedidos2> controller = Robolectric.buildActivity(Act_pedidos2.class,
                started(Act_pedidos2.class)).setup();
        // Idling lets the map's first posted work run before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Marker marker(MapView mapView, String id) {
        for (Overlay o : mapView.getOverlays()) {
            // Returns the first Marker overlay with that id, or null if there is none.
            if (o instanceof Marker && id.equals(((Marker) o).getId())) return (Marker) o;
        }
        return null;
    }

    /** A point in the server's units (degrees * 60000) against a map point. */
    private static void assertNear(long lat, long lng, GeoPoint p) {
        // The server sends degrees × 60000, so 2076222 becomes about 34.6037; the tolerance of
        // 1e-4 degrees is about 11 m.
        assertEquals(lat / 60000.0, p.getLatitude(), 1e-4);
        assertEquals(lng / 60000.0, p.getLongitude(), 1e-4);
    }

    /**
     * True if any posted notification has this exact title.
     */
    static boolean notified(NotificationManager nm, String title) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return true;
        }
        return false;
    }

    /**
     * Once the queue's head is the given request, leaves it one try that is already 10 s old, so
     * the writer's next timeout check expires it.
     */
    private static boolean lastTry(String raw) {
        // The head of the queue is read and changed while the CliSrv.class lock is held, so the
        // change is not mixed with other code that locks that class.
        synchronized (CliSrv.class) {
            Object head = CliSrv.colaMensajes[0];
            try {
                Field rawField = head.getClass().getDeclaredField("raw");
                Field cnt = head.getClass().getDeclaredField("cnt");
                Field sentAt = head.getClass().getDeclaredField("sentAt");
                rawField.setAccessible(true);
                cnt.setAccessible(true);
                sentAt.setAccessible(true);
                // Does nothing until the head is this request, has tries left, and has been sent
                // at least once (sentAt is not 0).
                if (!((String) rawField.get(head)).startsWith(raw) || cnt.getInt(head) <= 0
                        || sentAt.getLong(head) == 0) return false;
                cnt.setInt(head, 1);
                // One try left, stamped 10 s in the past, so the next timeout check treats it as
                // timed out.
                sentAt.setLong(head, System.currentTimeMillis() - 10000);
                return true;
            } catch (ReflectiveOperationException e) {
                // A missing field means the queue entries no longer have these names, so the test
                // fails instead of waiting.
                throw new AssertionError(e);
            }
        }
    }
}
