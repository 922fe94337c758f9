/*
 * Engine stand-in: the touches that RenderSurface sends to the engine.
 */
package standin.engine;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalredor.coffee.Touches$CppProxy", isInAndroidSdk = false)
public class ShadowTouches {

    @Implementation
    protected static void onTouchesDown(byte id, double time, float x, float y, float pressure, float width, float height) {
        Engine.record("Touches.onTouchesDown", id, x, y);
    }

    @Implementation
    protected static void onTouchesMove(ArrayList<Byte> ids, ArrayList<Double> times, ArrayList<Float> xs, ArrayList<Float> ys,
                                        ArrayList<Float> pressures, ArrayList<Float> widths, ArrayList<Float> heights) {
        Engine.record("Touches.onTouchesMove", ids, xs, ys);
    }

    @Implementation
    protected static void onTouchesUp(byte id, double time, float x, float y, float pressure, float width, float height) {
        Engine.record("Touches.onTouchesUp", id, x, y);
    }

    @Implementation
    protected static void onTouchesCancel(ArrayList<Byte> ids, ArrayList<Double> times, ArrayList<Float> xs, ArrayList<Float> ys,
                                          ArrayList<Float> pressures, ArrayList<Float> widths, ArrayList<Float> heights) {
        Engine.record("Touches.onTouchesCancel", ids, xs, ys);
    }
}
