package se.galdevik.link;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.dalredor.coffee.CoffeeActivity;
import com.dalredor.coffee.CompletedCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import standin.engine.Engine;

/**
 * Starts the app as Android does: LinkApplication from the manifest, then the launcher activity
 * created, started and resumed. Frames come as the clock moves, one per 15 ms, as on a device.
 */
public final class Launch {
    private Launch() {
    }

    public static ActivityController<Galdevik> start() {
        return start(null);
    }

    /**
     * Each test is a new process, as on a device: the state that the platform layer keeps for the
     * process starts empty (the engine is set up again and starts with no calls, and FileProvider
     * reads this test's folders).
     */
    public static ActivityController<Galdevik> start(Intent intent) {
        ReflectionHelpers.setStaticField(CoffeeActivity.class, "sActivity", null);
        ReflectionHelpers.setStaticField(CoffeeActivity.class, "sNativeApp", null);
        ReflectionHelpers.setStaticField(CoffeeActivity.class, "sHasPreInit", false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Engine.clear();
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(Galdevik.class, intent).setup();
    }

    /** The engine's completion callback as a test hands it in: each result kept as "success:reason". */
    public static class Completed extends CompletedCallback {
        public final List<String> results = new ArrayList<>();

        @Override
        public void completed(boolean success, String reason) {
            results.add(success + ":" + reason);
        }
    }

    /** The activity's RenderSurface, the one child of its frame layout. */
    public static SurfaceView surface(Galdevik activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Runs the main looper for the given time, a millisecond at a time, so that tasks posted on the
     * way (the next frame, a chained timer) run when they are due.
     */
    public static void run(long millis) {
        for (long i = 0; i < millis; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
    }
}
