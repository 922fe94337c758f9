/*
 * Engine stand-in: keeps the CameraLink that CameraAddon registers with the engine.
 */
package standin.engine;

import com.dalredor.camera.CameraLink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalredor.camera.Camera$CppProxy", isInAndroidSdk = false)
public class ShadowCamera {
    private static CameraLink sInstance;

    @Implementation
    protected static void setInstance(CameraLink link) {
        Engine.record("Camera.setInstance", link);
        sInstance = link;
    }

    @Implementation
    protected static CameraLink getInstance() {
        return sInstance;
    }
}
