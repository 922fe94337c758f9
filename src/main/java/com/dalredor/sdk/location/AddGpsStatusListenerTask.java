/*
 * Runnable that registers the given LocationListener's GPS status listener with a LocationManager
 * when run, printing rather than rethrowing a SecurityException if location permission is missing.
 */
package com.dalredor.sdk.location;

import android.location.LocationManager;

@SuppressWarnings("deprecation")
class AddGpsStatusListenerTask implements Runnable {
    final LocationListener locationListener;
    final LocationManager locationManager;

    AddGpsStatusListenerTask(LocationListener locationListener, LocationManager locationManager) {
        this.locationListener = locationListener;
        this.locationManager = locationManager;
    }

    @Override
    public void run() {
        try {
            locationManager.addGpsStatusListener(locationListener.mStatusListener);
        } catch (SecurityException e) {
            // The caller gets no signal that registration failed.
            e.printStackTrace();
        }
    }
}
