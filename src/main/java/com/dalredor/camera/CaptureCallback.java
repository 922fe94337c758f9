/*
 * Defines the callback that receives a capture result, a success flag and a CameraFrame, plus a
 * CppProxy subclass that forwards each call to a native object identified by a long handle. The
 * proxy releases that native object at most once, either through _djinni_private_destroy() or when
 * the garbage collector finalizes the proxy.
 */
package com.dalredor.camera;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CaptureCallback {
    public abstract void completed(boolean success, CameraFrame result);

    private static final class CppProxy extends CaptureCallback {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        private CppProxy(long nativeRef) {
            // Rejecting a zero handle means every forwarded call carries a non-zero reference.
            if (nativeRef == 0L) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy() {
            // getAndSet lets only the first caller release the native object, even across threads
            // or a later finalize().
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
        public void completed(boolean success, CameraFrame result) {
            native_completed(nativeRef, success, result);
        }

        private native void nativeDestroy(long nativeRef);

        private native void native_completed(long nativeRef, boolean success, CameraFrame result);
    }
}
