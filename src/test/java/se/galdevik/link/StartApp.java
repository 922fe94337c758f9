package se.galdevik.link;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.engine.Engine;

/**
 * The README's start command: runs the app under Robolectric with the engine stand-in and prints
 * the calls the engine received. Surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ActivityController<Galdevik> controller = Launch.start();
        Galdevik activity = controller.get();
        Launch.run(17);

        // The window's surface comes up once the views are laid out, as the system makes it.
        SurfaceView surface = Launch.surface(activity);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, surface.getWidth(), surface.getHeight());
        }
        Launch.run(34);

        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40f, 60f, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 40f, 60f, 0));
        activity.onBackPressed();

        controller.pause().stop().destroy();

        for (Engine.Call call : Engine.calls()) {
            System.out.println("engine: " + call);
        }
    }
}
