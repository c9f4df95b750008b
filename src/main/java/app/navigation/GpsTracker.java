/*
 * Tracks the device position from Android location updates, GNSS or legacy GPS status events and
 * raw NMEA sentences, and keeps the results in static fields shared by every instance. The
 * constructor runs initialize, which registers the status and NMEA listeners and then asks for
 * network and GPS updates through requestLocation. onLocationChanged and the RMC branch of
 * parseNmea both write lastLocation, latitude, longitude, hasFix, speed and bearing. The status
 * callbacks move gpsStatus between the STATUS_ codes, and stop removes what was registered and
 * clears locationManager.
 */
package app.navigation;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;

import androidx.core.content.ContextCompat;

public class GpsTracker implements LocationListener, android.location.GpsStatus.Listener {
    // Values stored in gpsStatus
    private static final int STATUS_ACTIVE = 0;
    private static final int STATUS_NETWORK_ACTIVE = 1;
    private static final int STATUS_3D = 3;
    private static final int STATUS_GNSS_ACTIVE = 4;
    private static final int STATUS_PERMISSION_DENIED = 253;
    private static final int STATUS_DISABLED = 254;
    private static final int STATUS_UNKNOWN = 255;

    /**
     * Read by both registerListeners and stop, so its value at each call decides whether NMEA
     * listeners are added and whether their removal is attempted.
     */
    public static boolean nmeaEnabled = true;
    static boolean gpsEnabled = false;
    private static boolean hasFix = false; // true indica que el gps
                                           // informa que hay coordenadas
                                           // validas
    private static long fixTime = 0;
    public static Location lastLocation = null;

    /**
     * Both start at -1, and initialize sets them back to -1 after requesting updates, so readers
     * see -1 until a location callback or an RMC sentence stores a position.
     */
    static double latitude = -1;
    static double longitude = -1;
    /**
     * Starts as STATUS_UNKNOWN until initialize or a callback sets a status.
     */
    private static int gpsStatus = STATUS_UNKNOWN;
    /**
     * Set from each delivered location's accuracy, including fixes that are then rejected, or to
     * -1 when the location reports none.
     */
    private static float accuracy = -1;
    /**
     * Held in knots: onLocationChanged converts from m/s, and the RMC branch stores the raw knots
     * field.
     */
    private static double speed = -1;
    private static double bearing = 0;
    /**
     * Elapsed realtime in milliseconds of the latest GPS evidence, written by markFix, GPS and RMC
     * locations and first-fix events; isGpsStale measures against it, so wall-clock changes do not
     * affect it.
     */
    private static long lastElapsed = 0;
    private static boolean useNetwork = false;
    static boolean gnssActive = false;
    static long lastNetworkTime = 0;
    /**
     * Volatile because location and NMEA callbacks write these timestamps. lastGpsTime starts at
     * -1, so the first RMC sentence always passes the minIntervalSeconds check.
     */
    static volatile long lastGpsTime = -1;
    static volatile long lastNmeaTime = -1;
    /**
     * satelliteTotal sums the satellites-in-view fields of GSV messages, and satelliteCount counts
     * satellite blocks carrying a signal-to-noise value. Both are cleared by resetSentenceFlags
     * and by each first $GPGSV message.
     */
    static int satelliteTotal = 0;
    static int satelliteCount = 0;
    static long timestamp = 0;
    public Context context = null;
    boolean gpsAvailable = false;
    boolean networkAvailable = false;
    /**
     * Static, so a new instance replaces the manager used by earlier ones; stop sets it to null.
     */
    protected static LocationManager locationManager;
    OnNmeaMessageListener nmeaListener;
    GnssStatus.Callback gnssCallback;
    android.location.GpsStatus.NmeaListener legacyNmeaListener;
    /**
     * Reflection handles for the pre-N NMEA listener API, looked up once and then reused.
     */
    Method addNmeaMethod = null;
    Method removeNmeaMethod = null;
    boolean nmeaReceived = false;
    boolean gsaSeen = false; // obtener de sentencia $GxGSA
    boolean rmcSeen = false;
    boolean gsvSeen = false; // obtener de sentencia $GxGSV
    boolean glonassSeen = false;
    boolean galileoSeen = false;
    boolean beidouSeen = false;
    /**
     * While false, parseNmea returns before the constellation flags and the GSV counts, leaving
     * the satellite counters at zero.
     */
    boolean constellationsEnabled = false;
    boolean rmcEnabled = true;
    int minIntervalSeconds = 3;
    boolean legacyListenerAdded = false;
    boolean gnssStarted = false;
    public boolean lowAccuracy = false;

