/*
 * Engine stand-in: keeps the LinkInterface that Galdevik registers with the engine.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import se.galdevik.link.LinkInterface;

@Implements(className = "se.galdevik.link.LinkManager$CppProxy", isInAndroidSdk = false)
public class ShadowLinkManager {
    private static LinkInterface sInstance;

    @Implementation
    protected static void setInstance(LinkInterface link) {
        Engine.record("LinkManager.setInstance", link);
        sInstance = link;
    }

    @Implementation
    protected static LinkInterface getInstance() {
        return sInstance;
    }
}
