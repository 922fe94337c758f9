/*
 * Static entry points into native code, where each public method forwards to the native method of
 * the same name on the private CppProxy. CppProxy holds a nonzero native reference and frees it
 * through nativeDestroy, either from _djinni_private_destroy or from finalize. An AtomicBoolean
 * makes sure the free runs at most once, even when both paths run or several threads call in.
 */
package com.dalredor.coffee;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ServiceManager {
    public static TextChannel createService(TextChannel baseService, String classGroup) {
        return CppProxy.createService(baseService, classGroup);
    }

    public static TextChannel createServiceProxy(TextChannel transport) {
        return CppProxy.createServiceProxy(transport);
    }

    public static ServiceScheduleRequest getScheduleWork() {
        return CppProxy.getScheduleWork();
    }

    public static CancellationToken runTasks(ServiceCallback callback) {
        return CppProxy.runTasks(callback);
    }

    private static final class CppProxy extends ServiceManager {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        private native void nativeDestroy(long nativeRef);

        /**
         * A zero reference is rejected, so every instance holds a real native handle.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy() {
            // getAndSet returns the previous value, so only the first caller sees false and frees
            // the handle.
            if (!this.destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }

        @Override // java.lang.Object
        protected void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        public static native TextChannel createService(TextChannel baseService, String classGroup);

        public static native TextChannel createServiceProxy(TextChannel transport);

        public static native ServiceScheduleRequest getScheduleWork();

        public static native CancellationToken runTasks(ServiceCallback callback);
    }
}
