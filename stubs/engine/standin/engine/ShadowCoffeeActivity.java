/*
 * Engine stand-in: the paths that CoffeeActivity hands to the engine.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "com.dalredor.coffee.CoffeeActivity", isInAndroidSdk = false)
public class ShadowCoffeeActivity extends ShadowActivity {

    @Implementation
    protected static void nativeSetPaths(String apkPath, String externalPath) {
        Engine.record("nativeSetPaths", apkPath, externalPath);
    }
}
