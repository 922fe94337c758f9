/*
 * Defines the callback that reports a focus outcome as a status flag with FocusData, and a
 * CppProxy that forwards it to a native object through a long handle. The proxy refuses a zero
 * handle and releases the native object at most once, via _djinni_private_destroy() or
 * finalization.
 */
package com.dalredor.camera;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FocusStreamDelegate {
    public abstract void completed(boolean status, FocusData data);

    private static final class CppProxy extends FocusStreamDelegate {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        private CppProxy(long nativeRef) {
            if (nativeRef == 0L) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy() {
            // The atomic flag lets only the first of an explicit destroy and finalize() free the
            // native object.
            if (!destroyed.getAndSet(true)) {
                nativeDestroy(nativeRef);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void completed(boolean status, FocusData data) {
            native_completed(nativeRef, status, data);
        }

        private native void nativeDestroy(long nativeRef);

        private native void native_completed(long nativeRef, boolean status, FocusData data);
    }
}
