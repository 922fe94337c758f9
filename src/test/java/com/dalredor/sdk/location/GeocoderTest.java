/*
 * Runs address lookups through the engine's Geocoder and checks what reaches its listener and on
 * which thread. The Geocoder wraps a platform geocoder, which the tests reach by reflection to set
 * its results, or replace with a shadow whose lookups throw. The Listener turns each answer into
 * one line, prefixed with the thread name. It hands that line to the test through a blocking
 * queue, because the answers arrive on another thread.
 */
package com.dalredor.sdk.location;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.os.HandlerThread;

import com.dalredor.coffee.CoffeeActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import se.galdevik.link.Launch;

/** The engine's Geocoder on the started app, with a Java OnAddressesReadyListener. */
@RunWith(RobolectricTestRunner.class)
public class GeocoderTest {

    /** The engine's side: each answer as one line, with the thread it came on. */
    static final class Listener implements Geocoder.OnAddressesReadyListener {
        /**
         * A thread-safe queue, since answers are added on the geocoder thread and read on the test
         * thread.
         */
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

        @Override public void onAddressesReady(List<Address> addresses) {
            // Line format: the thread name, a colon, then a space before each locality, in list
            // order.
            StringBuilder line = new StringBuilder(Thread.currentThread().getName() + ":");
            for (Address address : addresses) {
                line.append(' ').append(address.getLocality());
            }
            answers.add(line.toString());
        }

        @Override public void onAddressesFailed(Exception exception) {
            answers.add(Thread.currentThread().getName() + ": failed " + exception.getMessage());
        }

        String next() throws InterruptedException {
            // Waits up to 10 seconds and returns null on timeout, which then fails the comparison.
            return answers.poll(10, TimeUnit.SECONDS);
        }
    }

    /** A platform geocoder whose lookups fail, as when its service cannot be reached. */
    @Implements(android.location.Geocoder.class)
    public static class UnreachableGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            // Every lookup throws, so each request ends in onAddressesFailed with this message.
            throw new IOException("service not available");
        }
    }

    /**
     * The geocoder thread's name followed by the colon that the Listener adds.
     */
    private static final String THREAD = "com.dalredor.sdk.location.GeocoderHandler:";

    private Geocoder geocoder;
    private final Listener listener = new Listener();

    @Before
    public void startApp() {
        Launch.start();
        // Built from the started activity's context, so Launch.start must run first.
        geocoder = new Geocoder(CoffeeActivity.getContext());
    }

    private static Address in(String locality) {
        Address address = new Address(Locale.US);
        address.setLocality(locality);
        return address;
    }

    /**
     * The platform returns three addresses for any lookup. Requests asking for 2, 1 and 5 get the
     * first two, the first one and all three, in request order.
     */
    @Test
    public void addressesArriveOnTheGeocoderThreadInOrder() throws InterruptedException {
        android.location.Geocoder platform = ReflectionHelpers.getField(geocoder, "mGeocoder");
        shadowOf(platform).setFromLocation(asList(in("Stockholm"), in("Solna"), in("Sundbyberg")));

        geocoder.requestAddresses(59.33, 18.06, 2, listener);
        geocoder.requestAddresses(59.33, 18.06, 1, listener);
        geocoder.requestAddresses(59.33, 18.06, 5, listener);

        assertEquals(THREAD + " Stockholm Solna", listener.next());
        assertEquals(THREAD + " Stockholm", listener.next());
        assertEquals(THREAD + " Stockholm Solna Sundbyberg", listener.next());
    }

    @Test
    public void aDiscardedGeocoderEndsItsThread() throws InterruptedException {
        geocoder.requestAddresses(59.33, 18.06, 1, listener);
        // Waiting for one answer ensures the handler thread is running before it is read.
        listener.next();
        HandlerThread thread = ReflectionHelpers.getField(geocoder, "mHandlerThread");
        geocoder = null;
        // Up to 50 rounds of collection, finalization and a 100 ms join, about 5 seconds, for the
        // dropped Geocoder to be collected and its thread to end.
        for (int i = 0; i < 50 && thread.isAlive(); i++) {
            System.gc();
            System.runFinalization();
            thread.join(100);
        }
        assertFalse(thread.isAlive());
    }

    @Test
    @Config(shadows = UnreachableGeocoder.class)
    public void aFailedLookupReachesOnAddressesFailed() throws InterruptedException {
        // A second request shows that a failure does not stop the thread from serving the next
        // one.
        geocoder.requestAddresses(59.33, 18.06, 1, listener);
        geocoder.requestAddresses(59.33, 18.06, 1, listener);
        assertEquals(THREAD + " failed service not available", listener.next());
        assertEquals(THREAD + " failed service not available", listener.next());
    }
}
