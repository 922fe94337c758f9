/*
 * Forwards legacy GPS status events to a LocationListener, turning a first-fix event into
 * gpsFixAcquired and each satellite update into satelliteStatusChanged.
 */
package com.dalredor.sdk.location;

import android.location.GpsStatus;

@SuppressWarnings("deprecation")
class GpsStatusListener implements GpsStatus.Listener {
    final LocationListener locationListener;

    GpsStatusListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Started, stopped and any other events are ignored.
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                locationListener.gpsFixAcquired();
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                locationListener.satelliteStatusChanged();
                break;
        }
    }
}
