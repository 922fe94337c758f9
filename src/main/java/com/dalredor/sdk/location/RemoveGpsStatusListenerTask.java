/*
 * Runnable that unregisters the given LocationListener's GPS status listener from a
 * LocationManager, undoing AddGpsStatusListenerTask.
 */
package com.dalredor.sdk.location;

import android.location.LocationManager;

class RemoveGpsStatusListenerTask implements Runnable {
    final LocationListener locationListener;
    final LocationManager locationManager;

    RemoveGpsStatusListenerTask(LocationListener locationListener, LocationManager locationManager) {
        this.locationListener = locationListener;
        this.locationManager = locationManager;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void run() {
        // Unlike the add task, no exception is caught here.
        locationManager.removeGpsStatusListener(locationListener.mStatusListener);
    }
}
