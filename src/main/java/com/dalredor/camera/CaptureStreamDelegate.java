/*
 * Defines the listener a capture stream reports to: start, stop, errors with a description, each
 * new external texture with a transform matrix, and a new width, height and transform. CppProxy
 * implements every callback by passing its arguments, together with its non-zero native handle, to
 * a matching native method. It releases the native side once, through _djinni_private_destroy() or
 * finalization.
 */
package com.dalredor.camera;

import com.dalredor.coffee.ExternalTextureSource;
import com.dalredor.coffee.NativeMatrix;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CaptureStreamDelegate {
    public abstract void onStart();

    public abstract void onStop();

    public abstract void onError(CameraError error, String description);

    public abstract void onNewTexture(ExternalTextureSource source, NativeMatrix transform);

    public abstract void onNewTransform(int width, int height, NativeMatrix transform);

    private static final class CppProxy extends CaptureStreamDelegate {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        private CppProxy(long nativeRef) {
            // A zero handle is refused at construction, so the forwarding methods never receive
            // one.
            if (nativeRef == 0L) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy() {
            // The atomic flag makes nativeDestroy run only for the first call, whether from
            // explicit teardown, another thread or finalize().
            if (!destroyed.getAndSet(true)) {
                nativeDestroy(nativeRef);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Fallback release when the proxy is collected without an explicit destroy call.
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void onStart() {
            native_onStart(nativeRef);
        }

        @Override
        public void onStop() {
            native_onStop(nativeRef);
        }

        @Override
        public void onError(CameraError error, String description) {
            native_onError(nativeRef, error, description);
        }

        @Override
        public void onNewTexture(ExternalTextureSource source, NativeMatrix transform) {
            // The source and matrix objects are handed to native code as received, without copying
            // in Java.
            native_onNewTexture(nativeRef, source, transform);
        }

        @Override
        public void onNewTransform(int width, int height, NativeMatrix transform) {
            native_onNewTransform(nativeRef, width, height, transform);
        }

        private native void nativeDestroy(long nativeRef);

        private native void native_onError(long nativeRef, CameraError error, String description);

        private native void native_onNewTexture(long nativeRef, ExternalTextureSource source, NativeMatrix transform);

        private native void native_onNewTransform(long nativeRef, int width, int height, NativeMatrix transform);

        private native void native_onStart(long nativeRef);

        private native void native_onStop(long nativeRef);
    }
}
