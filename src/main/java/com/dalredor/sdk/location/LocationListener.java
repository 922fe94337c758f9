/*
 * Tracks the device location from the network and GPS providers, plus a compass heading, and
 * reports permission state, filtered positions, GPS fix state and heading to one delegate.
 * setEnabled is the single entry point: it checks permission, registers or removes the provider
 * listeners, the GNSS status callback and the orientation sensor, and pushes an initial last-known
 * location. Each GPS position stamps mLastGPSUpdate, and satellite status callbacks compare that
 * stamp against a 10-second window to decide whether a fix is held; while it is held, network
 * positions are dropped. Every position from either provider passes through the
 * distance-or-accuracy filter in the private onLocationChanged.
 */
package com.dalredor.sdk.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LocationListener {
    private static final String TAG = LocationListener.class.getSimpleName();
    /**
     * A GPS fix counts as held only if the last GPS position arrived less than this many
     * milliseconds before a satellite status update.
     */
    private static final int GPS_LOCATION_UPDATE_TIMEOUT_MS = 10000;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Metres a new position must move from the last reported one before it is reported; it is not
     * passed to the providers, which are asked for every update.
     */
    private float updateDistance = 10;
    private boolean mIsEnabled;
    /**
     * Wall-clock time of the last GPS position, or -1 before any arrives; while it is -1,
     * satellite updates leave the fix state unchanged.
     */
    private long mLastGPSUpdate = -1;
    private Location mLastLocation = null;
    private boolean mHasGPSFix = false;
    private final Context mContext;
    private final LocationDelegate mDelegate;

    public enum PermissionStatus {NOTDETERMINED, GRANTED, DENIED, NOTAVAILABLE}
    public enum LocationSource {NETWORK, GPS}

    public interface LocationDelegate {
        void onPermissionChanged(PermissionStatus status);
        void onLocationChanged(Location location, LocationSource source);
        void onGPSFixChanged(boolean isActive);
        void onHeadingChanged(double heading);
    }

    public LocationListener(Context context, LocationDelegate delegate) {
        mDelegate = delegate;
        mContext = context;
    }

    public PermissionStatus checkPermission() {
        if (mContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.GRANTED;
        }
        return PermissionStatus.DENIED;
    }

    /**
     * Every call first reports the current permission status to the delegate. Because the
     * permission check comes before the enable branch, a call with false while permission is not
     * granted removes no listeners and leaves mHasGPSFix unchanged.
     */
    public void setEnabled(boolean enable) {
        mIsEnabled = enable;

        PermissionStatus status = checkPermission();
        mDelegate.onPermissionChanged(status);

        if (status != PermissionStatus.GRANTED) return;

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        // A missing LocationManager counts as both providers being disabled.
        boolean isGPSEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Log.v(TAG, "isGPSEnabled: " + isGPSEnabled);
        Log.v(TAG, "isNetworkEnabled: " + isNetworkEnabled);

        if (enable) {
            // The initial position defaults to the network source, and a cached GPS location
            // replaces it when present because the GPS block runs second. Example: if both
            // providers have a cached position, the GPS one is reported with source GPS.
            LocationSource source = LocationSource.NETWORK;
            Location lastKnownLocation = null;
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNET, Looper.getMainLooper());
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGPS, Looper.getMainLooper());

                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gpsLocation != null) {
                    lastKnownLocation = gpsLocation;
                    source = LocationSource.GPS;
                }

                // The callback is created once and reused, so disabling can unregister the same
                // instance that enabling registered.
                if(mGnssStatusCallback == null) {
                    mGnssStatusCallback = new GnssStatus.Callback() {
                        @Override
                        public void onSatelliteStatusChanged(GnssStatus status) {
                            satelliteStatusChanged();
                        }

                        @Override
                        public void onFirstFix(int ttffMillis) {
                            gpsFixAcquired();
                        }
                    };
                }
                // GNSS status callbacks arrive on the main looper through mHandler.
                locationManager.registerGnssStatusCallback(mGnssStatusCallback, mHandler);

            }

            // Sent after the earlier GRANTED report, so NOTAVAILABLE is the last status the
            // delegate sees when neither provider is on.
            if (!isNetworkEnabled && !isGPSEnabled) {
                mDelegate.onPermissionChanged(PermissionStatus.NOTAVAILABLE);
            }

            if (lastKnownLocation != null) {
                // Goes straight to the delegate, bypassing the distance filter and leaving
                // mLastLocation unchanged.
                mDelegate.onLocationChanged(lastKnownLocation, source);
            }

            // For TYPE_ORIENTATION, values[0] is the azimuth in degrees, which compassListener
            // forwards as the heading.
            sensorManager.registerListener(compassListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        } else {
            // The fix flag is cleared before the listeners are removed, and the delegate hears of
            // the loss only if a fix was held.
            boolean hadFix = mHasGPSFix;
            mHasGPSFix = false;

            sensorManager.unregisterListener(compassListener);
            if (locationManager != null) {
                locationManager.removeUpdates(locationListenerGPS);
                locationManager.removeUpdates(locationListenerNET);
                if(mGnssStatusCallback != null) {
                    locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
                }
            }
            if (hadFix) {
                mDelegate.onGPSFixChanged(false);
            }
        }
    }

    /**
     * Disables and then re-enables to reapply state, restoring the previous enabled flag; if it
     * was off, the second call still checks permission and notifies the delegate but registers
     * nothing.
     */
    public void setUpdateDistance(final double updateDistance) {
        boolean enabled = mIsEnabled;
        setEnabled(false);
        this.updateDistance = (float) updateDistance;
        setEnabled(enabled);
    }

    // region location listeners
    private final android.location.LocationListener locationListenerGPS = new android.location.LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Provider status maps to delegate states: AVAILABLE to GRANTED, out of service or
            // temporarily unavailable to NOTAVAILABLE, and anything else to NOTDETERMINED.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    mDelegate.onPermissionChanged(PermissionStatus.GRANTED);
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    mDelegate.onPermissionChanged(PermissionStatus.NOTAVAILABLE);
                    break;
                default:
                    mDelegate.onPermissionChanged(PermissionStatus.NOTDETERMINED);
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            mDelegate.onPermissionChanged(PermissionStatus.GRANTED);
        }

        @Override
        public void onProviderDisabled(String provider) {
            mDelegate.onPermissionChanged(PermissionStatus.NOTAVAILABLE);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Stamped before filtering, so a GPS position that the distance filter rejects still
            // keeps the fix alive.
            mLastGPSUpdate = System.currentTimeMillis();
            LocationListener.this.onLocationChanged(location, LocationSource.GPS);
        }
    };

    private final android.location.LocationListener locationListenerNET = new android.location.LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.AVAILABLE:
                    mDelegate.onPermissionChanged(PermissionStatus.GRANTED);
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    mDelegate.onPermissionChanged(PermissionStatus.NOTAVAILABLE);
                    break;
                default:
                    mDelegate.onPermissionChanged(PermissionStatus.NOTDETERMINED);
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            mDelegate.onPermissionChanged(PermissionStatus.GRANTED);
        }

        @Override
        public void onProviderDisabled(String provider) {
            mDelegate.onPermissionChanged(PermissionStatus.NOTAVAILABLE);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Network positions are dropped while a GPS fix is held, so the coarser source cannot
            // override GPS.
            if (!mHasGPSFix) {
                LocationListener.this.onLocationChanged(location, LocationSource.NETWORK);
            }
        }
    };

    /**
     * Read by the tasks that add and remove the GPS status listener.
     */
    GpsStatus.Listener mStatusListener;
    GnssStatus.Callback mGnssStatusCallback;

    SensorEventListener compassListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            mDelegate.onHeadingChanged(event.values[0]);

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
    // endregion

    final void satelliteStatusChanged() {
        // Example: a last GPS position 4000 ms ago gives 4000 < 10000, so a fix is held; one 12000
        // ms ago gives no fix. The delegate is told only when the state flips.
        boolean hadFix = mHasGPSFix;
        if (mLastGPSUpdate != -1) {
            mHasGPSFix = System.currentTimeMillis() - mLastGPSUpdate < GPS_LOCATION_UPDATE_TIMEOUT_MS;
        }

        if (hadFix != mHasGPSFix) {
            mDelegate.onGPSFixChanged(mHasGPSFix);
        }
    }

    final void gpsFixAcquired() {
        // Reports true on every first-fix event, even if a fix was already held.
        mHasGPSFix = true;
        mDelegate.onGPSFixChanged(true);
    }

    private void onLocationChanged(Location location, LocationSource source) {
        // A position is reported when it is the first, lies more than updateDistance metres from
        // the last reported one, or has a smaller accuracy radius. Example: with 10 m, after a
        // position with accuracy 20 m, a point 6 m away with accuracy 8 m is reported, but one 6 m
        // away with accuracy 25 m is dropped.
        if (mLastLocation == null || mLastLocation.distanceTo(location) > updateDistance || location.getAccuracy() < mLastLocation.getAccuracy()) {
            mLastLocation = location;
            mDelegate.onLocationChanged(location, source);
        }
    }
}
