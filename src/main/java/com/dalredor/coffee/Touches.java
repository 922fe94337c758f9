/*
 * Static entry points that pass touch input to native code. Down and up events describe one
 * pointer by id, time, position, pressure and size. Move and cancel events pass seven parallel
 * lists instead, so one call can cover several pointers. Each public method calls the matching
 * static native method on the private CppProxy, so no instance or native handle is needed.
 * CppProxy still has the handle check and the once-only destroy, but the touch calls never use
 * them.
 */
package com.dalredor.coffee;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Touches {

    /**
     * The byte id limits pointer identifiers to the range -128 to 127.
     */
    public static void onTouchesDown(final byte id, final double time, float x, float y, float pressure, float width, float height) {
        CppProxy.onTouchesDown(id, time, x, y, pressure, width, height);
    }

    /**
     * The seven lists are passed through unchanged. Nothing on the Java side checks that they have
     * equal lengths.
     */
    public static void onTouchesMove(final ArrayList<Byte> ids, final ArrayList<Double> times,
                                     final ArrayList<Float> xs, final ArrayList<Float> ys,
                                     final ArrayList<Float> pressures, final ArrayList<Float> widths,
                                     final ArrayList<Float> heights) {
        CppProxy.onTouchesMove(ids, times, xs, ys, pressures, widths, heights);
    }

    public static void onTouchesUp(final byte id, final double time, float x, float y, float pressure, float width, float height) {
        CppProxy.onTouchesUp(id, time, x, y, pressure, width, height);
    }

    public static void onTouchesCancel(final ArrayList<Byte> ids, final ArrayList<Double> times,
                                       final ArrayList<Float> xs, final ArrayList<Float> ys,
                                       final ArrayList<Float> pressures, final ArrayList<Float> widths,
                                       final ArrayList<Float> heights) {
        // Cancel has the same parallel-list shape as move and goes to its own native entry point.
        CppProxy.onTouchesCancel(ids, times, xs, ys, pressures, widths, heights);
    }

    private static final class CppProxy extends Touches
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Guards the instance handle, which the static touch methods do not use.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // Same at-most-once release as the other proxies: only the first caller sees false
            // from getAndSet.
            if (!this.destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }
        /**
         * These native methods are static and take no handle, so they work even if no CppProxy
         * instance exists.
         */
        public static native void onTouchesDown(byte id, double time, float x, float y, float pressure, float width, float height);
        public static native void onTouchesMove(ArrayList<Byte> ids, ArrayList<Double> times, ArrayList<Float> xs, ArrayList<Float> ys, ArrayList<Float> pressures, ArrayList<Float> widths, ArrayList<Float> heights);
        public static native void onTouchesUp(byte id, double time, float x, float y, float pressure, float width, float height);
        public static native void onTouchesCancel(ArrayList<Byte> ids, ArrayList<Double> times, ArrayList<Float> xs, ArrayList<Float> ys, ArrayList<Float> pressures, ArrayList<Float> widths, ArrayList<Float> heights);
    }
}
