package se.galdevik.link;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.dalredor.camera.*;

import java.time.Duration;
import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class CamXFramesProbeTest {
    @Test
    public void frames() throws Exception {
        Robolectric.buildActivity(Galdevik.class).setup();
        for (int i = 0; i < 5; i++) {
            long t0 = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            System.out.println("PROBE no camera step " + i + " draws=" + Engine.calls("Application.native_onDrawFrame").size() + " total=" + Engine.calls().size() + " uptime=" + SystemClock.uptimeMillis() + " real ms=" + (System.nanoTime() - t0) / 1000000);
        }
        System.out.println("PROBE names " + Engine.names().subList(0, Math.min(40, Engine.names().size())));
        PlatformCaptureStream stream = Camera.getInstance().createCaptureStream();
        stream.start(EnumSet.noneOf(CameraFeature.class), EnumSet.noneOf(CameraPreset.class), null);
        for (int i = 0; i < 5; i++) {
            long t0 = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
            System.out.println("PROBE camera step " + i + " draws=" + Engine.calls("Application.native_onDrawFrame").size() + " total=" + Engine.calls().size() + " uptime=" + SystemClock.uptimeMillis() + " real ms=" + (System.nanoTime() - t0) / 1000000);
        }
    }
}
