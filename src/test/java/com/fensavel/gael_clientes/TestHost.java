/*
 * Static helpers shared by the Robolectric tests. They start a DispatchServer on loopback port
 * 1902, seed a saved session, turn the app's startService calls into real CliSrv starts, and pump
 * the main looper while CliSrv's own threads talk to the server. The static server and service
 * fields live for one test. stop() must run after each test (the tests call it in @After) to close
 * them and reset CliSrv's statics. waitFor is the loop every wait uses: it runs pending service
 * starts, advances the looper 50 ms and sleeps 50 ms, until the condition holds or the time runs
 * out.
 */
package com.fensavel.gael_clientes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import dispatch.DispatchServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for tests and the start command: the stand-in server on loopback, the service
 * the app asks for, the activities it starts, and the main looper idled while the app's own threads
 * talk to the server.
 */
final class TestHost {
    /**
     * Prefix of the service's intent actions; stop() appends STOP to it.
     */
    static final String ACTION = "com.fensavel.gael_clientes.taxipuerto.";
    static DispatchServer server;
    static ServiceController<CliSrv> service;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in on 127.0.0.1:1902 and points the app at it. */
    static DispatchServer startServer() throws Exception {
        System.setProperty("clisrv.host", "127.0.0.1");
        server = new DispatchServer(1902);
        // Short delays, so an order gets a car after 0.5 s and the car arrives 1.5 s later, well
        // within the tests' waits.
        server.assignDelayMs = 500;
        server.arriveDelayMs = 1500;
        server.start();
        return server;
    }

    /** A session saved by an earlier verification, known to the server. */
    static void saveSession(String id) {
        server.addSession(id);
        // Both the key and the value are written through ActivityStateHelper.encode, matching how
        // the saved id is decoded when it is read back. commit() writes synchronously, so the
        // launcher finds the session at once.
        app().getSharedPreferences("CliSrv", Context.MODE_PRIVATE).edit()
                .putString(ActivityStateHelper.encode("ID"), ActivityStateHelper.encode(id)).commit();
    }

    /** Runs each service start the app asked for, as Android would. */
    static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Only the first start creates the service. Later intents reach the same instance
            // through startCommand, as a running service would receive them.
            if (service == null) {
                service = Robolectric.buildService(CliSrv.class, intent).create().startCommand(0, 1);
            } else {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Starts the service as Act_inicio does and waits for the login to the server. */
    static CliSrv connect() {
        CliSrv.requestStart(app());
        runStartedServices();
        // With a saved session, the wait lasts until the login has also succeeded; with no
        // session, contact with the server is enough. The boolean result is not checked here.
        waitFor(() -> CliSrv.ContactoServidor && (CliSrv.getSessionId().isEmpty() || CliSrv.loginOk), 10000);
        return service.get();
    }

    /**
     * Runs started services and idles the main looper, its clock following the time that passes
     * (so the screens' delayed posts run as on a device), until the condition holds.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            runStartedServices();
            // idleFor moves the looper's clock 50 ms so that delayed posts become due. The real
            // sleep below gives the app's threads and the server time to act.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Opens the next activity the app started, as Android would. */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // The intent is consumed even when it does not match, so a failed check also drops it from
        // the queue.
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Stops the service and the server; the statics a next test reads start over. */
    static void stop() {
        if (service != null) {
            // Sends the STOP action with a new startId (2) before destroying the controller.
            service.withIntent(new Intent(app(), CliSrv.class).setAction(ACTION + "STOP")).startCommand(0, 2);
            service.destroy();
            service = null;
        }
        if (server != null) server.stop();
        server = null;
        // CliSrv keeps these values in statics that outlive the test, so they are reset here by
        // hand.
        CliSrv.setSessionId("");
        CliSrv.loginOk = false;
        CliSrv.ContactoServidor = false;
        CliSrv.colaMensajes[0] = null;
        CliSrv.initQueue();
    }
}
