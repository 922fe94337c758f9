/*
 * Engine stand-in: the addon list that the engine names.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalredor.coffee.CoffeeActivity$Addon", isInAndroidSdk = false)
public class ShadowAddon {

    @Implementation
    protected static Object[] getAllAddonClassNames() {
        Engine.record("Addon.getAllAddonClassNames");
        // Fixed list: the camera addon alone, whatever the engine names.
        return new String[] {"com.dalredor.camera.CameraAddon"};
    }
}
