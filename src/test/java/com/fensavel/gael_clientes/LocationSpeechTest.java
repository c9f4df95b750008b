/*
 * Checks that GpsTracker reads positions from NMEA sentences and from the GPS and network
 * providers, that DmsConverter packs degrees into integer units and back, and that spoken text is
 * normalised before it reaches the speech engine. Robolectric's shadow location manager feeds
 * sentences and fixes into the tracker. Each simulated event is delivered by running the main
 * looper. The tracker's satellite counts and status are static fields, which the test reads by
 * reflection. The speech test starts CliSrv's voice, fires the engine's init callback by hand, and
 * then reads the last text the engine was given.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import app.navigation.DmsConverter;
import app.navigation.GpsTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

/** GpsTracker (providers and NMEA), DmsConverter, and the spoken text CliSrv hands to Speaker. */
@RunWith(RobolectricTestRunner.class)
public class LocationSpeechTest {

    @After
    public void tearDown() {
        // Runs after every test, including a failed one, so that whatever TestHost started does
        // not carry into the next test.
        TestHost.stop();
    }

    /** Lets the clock run (the device has been up for a while) and delivers what is due. */
    private static void idle(long millis) {
        // idleFor moves the Robolectric clock forward and runs the main-looper tasks that fall due
        // in that span, so idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void nmea(ShadowLocationManager lm, String sentence) {
        // NMEA sentences end in CR LF, so one is appended; idle(0) then runs the listener callback
        // that the shadow posted to the main looper.
        lm.simulateNmeaMessage(sentence + "\r\n", System.currentTimeMillis());
        idle(0);
    }

    private static void locate(ShadowLocationManager lm, String provider, double lat, double lng, float accuracy) {
        // Moving the clock one second first gives each position a later time than the one before
        // it.
        idle(1000);
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp comes from the shadow clock, so any age check that is based
        // on uptime sees the fix as fresh.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lm.simulateLocation(l);
        idle(0);
    }

    private static int staticInt(String name) {
        // The counts and the status have no getter that the test uses, so they are read by name
        // through reflection.
        return ReflectionHelpers.getStaticField(GpsTracker.class, name);
    }