    public int suspendLevel = 0; // location updates are ignored while greater than zero

    public GpsTracker(Context c, boolean network) {
        initialize(c, network);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Refreshes the static gpsEnabled from the provider when a manager exists. STATUS_GNSS_ACTIVE
     * forces true even if the provider reports off; otherwise a disabled provider also sets
     * gpsStatus to STATUS_DISABLED.
     */
    private boolean isGpsEnabled() {
        boolean enabled = false;
        if (locationManager != null) {
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            gpsEnabled = enabled;
        }
        if (gpsStatus == STATUS_GNSS_ACTIVE) {
            return true;
        }
        if (!enabled) {
            gpsStatus = STATUS_DISABLED;
        }
        return enabled;
    }

    /**
     * With suspendLevel 2, the result compares the wall clock with lastNetworkTime. Otherwise, for
     * example, a last fix at elapsed 100000 and a current time of 121000 give 21000 > 20000, so
     * GPS is stale and network fixes are accepted again.
     */
    private boolean isGpsStale() {
        if(suspendLevel==2)return now()>lastNetworkTime;
        return SystemClock.elapsedRealtime() - lastElapsed > 20000; // no GPS fix during the last 20 seconds
    }

    /**
     * Network is considered only when the constructor's network flag was true.
     */
    private boolean isNetworkEnabled() {
        if (useNetwork && locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    static void markFix() {
        // ultimo fix en milisegundos
        lastElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * Magnitude in whole seconds, truncated: -2500 and 2500 both give 2.
     */
    static long toSeconds(long milliseconds) {
        return (milliseconds >= 0 ? milliseconds : -milliseconds) / 1000;
    }

    public void clearFix() {
        hasFix = false;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * A missing fine permission still proceeds when coarse is granted. The method registers this
     * listener on each available provider at 1000 ms and 0 m, then seeds the position from
     * last-known locations, where a non-null GPS one replaces the network one. Any exception is
     * printed, and the earlier lastLocation, possibly null, is returned.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public Location requestLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                gpsStatus = STATUS_PERMISSION_DENIED;
                return null;
            }
        }
        try {
            gpsAvailable = isGpsEnabled();
            networkAvailable = isNetworkEnabled();

            // With both providers off, nothing is registered and null is returned. With only
            // network on, the status becomes STATUS_NETWORK_ACTIVE before the network request.
            if ((!gpsAvailable) && (networkAvailable == false)) {
                gpsStatus = STATUS_DISABLED;
                return null;
            } else if ((gpsAvailable == false) && (networkAvailable == true)) {
                gpsStatus = STATUS_NETWORK_ACTIVE;
            }

            // First get location from Network Provider
            if (networkAvailable) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        1000, 
                        0, 
                        this);
                Log.d("Red activada", "Ubicacion por red");

                if (locationManager != null) {
                    lastLocation = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (lastLocation != null) {
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();
                    }
                }

            }

            if (gpsAvailable) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 
                        1000, 
                        0, 
                        this);
                Log.d("GPS activado", "Ubicacion por GPS");

                if (locationManager != null) {
                    Location gpsLocation = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (gpsLocation != null) lastLocation = gpsLocation;

                    if (lastLocation != null) {
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastLocation;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean hasFix() {
        return hasFix;
    }

    /**
     * Clears the per-session NMEA flags and satellite counters; initialize and stop both call it.
     */
    void resetSentenceFlags() {
        nmeaReceived = false;
        gsaSeen = false;
        rmcSeen = false;
        gsvSeen = false;
        glonassSeen = false;
        galileoSeen = false;
        beidouSeen = false;
        satelliteTotal = 0;
        satelliteCount = 0;

    }

    /**
     * Every call, even with null, sets nmeaReceived and stamps lastNmeaTime. A sentence shorter
     * than three characters makes charAt throw, and the outer catch logs it.
     */
    public void parseNmea(String nmea) {
        nmeaReceived = true;
        lastNmeaTime = now();
        if (nmea == null)
            return;
        try {
            nmea = nmea.replace("\r\n", "");
            // remove checksum if exists
            if (nmea.charAt(nmea.length() - 3) == '*')
                nmea = nmea.substring(0, nmea.length() - 3);
            // String.split drops trailing empty fields, so short sentences can make later index
            // reads throw into the catch blocks; the GSV loop checks the length for that reason.
            String[] nmeaLine = nmea.split(",");
            if (nmeaLine.length < 2)
                return;
            // RMC sentence
            if (nmea.startsWith("$GPRMC") || nmea.startsWith("$GNRMC")) {
                try {
                    rmcSeen = true;
                    if (nmeaLine[2].equals("A"))
                        markFix();
                    // Position is taken from RMC only when at least minIntervalSeconds have passed
                    // since lastGpsTime. onLocationChanged resets lastGpsTime.
                    if (rmcEnabled && toSeconds(now() - lastGpsTime) >= minIntervalSeconds) {
                        Double lat = -1.0, lon = -1.0;
                        // RMC latitude is ddmm.mmmm and longitude dddmm.mmmm: "4807.038" gives 48
                        // + 7.038/60 = 48.1173 and "01131.000" gives 11 + 31/60 = 11.5167. Empty
                        // or short fields keep -1.0.
                        if (nmeaLine[3].length() > 2) {
                            lat = Double.parseDouble(nmeaLine[3].substring(0, 2))
                                    + (Double.parseDouble(nmeaLine[3].substring(2))) / 60; // degrees

                            if (nmeaLine[4].equalsIgnoreCase("S"))
                                lat = -lat;
                        }
                        if (nmeaLine[5].length() > 2) {
                            lon = Double.parseDouble(nmeaLine[5].substring(0, 3))
                                    + (Double.parseDouble(nmeaLine[5].substring(3))) / 60; // degrees

                            if (nmeaLine[6].equalsIgnoreCase("W"))
                                lon = -lon;
                        }
                        Double speed = 0.0;
                        if (nmeaLine[7].length() != 0)
                            speed = Double.parseDouble(nmeaLine[7]);
                        Double bearing = 0.0;
                        if (nmeaLine[8].length() != 0)
                            bearing = Double.parseDouble(nmeaLine[8]);
                        // Only a status other than "V" builds a location, which is then handed to
                        // onLocationChanged. Unless suspended, that call stamps lastGpsTime and
                        // recomputes speed from the m/s value set here: 10 knots becomes 5.14444
                        // m/s and returns as about 10.0 knots.
                        if (!nmeaLine[2].equals("V")) {
                            gpsStatus = STATUS_3D; // satélite conectado
                            lastElapsed = SystemClock.elapsedRealtime();
                            Location location = new Location(LocationManager.GPS_PROVIDER);
                            location.setLatitude(lat);
                            location.setLongitude(lon);

                            // RMC gives knots: knots to m/s (1852.0 / 3600.0)
                            location.setSpeed((float) (speed * 0.514444));
                            location.setBearing((float) (bearing * 1.0));
                            // The fixed 3 m accuracy is below the 100 m limit in
                            // onLocationChanged, so the accuracy check there does not reject these
                            // locations.
                            location.setAccuracy(3);
                            accuracy = 3;
                            lastLocation = location;
                            // variables for tracker
                            latitude = lat;
                            longitude = lon;
                            hasFix = true;
                            fixTime = now();

                            // The speed field holds the raw value, already in the knots unit
                            // that onLocationChanged also stores.
                            this.speed = speed;

                            this.bearing = bearing;
                            onLocationChanged(location);
                        }
                    }

                } catch (NumberFormatException e) {
                    Log.e("GPS", "No se pudo procesar sentencia $GxRMC: " + e.toString());
                }
            } // end RMC
              // GSA
            if (nmea.startsWith("$GPGSA")) {
                gsaSeen = true;
                if (nmeaLine[2].length() > 0) {
                    try {
                        if (Integer.parseInt(nmeaLine[2]) > 1)
                            markFix();
                    } catch (Exception e) {
                        Log.e("GPS", "No se pudo procesar sentencia $GxGSA: " + e.toString());

                    }
                }

            } // end GSA
            if (!constellationsEnabled)
                return;
            if (nmea.startsWith("$GL"))
                glonassSeen = true;
            if (nmea.startsWith("$GA"))
                galileoSeen = true;
            if (nmea.startsWith("$BD"))
                beidouSeen = true;
            // GSV
            if (nmea.substring(3).startsWith("GSV")) {
                gsvSeen = true;
                if (nmeaLine[3] != null && nmeaLine[2] != null) {
                    try {
                        // The first $GPGSV message restarts the counts, and the first message of
                        // each talker adds its satellites-in-view field. $GPGSV 1 with 11 followed
                        // by $GLGSV 1 with 8 gives satelliteTotal 19.
                        if (Integer.parseInt(nmeaLine[2]) == 1 && nmea.startsWith("$GPGSV")) {
                            satelliteCount = 0;
                            satelliteTotal = 0;
                        }
                        // Cantidad de satelites del total
                        if (Integer.parseInt(nmeaLine[2]) == 1) {
                            satelliteTotal += Integer.parseInt(nmeaLine[3]);
                        }
                        // cantidad de datos de satelites en esta
                        // sentencia
                        for (int i = 4; i < 20; i += 4) {
                            if (nmeaLine.length > i + 3) {
                                if (nmeaLine[i + 3].length() > 0)
                                    satelliteCount++;
                            }
                        }

                    } catch (Exception e) {
                        Log.e("GPS", "No se pudo procesar sentencia $GxGSV: " + e.toString()
                                + " NMEA:" + nmea);

                    }
                }

            } // end GSV
        } catch (Exception o) {
            Log.e("GPS", "No se pudo procesar NMEA: " + o.toString());
        }
    }

    /**
     * Legacy status events are ignored without either location permission. A first fix sets
     * STATUS_3D and refreshes lastElapsed, satellite status only promotes STATUS_UNKNOWN, and
     * started or stopped logs and sets STATUS_ACTIVE.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        String status;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX: {
                gnssActive = true;
                gpsStatus = STATUS_3D;
                lastElapsed = SystemClock.elapsedRealtime();
                return;
            }
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                if (gpsStatus == STATUS_UNKNOWN) {
                    gpsStatus = STATUS_ACTIVE;
                    gnssActive = false;
                }
                // Sólo se actualiza el estatus del radar y la cantidad de satélites en las sentencias NMEA
                return;
            }

            case GpsStatus.GPS_EVENT_STARTED: {
                status = "Started!";
                break;
            }
            case GpsStatus.GPS_EVENT_STOPPED: {
                status = "Stopped";
                break;
            }
            default:
                return;
        }
        Log.i("GPS", status);
        gnssActive = false;
        gpsStatus = STATUS_ACTIVE;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;
        // This returns before lastGpsTime is stamped, so while suspended the RMC branch of
        // parseNmea keeps writing position fields even though its call here returns at once.
        if(suspendLevel>0) return;
        // Stamped for every delivered location, network ones included, before any filtering.
        // parseNmea skips RMC positions within minIntervalSeconds of this time, so RMC takes over
        // only when these updates pause.
        lastGpsTime = now();
        // While a GPS fix is recent, network fixes are dropped; they are accepted only once
        // isGpsStale reports true.
        if (networkAvailable && location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            if (!isGpsStale())
                return;
        }
        // Fixes worse than 100 m return without touching the position. lowAccuracy is raised only
        // when gpsStatus is numerically above STATUS_NETWORK_ACTIVE, for example STATUS_3D. A
        // location without accuracy is accepted.
        if (location.hasAccuracy()) {
            accuracy = location.getAccuracy();
            if (location.getAccuracy() > 100) { // solo se aceptan precisiones menores a 100 metros
                if (gpsStatus > STATUS_NETWORK_ACTIVE)
                    lowAccuracy = true;
                return;
            }

        } else {
            accuracy = -1;
        }
        // Reaching here clears lowAccuracy. Network fixes set STATUS_NETWORK_ACTIVE, while GPS
        // fixes set STATUS_3D and a new lastElapsed.
        lowAccuracy = false;
        if (networkAvailable && location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            gpsStatus = STATUS_NETWORK_ACTIVE;
        }
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            lastElapsed = SystemClock.elapsedRealtime();
            gpsStatus = STATUS_3D;
        }
        // Track this location.
        lastLocation = location;
        // variables for tracker
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        hasFix = true;
        fixTime = now();
        // For example, 5 m/s gives about 9.72 knots.
        speed = location.getSpeed() * 1.943844492;// a knots
        bearing = location.getBearing();
    }

    /**
     * Disabling any provider, network included, sets STATUS_DISABLED.
     */
    @Override
    public void onProviderDisabled(String provider) {
        gpsStatus = STATUS_DISABLED;
        gnssActive = false;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Listeners are registered before requestLocation because registerListeners obtains the
     * locationManager that requestLocation uses. The position fields are then cleared, which
     * discards the last-known values requestLocation read, so only later callbacks fill them.
     * Without permission, nothing is registered.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void initialize(Context context, boolean network) {
        this.context = context;
        suspendLevel=0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                gpsStatus = STATUS_PERMISSION_DENIED;
                return;
            }
        }
        useNetwork = network;
        resetSentenceFlags();
        gpsStatus = STATUS_UNKNOWN;
        registerListeners();
        requestLocation();
        latitude = -1;
        longitude = -1;
        lastLocation = null;

    }

    /**
     * Obtains the shared LocationManager, then adds a status listener and, when nmeaEnabled is
     * set, an NMEA listener. Both listeners feed the static state.
     */
    void registerListeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                gpsStatus = STATUS_PERMISSION_DENIED;
                return;
            }
        }
        // Get a reference to the LocationManager object.
        locationManager = (LocationManager) this.context
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return;
        /*
         * From API 24 on a GNSS status callback is registered, otherwise the legacy GPS status listener
         */ 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssStarted = false;
            try {
                legacyListenerAdded = false;
                // A SecurityException here turns GNSS off through STATUS_DISABLED, and the NMEA
                // step below still runs.
                locationManager.registerGnssStatusCallback(gnssCallback = new GnssStatus.Callback() {
                    @Override
                    public void onStarted() {
                        super.onStarted();
                        Log.i("GPS", "GNSS: Started!");
                        gnssStarted = true;
                        gnssActive = false;
                        gpsStatus = STATUS_ACTIVE;
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                        Log.i("GPS", "GNSS. Stopped");
                        gnssActive = false;
                        gpsStatus = STATUS_ACTIVE;
                    }

                    @Override
                    public void onFirstFix(int ttffMillis) {
                        super.onFirstFix(ttffMillis);
                        gnssActive = true;
                        gpsStatus = STATUS_3D;
                        lastElapsed = SystemClock.elapsedRealtime();

                    }

                    /**
                     * listener for satellite state changes
                     */
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus gnssStatus) {
                        super.onSatelliteStatusChanged(gnssStatus);
                        // Only STATUS_UNKNOWN is promoted; any state set by a fix or a location
                        // callback is kept.
                        if (gpsStatus == STATUS_UNKNOWN) {
                            gpsStatus = STATUS_ACTIVE;
                            gnssActive = false;
                        }
                    }
                });
            } catch (SecurityException x) {
                Log.e("GPS", "Excepcion de seguridad, deshabilitando GNSS");
                gpsStatus = STATUS_DISABLED;
                gnssActive = false;
                gnssStarted = false;
                legacyListenerAdded = false;
            }
        } else {
            locationManager.addGpsStatusListener(this);
            // Tells stop that the legacy listener must be removed.
            legacyListenerAdded = true;
        }
        /*
         * NMEA sentences are parsed only when enabled
         */
        if (nmeaEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                nmeaListener = new OnNmeaMessageListener() {
                    @Override
                    public void onNmeaMessage(String s, long l) {
                        // Every NMEA message goes straight to parseNmea on the thread the manager
                        // delivers it on.
                        parseNmea(s);
                    }
                };
                try {
                    locationManager.addNmeaListener(nmeaListener);
                } catch (SecurityException x) {
                    Log.e("GPS", "Excepcion de seguridad preparando NMEA, deshabilitando GNSS");
                    gpsStatus = STATUS_DISABLED;
                    gnssActive = false;
                    gnssStarted = false;
                }
            } else {
                legacyNmeaListener = new android.location.GpsStatus.NmeaListener() {
                    /**
                     * Receives a GPS NMEA sentence.
                     *
                     * @param timestamp the timestamp of the NMEA sentence
                     * @param nmea the NMEA sentence
                     */
                    @Override
                    public void onNmeaReceived(long timestamp, String nmea) {
                        parseNmea(nmea);
                    }
                };
                // Any failure in the reflective lookup or call is swallowed, so NMEA parsing stays
                // off on these releases.
                try {
                    if (addNmeaMethod == null) {
                        Class<LocationManager> c;
                        c = LocationManager.class;
                        addNmeaMethod = c.getMethod("addNmeaListener",
                                android.location.GpsStatus.NmeaListener.class);
                    }
                    addNmeaMethod.invoke(locationManager, legacyNmeaListener);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * With permissions revoked, stop returns without removing anything. Otherwise it removes
     * updates, the legacy listener only if added, the GNSS callback if created, and the NMEA
     * listener through the same API path used to add it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                gpsStatus = STATUS_PERMISSION_DENIED;
                return;
            }
        }

        resetSentenceFlags();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            if (legacyListenerAdded)
                locationManager.removeGpsStatusListener(this);
            if (gnssCallback != null)
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            if (nmeaEnabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locationManager.removeNmeaListener(nmeaListener);
                } else
                    try {
                        if (removeNmeaMethod == null) {
                            Class c;
                            c = LocationManager.class;
                            removeNmeaMethod = c
                                    .getMethod("removeNmeaListener",
                                            android.location.GpsStatus.NmeaListener.class);
                        }
                        removeNmeaMethod.invoke(locationManager, legacyNmeaListener);
                    } catch (Exception o) {
                    }

            }
            // Afterwards the provider checks see no manager until registerListeners runs again.
            locationManager = null;
        }
    }

}
