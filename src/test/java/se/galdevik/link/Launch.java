package se.galdevik.link;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app as Android does: LinkApplication from the manifest, then the launcher activity
 * created, started and resumed. Frames come as the clock moves, one per 15 ms, as on a device.
 */
public final class Launch {
    private Launch() {
    }

    public static ActivityController<Galdevik> start() {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(Galdevik.class).setup();
    }

    /** The activity's RenderSurface, the one child of its frame layout. */
    public static SurfaceView surface(Galdevik activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Runs the main looper for the given time. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