    @Test
    public void trackerReadsNmeaAndProviders() {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A minute of uptime passes before the tracker starts, so times measured from boot are
        // already well above zero when the tracker compares them.
        idle(60000);
        GpsTracker tracker = new GpsTracker(TestHost.app(), true);
        idle(0);
        assertFalse(tracker.hasFix());

        // RMC with a valid fix gives the position; another within 3 s is not taken.
        nmea(lm, "$GPRMC,123519,A,4807.038,N,01131.000,W,022.4,084.4,230394,003.1,W*6A");
        // 4807.038,N is 48° plus 7.038/60 minutes, which is 48.1173; 01131.000,W is -(11 + 31/60),
        // which is -11.5167.
        assertTrue(tracker.hasFix());
        assertEquals(48.1173, tracker.getLatitude(), 1e-4);
        assertEquals(-11.5167, tracker.getLongitude(), 1e-4);
        // 22.4 knots × 1852 m / 3600 s is about 11.52 m/s.
        assertEquals(22.4 * 1852 / 3600, GpsTracker.lastLocation.getSpeed(), 0.01); // knots, in m/s
        nmea(lm, "$GPRMC,123520,A,3436.222,S,05822.896,W,000.0,000.0,230394,003.1,W*6A");
        // This sentence is stamped one second after the first, inside the 3 s window, so the
        // latitude stays at the first position.
        assertEquals(48.1173, tracker.getLatitude(), 1e-4);

        // GSV counts satellites in view and those heard, across talkers (when constellations are on).
        ReflectionHelpers.setField(tracker, "constellationsEnabled", true);
        nmea(lm, "$GPGSV,2,1,07,03,03,111,40,04,15,270,35,06,01,010,28,13,06,292,31*74");
        nmea(lm, "$GPGSV,2,2,07,17,41,085,44,20,22,230,,24,52,317,39*4B");
        nmea(lm, "$GLGSV,1,1,02,65,30,045,33,66,12,120,21*60");
        // The GP sentences give 7 in view and the GL sentence gives 2, for 9 in all. The heard
        // satellites are those with a signal value: six GP satellites (satellite 20 has none) plus
        // two GL, which makes 8.
        assertEquals(9, staticInt("satelliteTotal"));
        assertEquals(8, staticInt("satelliteCount"));
        nmea(lm, "$GPGSV,1,1,01,03,03,111,40*7A");
        // A fresh one-message GP cycle leaves both counts at 1, so the GL satellites from before
        // are not carried over.
        assertEquals(1, staticInt("satelliteTotal"));
        assertEquals(1, staticInt("satelliteCount"));

        // While the receiver has a fix, network positions are dropped; GPS ones are taken.
        locate(lm, LocationManager.NETWORK_PROVIDER, -34.70, -58.40, 40);
        // The RMC fix is still recent, so this network position is ignored.
        assertEquals(48.1173, tracker.getLatitude(), 1e-4);
        locate(lm, LocationManager.GPS_PROVIDER, -34.6037, -58.3816, 5);
        assertEquals(-34.6037, tracker.getLatitude(), 1e-6);
        assertEquals(-58.3816, tracker.getLongitude(), 1e-6);
        // 20 s without a fix: the network position is taken.
        idle(21000);
        locate(lm, LocationManager.NETWORK_PROVIDER, -34.70, -58.40, 40);
        assertEquals(-34.70, tracker.getLatitude(), 1e-6);
        // A GSA 3D fix makes the receiver's fix recent again.
        nmea(lm, "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
        locate(lm, LocationManager.NETWORK_PROVIDER, -34.80, -58.50, 40);
        assertEquals(-34.70, tracker.getLatitude(), 1e-6);
        // Worse than 100 m is not taken.
        locate(lm, LocationManager.GPS_PROVIDER, -34.90, -58.60, 150);
        assertEquals(-34.70, tracker.getLatitude(), 1e-6);
        tracker.stop();
        // A stopped tracker no longer hears the receiver's status.
        int status = staticInt("gpsStatus");
        lm.simulateGnssStatusStarted();
        idle(0);
        // The status is read before the event, so any change would show that the stopped tracker
        // still listens.
        assertEquals(status, staticInt("gpsStatus"));
    }

    @Test
    public void degreesPackedAndBack() {
        DmsConverter c = new DmsConverter();
        c.setDegrees(-34.6037f, 12.5f);
        // -34.6037 × 60000 is about -2076222; the tolerance of 1 absorbs float rounding. 12.5 ×
        // 60000 is 750000.
        assertEquals(-2076222L, c.getStartMillis(), 1);
        assertEquals(750000L, c.getEndMillis());
        assertEquals(-34.6037f, c.getStartDegrees(), 1e-4);
        assertEquals(12.5f, c.getEndDegrees(), 1e-4);
        c.setMillis(-3503000L, 2076222L);
        // -3503000 / 60000 is about -58.3833, and 2076222 / 60000 is about 34.6037.
        assertEquals(-58.3833f, c.getStartDegrees(), 1e-4);
        assertEquals(34.6037f, c.getEndDegrees(), 1e-4);
        // Between -1° and 0° the sign has no degrees to ride on.
        c.setDegrees(-0.1807f, 0.1807f);
        // -0.1807 × 60000 is about -10842.
        assertEquals(-10842L, c.getStartMillis(), 1);
        assertEquals(-0.1807f, c.getStartDegrees(), 1e-4);
        c.setMillis(-10842L, 10842L);
        assertEquals(-0.1807f, c.getStartDegrees(), 1e-4);
        assertEquals(0.1807f, c.getEndDegrees(), 1e-4);
    }

    @Test
    public void spokenTextIsNormalised() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "US")); // a regional Spanish voice
        CliSrv.requestStartTts(TestHost.app());
        // The start request does not finish at once, so the test waits up to 5 s for the service's
        // tts field to be set.
        assertTrue(TestHost.waitFor(() -> TestHost.service.get().tts != null, 5000));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(engine);
        // The init callback is fired by hand with SUCCESS. After that the language is set, and the
        // regional Spanish locale registered above is the one chosen.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("es", "US"), shadowOf(engine).getCurrentLanguage());

        CliSrv.requestSpeak(TestHost.app(), "Av. Gral. Paz esq. Sta. Fe: $ 1.250,50 a las 10:30 hs del 5/3");
        // The expected text has the abbreviations expanded and lowercased. The amount becomes
        // pesos and centavos, the time becomes horas and minutos, and 5/3 becomes 5 de marzo. Each
        // number is preceded by a comma, and two trailing spaces are kept.
        TestHost.runStartedServices();
        assertEquals("avenida general paz esquina santa fe: , 1250 pesos con , 50 centavos a las , 10 horas , 30 minutos del , 5 de marzo  ",
                shadowOf(engine).getLastSpokenText());
    }
}
