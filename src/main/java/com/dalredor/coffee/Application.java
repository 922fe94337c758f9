/*
 * Declares application lifecycle, window, input, accessibility, permission and per-frame callbacks
 * as abstract methods, and supplies the private CppProxy subclass, which implements each one by
 * calling a matching native method with its stored handle. The three static methods need no
 * instance and go straight to CppProxy's static natives, so the current Application and
 * NativeApplication are held on the native side, not in Java fields. A CppProxy owns one native
 * handle. The handle is checked nonzero at construction, passed on every call, and released at
 * most once, by _djinni_private_destroy or by finalize, whichever runs first.
 */
package com.dalredor.coffee;

import android.view.Surface;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each abstract method here has a CppProxy override that forwards its arguments unchanged, plus
 * the handle, to native code.
 */
public abstract class Application {

    /**
     * Nothing is stored in Java: the value goes to native code, and getNativeApplication reads it
     * back from there.
     */
    public static void setNativeApplication(NativeApplication nativeApplication) {
        CppProxy.setNativeApplication(nativeApplication);
    }

    public static NativeApplication getNativeApplication() {
        return CppProxy.getNativeApplication();
    }

    /**
     * The result comes from native code on every call, and this class caches nothing.
     */
    public static Application getInstance() {
        return CppProxy.getInstance();
    }

    public abstract void preInit();

    public abstract boolean didFinishLaunching();

    public abstract void willTerminate();

    public abstract void enteredBackground();

    public abstract void enteredForeground();

    /**
     * CppProxy passes the Surface object itself to native code, along with its size and density.
     */
    public abstract void windowCreated(Surface nativeWindow, int width, int height, float density);

    public abstract void windowResized(int width, int height, float density, boolean visible);

    public abstract void windowInsetsChanged(int top, int bottom, int left, int right);

    public abstract void windowDestroyed();

    public abstract boolean isPointInside(float x, float y);

    public abstract void backButtonPressed();

    public abstract void accessibilityParamsChanged(float viewZoom, float viewBaseFontScale, boolean boldText, boolean reduceMotion);

    public abstract void accessibilityEvent(long eventId, EnumSet<AccessibilityActions> supportedFeatures);

    public abstract void keyboardSizeChanged(int width, int height, float density, KeyboardAnimation animation);

    public abstract void onDrawFrame(double dt, double scaledDt, double clampedDt);

    public abstract void openUrl(String url);

    public abstract void permissionsResult(ArrayList<Permission> permissions, ArrayList<PermissionResult> results);

    public abstract void lowMemoryWarning();

    public abstract void logError(String log);

    /**
     * Overrides every abstract method as a one-line forward and adds no logic beyond the
     * zero-handle check and the one-time release.
     */
    private static final class CppProxy extends Application {
        /**
         * Fixed for the proxy's lifetime, and passed first to every native instance call and to
         * nativeDestroy.
         */
        private final long nativeRef;

        /**
         * Shared between an explicit destroy and the finalizer thread; because it is atomic, only
         * one of them can flip it from false to true.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * A zero handle throws a RuntimeException, so a constructed proxy never carries zero.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * These are static natives that take no handle, so they can be called without any proxy
         * instance.
         */
        public static native Application getInstance();

        public static native NativeApplication getNativeApplication();

        public static native void setNativeApplication(NativeApplication nativeApplication);

        /**
         * getAndSet returns the old value, so the first caller sees false and frees the handle,
         * while later callers see true and do nothing. For example, if code calls this explicitly
         * and the collector later runs finalize, nativeDestroy still runs only once.
         */
        public void _djinni_private_destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Releases the handle when a proxy is collected without an explicit destroy, then calls
         * super.finalize after that attempt.
         */
        protected void finalize() throws java.lang.Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        public void onDrawFrame(double dt, double scaledDt, double clampedDt) {
            native_onDrawFrame(this.nativeRef, dt, scaledDt, clampedDt);
        }

        public void preInit() {
            native_preInit(this.nativeRef);
        }

        /**
         * The boolean comes straight from native code, with no Java-side default.
         */
        public boolean didFinishLaunching() {
            return native_didFinishLaunching(this.nativeRef);
        }

