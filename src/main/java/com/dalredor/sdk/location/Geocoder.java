/*
 * Performs reverse geocoding of coordinates into addresses on one lazily started background
 * thread, and reports each result or IOException to a listener supplied by the caller.
 */
package com.dalredor.sdk.location;

import android.content.Context;
import android.location.Address;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.util.List;

/**
 * Wrapper around a single {android.location.Geocoder} instance, kept alive as long as this object is.
 *
 * It also runs a HandlerThread which makes sure the lookups don't run on the main thread.
 */
public class Geocoder {
    private final android.location.Geocoder mGeocoder;
    private final HandlerThread mHandlerThread;
    /**
     * Null until the first request; creating it is tied to starting the thread, so a non-null
     * value means the thread is running.
     */
    private Handler mHandler;

    public interface OnAddressesReadyListener {
        void onAddressesReady(List<Address> addresses);
        void onAddressesFailed(Exception exception);
    }

    public Geocoder(Context context) {
        mGeocoder = new android.location.Geocoder(context);
        mHandlerThread = new HandlerThread("com.dalredor.sdk.location.GeocoderHandler");
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the looper when garbage collection finalizes this object, and lookups still queued
        // at that point are dropped.
        mHandlerThread.quit();
        super.finalize();
    }

    public void requestAddresses(final double latitude, final double longitude, final int maxResults, final OnAddressesReadyListener listener) {
        // A HandlerThread can be started only once, so starting it and creating the Handler happen
        // only on the first request.
        if(mHandler == null) {
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> response = mGeocoder.getFromLocation(latitude, longitude, maxResults);
                    // Both listener callbacks run on the background thread, not on the thread that
                    // made the request.
                    listener.onAddressesReady(response);
                } catch (IOException e) {
                    listener.onAddressesFailed(e);
                }
            }
        });
    }
}
