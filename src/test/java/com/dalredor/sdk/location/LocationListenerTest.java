/*
 * Drives the engine's LocationListener with simulated locations, GNSS status and compass events
 * from the platform shadows, and checks what reaches its delegate. setUp starts the app, enables
 * both providers, adds an orientation sensor and builds the listener. Each test grants permission
 * or not, enables the listener, feeds it input and reads the delegate's lines with heard, which
 * also clears them. Every simulated input is followed by a short looper run, so that posted
 * callbacks arrive before the check.
 */
package com.dalredor.sdk.location;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;

import com.dalredor.coffee.CoffeeActivity;
import com.dalredor.sdk.location.LocationListener.LocationDelegate;
import com.dalredor.sdk.location.LocationListener.LocationSource;
import com.dalredor.sdk.location.LocationListener.PermissionStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import se.galdevik.link.Launch;

/**
 * The engine's LocationListener on the started app, made as the engine makes it (with the
 * running activity and its own LocationDelegate, here a Java one).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationListenerTest {

    /** The engine's side: records each call it hears as one line. */
    static final class Delegate implements LocationDelegate {
        private final List<String> heard = new ArrayList<>();

        @Override public void onPermissionChanged(PermissionStatus status) { heard.add("permission " + status); }
        @Override public void onLocationChanged(Location location, LocationSource source) {
            heard.add(source + " " + location.getLatitude());
        }
        @Override public void onGPSFixChanged(boolean isActive) { heard.add("fix " + isActive); }
        @Override public void onHeadingChanged(double heading) { heard.add("heading " + heading); }

        /** What was heard since the last call. */
        List<String> heard() {
            // Copies before clearing, so the clear does not empty the returned list.
            List<String> taken = new ArrayList<>(heard);
            heard.clear();
            return taken;
        }
    }

    private static final double LAT = 59.3;
    /** About 1.1 m of latitude. */
    private static final double M = 0.00001;

    private Context context;
    private ShadowLocationManager locations;
    private ShadowSensorManager sensors;
    private Sensor compass;
    private final Delegate delegate = new Delegate();
    private LocationListener listener;

    @Before
    public void startApp() {
        Launch.start();
        Launch.run(50);
        context = CoffeeActivity.getContext();
        locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        locations.setProviderEnabled(GPS_PROVIDER, true);
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // An orientation sensor whose first value the listener reports as the heading, as the 90
        // in the first test shows.
        compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(compass);
        listener = new LocationListener(context, delegate);
    }

    private void grant() {
        // Without this grant, checkPermission reports DENIED, as the last test shows.
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A fix from the provider, with the accuracy radius in metres. */
    private void fix(String provider, double latitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        // Longitude stays fixed, so the distance between fixes comes from latitude alone, about
        // 1.1 m per M.
        location.setLongitude(18.0);
        location.setAccuracy(accuracy);
        locations.simulateLocation(location);
        Launch.run(20);
    }

    private void satellites() {
        // An empty status, used only as a status event; the fix timeout test shows the fix being
        // checked at such events.
        locations.simulateGnssStatus(new GnssStatus.Builder().build());
        Launch.run(20);
    }

    /**
     * Enabling reports the permission and registers one listener per provider; a GPS location, a
     * first fix and a compass reading of 90 each reach the delegate. Disabling reports the
     * permission again along with the lost fix, drops every location and sensor listener, and
     * later input reaches no one.
     */
    @Test
    public void updatesReachTheEngineUntilDisabled() {
        grant();
        assertEquals(PermissionStatus.GRANTED, listener.checkPermission());
        listener.setEnabled(true);
        assertEquals(asList("permission GRANTED"), delegate.heard());
        assertEquals(1, locations.getLocationUpdateListeners(NETWORK_PROVIDER).size());
        assertEquals(1, locations.getLocationUpdateListeners(GPS_PROVIDER).size());

        fix(GPS_PROVIDER, LAT, 5);
        locations.simulateGnssStatusFirstFix(1000);
        Launch.run(20);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] {90f, 0f, 0f}).build());
        Launch.run(20);
        assertEquals(asList("GPS " + LAT, "fix true", "heading 90.0"), delegate.heard());

        listener.setEnabled(false);
        assertEquals(asList("permission GRANTED", "fix false"), delegate.heard());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertTrue(sensors.getListeners().isEmpty());
        fix(GPS_PROVIDER, LAT + 1, 5);
        locations.simulateGnssStatusFirstFix(1000);
        Launch.run(20);
        assertEquals(emptyList(), delegate.heard());
    }

    /**
     * With the default 10 m distance, a network location passes when it is far enough from the
     * last reported location or more accurate than it; once a GPS first fix has come in, network
     * locations are dropped.
     */
    @Test
    public void locationsPassOnDistanceOrAccuracyAndNetworkWaitsForGps() {
        grant();
        listener.setEnabled(true);
        delegate.heard();

        fix(NETWORK_PROVIDER, LAT, 20);
        fix(NETWORK_PROVIDER, LAT + 5 * M, 20);   // 5.6 m away: under the 10 m
        fix(NETWORK_PROVIDER, LAT + 6 * M, 10);   // no farther, but more accurate
        fix(NETWORK_PROVIDER, LAT + 16 * M, 10);  // 11 m from the last reported
        assertEquals(asList("NETWORK " + LAT, "NETWORK " + (LAT + 6 * M), "NETWORK " + (LAT + 16 * M)), delegate.heard());

        locations.simulateGnssStatusFirstFix(1000);
        // Dropped while the GPS fix is active, although it is 1 degree away.
        fix(NETWORK_PROVIDER, LAT + 1, 10);
        fix(GPS_PROVIDER, LAT + 2, 10);
        assertEquals(asList("fix true", "GPS " + (LAT + 2)), delegate.heard());

        // Changing the distance disables and re-enables the listener, as the repeated permission
        // line and the lost fix show.
        listener.setUpdateDistance(100);
        // re-enabling reports the last known location again
        assertEquals(asList("permission GRANTED", "fix false", "permission GRANTED", "GPS " + (LAT + 2)), delegate.heard());
        // About 55 m with no better accuracy stays under 100 m and is dropped; the next fix, about
        // 111 m away, passes.
        fix(GPS_PROVIDER, LAT + 2 + 50 * M, 10);
        fix(GPS_PROVIDER, LAT + 2 + 100 * M, 10);
        assertEquals(asList("GPS " + (LAT + 2 + 100 * M)), delegate.heard());
    }

    /**
     * The fix is checked only when a GNSS status arrives: it holds at the status just over 9 s
     * after the GPS location and is lost at the one just over 10 s after it.
     */
    @Test
    public void gpsFixIsLostTenSecondsAfterTheLastGpsLocation() {
        grant();
        listener.setEnabled(true);
        locations.simulateGnssStatusFirstFix(1000);
        Launch.run(20);
        satellites();   // no GPS location yet: the first fix holds
        fix(GPS_PROVIDER, LAT, 5);
        assertEquals(asList("permission GRANTED", "fix true", "GPS " + LAT), delegate.heard());

        Launch.run(9000);
        satellites();
        assertEquals(emptyList(), delegate.heard());
        Launch.run(1000);
        satellites();
        assertEquals(asList("fix false"), delegate.heard());

        fix(NETWORK_PROVIDER, LAT + 1, 5);   // passes again once the fix is lost
        fix(GPS_PROVIDER, LAT, 5);
        // The fix returns at the status event that follows a fresh GPS location.
        satellites();
        assertEquals(asList("NETWORK " + (LAT + 1), "GPS " + LAT, "fix true"), delegate.heard());
    }

    /**
     * With only a network last-known location, enabling reports that one; once a GPS one also
     * exists, enabling reports the GPS one instead.
     */
    @Test
    public void enablingReportsTheLastKnownLocationGpsFirst() {
        grant();
        Location network = new Location(NETWORK_PROVIDER);
        network.setLatitude(LAT);
        locations.setLastKnownLocation(NETWORK_PROVIDER, network);
        listener.setEnabled(true);
        assertEquals(asList("permission GRANTED", "NETWORK " + LAT), delegate.heard());

        listener.setEnabled(false);
        Location gps = new Location(GPS_PROVIDER);
        gps.setLatitude(LAT + 1);
        locations.setLastKnownLocation(GPS_PROVIDER, gps);
        // Discards the lines from disabling.
        delegate.heard();
        listener.setEnabled(true);
        assertEquals(asList("permission GRANTED", "GPS " + (LAT + 1)), delegate.heard());
    }

    /**
     * Without permission, enabling reports DENIED and registers nothing. With permission, turning
     * the GPS provider off reports NOTAVAILABLE while the network provider stays on, and turning
     * it back on reports GRANTED. Enabling with both providers off reports GRANTED, then
     * NOTAVAILABLE, and registers no location listener.
     */
    @Test
    public void enablingReportsWhyNoLocationsCome() {
        assertEquals(PermissionStatus.DENIED, listener.checkPermission());
        listener.setEnabled(true);
        assertEquals(asList("permission DENIED"), delegate.heard());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertTrue(sensors.getListeners().isEmpty());

        grant();
        listener.setEnabled(true);
        locations.setProviderEnabled(GPS_PROVIDER, false);
        Launch.run(20);
        locations.setProviderEnabled(GPS_PROVIDER, true);
        Launch.run(20);
        assertEquals(asList("permission GRANTED", "permission NOTAVAILABLE", "permission GRANTED"), delegate.heard());

        listener.setEnabled(false);
        locations.setProviderEnabled(NETWORK_PROVIDER, false);
        locations.setProviderEnabled(GPS_PROVIDER, false);
        // Discards the lines from disabling.
        delegate.heard();
        listener.setEnabled(true);
        assertEquals(asList("permission GRANTED", "permission NOTAVAILABLE"), delegate.heard());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