        public void willTerminate() {
            native_willTerminate(this.nativeRef);
        }

        public void enteredBackground() {
            native_enteredBackground(this.nativeRef);
        }

        public void enteredForeground() {
            native_enteredForeground(this.nativeRef);
        }

        public void windowCreated(Surface nativeWindow, int width, int height, float density) {
            native_windowCreated(this.nativeRef, nativeWindow, width, height, density);
        }

        public void windowResized(int width, int height, float density, boolean visible) {
            native_windowResized(this.nativeRef, width, height, density, visible);
        }

        public void windowInsetsChanged(int top, int bottom, int left, int right) {
            native_windowInsetsChanged(this.nativeRef, top, bottom, left, right);
        }

        public void windowDestroyed() {
            native_windowDestroyed(this.nativeRef);
        }

        public boolean isPointInside(float x, float y) {
            return native_isPointInside(this.nativeRef, x, y);
        }

        public void backButtonPressed() {
            native_backButtonPressed(this.nativeRef);
        }

        public void accessibilityParamsChanged(float viewZoom, float viewBaseFontScale, boolean boldText, boolean reduceMotion) {
            native_accessibilityParamsChanged(this.nativeRef, viewZoom, viewBaseFontScale, boldText, reduceMotion);
        }

        /**
         * The EnumSet reference and the id go to native code as given; the set is not copied here.
         */
        public void accessibilityEvent(long eventId, EnumSet<AccessibilityActions> supportedFeatures) {
            native_accessibilityEvent(this.nativeRef, eventId, supportedFeatures);
        }

        public void keyboardSizeChanged(int width, int height, float density, KeyboardAnimation animation) {
            native_keyboardSizeChanged(this.nativeRef, width, height, density, animation);
        }

        public void openUrl(String url) {
            native_openUrl(this.nativeRef, url);
        }

        /**
         * Both lists go to native code as given, and nothing here checks that their lengths match.
         */
        public void permissionsResult(ArrayList<Permission> permissions, ArrayList<PermissionResult> results) {
            native_permissionsResult(this.nativeRef, permissions, results);
        }

        public void lowMemoryWarning() {
            native_lowMemoryWarning(this.nativeRef);
        }

        public void logError(String log) {
            native_logError(this.nativeRef, log);
        }

        /**
         * Takes the handle as an argument and is called only from _djinni_private_destroy.
         */
        private native void nativeDestroy(long nativeRef);

        /**
         * Each native_ method takes the handle first, followed by the public method's arguments in
         * the same order.
         */
        private native void native_onDrawFrame(long _nativeRef, double dt, double scaledDt, double clampedDt);

        private native void native_preInit(long _nativeRef);

        private native boolean native_didFinishLaunching(long _nativeRef);

        private native void native_willTerminate(long _nativeRef);

        private native void native_enteredBackground(long _nativeRef);

        private native void native_enteredForeground(long _nativeRef);

        private native void native_windowCreated(long _nativeRef, Surface nativeWindow, int width, int height, float density);

        private native void native_windowResized(long _nativeRef, int width, int height, float density, boolean visible);

        private native void native_windowInsetsChanged(long _nativeRef, int top, int bottom, int left, int right);

        private native void native_windowDestroyed(long _nativeRef);

        private native boolean native_isPointInside(long _nativeRef, float x, float y);

        private native void native_backButtonPressed(long _nativeRef);

        private native void native_accessibilityParamsChanged(long _nativeRef, float viewZoom, float viewBaseFontScale, boolean boldText, boolean reduceMotion);

        private native void native_accessibilityEvent(long _nativeRef, long eventId, EnumSet<AccessibilityActions> supportedFeatures);

        private native void native_keyboardSizeChanged(long _nativeRef, int width, int height, float density, KeyboardAnimation animation);

        private native void native_openUrl(long _nativeRef, String url);

        private native void native_permissionsResult(long _nativeRef, ArrayList<Permission> permissions, ArrayList<PermissionResult> results);

        private native void native_lowMemoryWarning(long _nativeRef);

        private native void native_logError(long _nativeRef, String log);
    }
}
