/*
 * Engine stand-in for com.dalredor.coffee.Application's native proxy: one engine application
 * with a non-zero ref, the NativeApplication it is handed, and every call recorded.
 */
package standin.engine;

import android.view.Surface;

import com.dalredor.coffee.AccessibilityActions;
import com.dalredor.coffee.Application;
import com.dalredor.coffee.KeyboardAnimation;
import com.dalredor.coffee.NativeApplication;
import com.dalredor.coffee.Permission;
import com.dalredor.coffee.PermissionResult;

import java.util.ArrayList;
import java.util.EnumSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.dalredor.coffee.Application$CppProxy", isInAndroidSdk = false)
public class ShadowApplicationProxy {
    private static Application sInstance;
    private static NativeApplication sNativeApplication;

    @Implementation
    protected static synchronized Application getInstance() {
        if (sInstance == null) {
            Class<?> proxy = ReflectionHelpers.loadClass(ShadowApplicationProxy.class.getClassLoader(),
                    "com.dalredor.coffee.Application$CppProxy");
            // The stub builds one proxy with a fixed ref of 1 and never creates a native engine,
            // so every caller shares it.
            sInstance = (Application) ReflectionHelpers.callConstructor(proxy, ClassParameter.from(long.class, 1L));
        }
        return sInstance;
    }

    @Implementation
    protected static NativeApplication getNativeApplication() {
        return sNativeApplication;
    }

    @Implementation
    protected static void setNativeApplication(NativeApplication nativeApplication) {
        Engine.record("Application.setNativeApplication", nativeApplication);
        sNativeApplication = nativeApplication;
    }

    /**
     * Empty in this stub: no native object exists to free.
     */
    @Implementation
    protected void nativeDestroy(long nativeRef) {
    }

    @Implementation
    protected void native_onDrawFrame(long ref, double dt, double scaledDt, double clampedDt) {
        Engine.record("Application.onDrawFrame", dt, scaledDt, clampedDt);
    }

    @Implementation
    protected void native_preInit(long ref) {
        Engine.record("Application.preInit");
    }

    @Implementation
    protected boolean native_didFinishLaunching(long ref) {
        Engine.record("Application.didFinishLaunching");
        // Always reports a successful launch, so startup code never meets a failed one here.
        return true;
    }

    @Implementation
    protected void native_willTerminate(long ref) {
        Engine.record("Application.willTerminate");
    }

    @Implementation
    protected void native_enteredBackground(long ref) {
        Engine.record("Application.enteredBackground");
    }

    @Implementation
    protected void native_enteredForeground(long ref) {
        Engine.record("Application.enteredForeground");
    }

    @Implementation
    protected void native_windowCreated(long ref, Surface nativeWindow, int width, int height, float density) {
        Engine.record("Application.windowCreated", nativeWindow, width, height, density);
    }

    @Implementation
    protected void native_windowResized(long ref, int width, int height, float density, boolean visible) {
        Engine.record("Application.windowResized", width, height, density, visible);
    }

    @Implementation
    protected void native_windowInsetsChanged(long ref, int top, int bottom, int left, int right) {
        Engine.record("Application.windowInsetsChanged", top, bottom, left, right);
    }

    @Implementation
    protected void native_windowDestroyed(long ref) {
        Engine.record("Application.windowDestroyed");
    }

    @Implementation
    protected boolean native_isPointInside(long ref, float x, float y) {
        Engine.record("Application.isPointInside", x, y);
        // Always false in this stub, so no point ever counts as inside the engine's view, whatever
        // x and y are.
        return false;
    }

    @Implementation
    protected void native_backButtonPressed(long ref) {
        Engine.record("Application.backButtonPressed");
    }

    @Implementation
    protected void native_accessibilityParamsChanged(long ref, float viewZoom, float viewBaseFontScale, boolean boldText, boolean reduceMotion) {
        Engine.record("Application.accessibilityParamsChanged", viewZoom, viewBaseFontScale, boldText, reduceMotion);
    }

    @Implementation
    protected void native_accessibilityEvent(long ref, long eventId, EnumSet<AccessibilityActions> supportedFeatures) {
        Engine.record("Application.accessibilityEvent", eventId, supportedFeatures);
    }

    @Implementation
    protected void native_keyboardSizeChanged(long ref, int width, int height, float density, KeyboardAnimation animation) {
        Engine.record("Application.keyboardSizeChanged", width, height, density, animation);
    }

    @Implementation
    protected void native_openUrl(long ref, String url) {
        Engine.record("Application.openUrl", url);
    }

    @Implementation
    protected void native_permissionsResult(long ref, ArrayList<Permission> permissions, ArrayList<PermissionResult> results) {
        Engine.record("Application.permissionsResult", permissions, results);
    }

    @Implementation
    protected void native_lowMemoryWarning(long ref) {
        Engine.record("Application.lowMemoryWarning");
    }

    @Implementation
    protected void native_logError(long ref, String log) {
        Engine.record("Application.logError", log);
    }
}
