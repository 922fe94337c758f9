/*
 * Gives a process-wide slot for the CameraLink: the static setter and getter pass straight to
 * native static methods, so the stored link is kept on the native side. The inner proxy holds a
 * native handle and releases it once, through an explicit destroy or finalization.
 */
package com.dalredor.camera;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Camera {
    public static void setInstance(@NonNull CameraLink link) {
        CppProxy.setInstance(link);
    }
    public static CameraLink getInstance() {
        return CppProxy.getInstance();
    }

    private static final class CppProxy extends Camera
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet lets only the first caller, from any thread, reach nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }
        public static native void setInstance(@NonNull CameraLink link);
        public static native CameraLink getInstance();
    }
}
