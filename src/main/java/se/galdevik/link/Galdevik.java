/*
 * Activity that hosts the app's screens, draws its content under a transparent status bar, and
 * serves the app's requests through an inner `Link`. `onCreate` hands that `Link` to
 * `LinkManager`. From then on, share requests build a `ShareNote` whose activity results come back
 * through `onActivityResult`, and motion-listener calls go to one `MotionDetection` shared by the
 * whole process. `MotionDetection` reads the linear acceleration sensor only while it has at least
 * one listener. Every 500 ms or more it judges the device still or moving, and it notifies
 * listeners only when that judgement changes. The static block loads the native libraries when the
 * class is loaded, before any instance is created.
 */
package se.galdevik.link;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalredor.coffee.CoffeeActivity;
import com.dalredor.coffee.CompletedCallback;
import com.dalredor.coffee.NativeRect;

import java.util.ArrayList;

import se.galdevik.link.features.common.ShareNote;
import se.galdevik.link.model.database.DBHelper;

public class Galdevik extends CoffeeActivity {
    private static final String TAG = "Galdevik::Activity";

    /**
     * Key used to send and retrieve current <code>Stack</code>
     */
    public static final String KEY_STACK = "STACK";

    /**
     * Key used to send and retrieve current <code>Label</code> filtering
     */
    public static final String KEY_LABEL_FILTER = "LABEL_FILTER";

    /**
     * The stack id
     */
    private static int gStackId;

    /**
     * The label id
     */
    private static int gLabelId;

    /**
     * One for the process, so a listener added before the activity is recreated can still be
     * removed. Sensor registration starts only when the first motion listener is added.
     */
    private static MotionDetection mMotionDetection = new MotionDetection();

    /**
     * Each activity instance owns its own `Link`; a recreated activity builds a new one and
     * registers it again in `onCreate`.
     */
    private Link mLink = new Link();

    /**
     * The share flow started most recently; each `shareNote` call replaces it, and it receives
     * forwarded activity results.
     */
    private ShareNote mShareNote;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation, so `LinkManager` is given the `Link` of the newest activity
        // instance.
        LinkManager.setInstance(mLink);

        Window window = getWindow();
        // `setStatusBarColor` below takes effect only while this flag is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Allow status and navigation bars to be shown over our app
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Make the status bar transparent so that we can see our theme background
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * This is called when we get result from an activity we've started ourselves;
     * the result is forwarded to the current share flow, if any.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Request code: " + requestCode + " ResultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Results arriving before any share has started, or while `isReady()` is false, go only to
        // the superclass.
        if (isReady() && mShareNote != null)
            mShareNote.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Listens to the sensor as a `SensorEventListener` and keeps its own listener list. Its state
     * fields are shared between the add path and the sensor callback.
     */
    private static class MotionDetection implements SensorEventListener
    {
        /**
         * Motion is the change in acceleration magnitude between two samples, in the sensor's
         * m/s². A 500 ms window whose peak exceeds 0.3 counts as moving.
         */
        private static final float MAX_MOTION = 0.3f; // Max motion allowed to be considered still
        /**
         * A window also counts as moving when its peak differs from the previous window's peak by
         * more than this. For example, peaks of 0.05 and then 0.25 give a difference of 0.2, which
         * is moving although 0.25 is below `MAX_MOTION`.
         */
        private static final float MAX_MOTION_DIFF = 0.15f; // Max motion allowed to be considered still

        /**
         * `Undetermined` matches neither branch in `onSensorChanged`, so the first evaluation
         * after a reset always notifies the listeners.
         */
        enum State
        {
            Undetermined,
            Still,
            Moving
        }

        /**
         * Its own monitor guards both changes to the list and the loops that notify listeners.
         */
        private final ArrayList<MotionListener> mMotionListener = new ArrayList<>();

        /**
         * With -1, `now - lastUpdate` exceeds 500 at the next event, so the next sample is
         * evaluated at once.
         */
        private long lastUpdate = -1;
        /**
         * Magnitude of the previous sample. It starts at 0, so the very first sample reports its
         * whole magnitude as motion.
         */
        private float lastAcceleration = 0;
        /**
         * Peak motion in the current window; it is cleared after each evaluation.
         */
        private float maxMotion = 0;
        /**
         * Peak of the previous window, used for the window-to-window difference.
         */
        private float lastMaxMotion = 0;
        private State lastState = State.Undetermined;

        /**
         * Returns false when no linear acceleration sensor exists or the listener is already
         * registered. Otherwise it adds the listener and returns true.
         */
        public boolean addMotionListener(final MotionListener listener) {
            if (!isSupported())
                return false;

            boolean startMotionDetection = false;
            synchronized (mMotionListener) {
                if (mMotionListener.contains(listener))
                    return false;

                mMotionListener.add(listener);
                // A size of 1 means the list was empty before this add, so the sensor is not yet
                // registered.
                if (mMotionListener.size() == 1)
                    startMotionDetection = true;
            }

            if (startMotionDetection) {
                // Cannot be within synchronized(mMotionListener)
                // as we can get a re-entrance into the listener
                // if sensor data is given immediately
                startMotionDetection();
            }
            else {
                // Set to undetermined state on adding new listener.
                // This to make sure camera state is send again.
                lastUpdate = -1;
                // Resetting both fields makes the next event evaluate and notify at once. Every
                // listener gets that call, not only the new one.
                lastState = State.Undetermined;
            }
            return true;
        }

        /**
         * Returns false when unsupported or when the listener was never added. Removing the last
         * listener unregisters the sensor.
         */
        public boolean removeMotionListener(final MotionListener listener) {
            if (!isSupported())
                return false;

            boolean stopMotionDetection = false;
            synchronized (mMotionListener) {
                if (!mMotionListener.contains(listener))
                    return false;

                mMotionListener.remove(listener);

                if (mMotionListener.size() == 0)
                    stopMotionDetection = true;
            }

            if (stopMotionDetection)
                stopMotionDetection();
            return true;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Elapsed realtime in milliseconds; changes to the wall clock do not affect it.
            final long now = SystemClock.elapsedRealtime();
            final float motion = deviceMotionMagnitude(event);
            if (motion > maxMotion)
                maxMotion = motion;
            // Windows are bounded by sensor events, not by a timer, so a window closes at the
            // first event more than 500 ms after the last evaluation.
            if (now - lastUpdate > 500) {
                lastUpdate = now;
                // Check for both if maxMotion is too large and if from one value to the next it happens too large of a change
                final boolean cameraMovingTooMuch = isCameraMovingTooMuch(maxMotion, Math.abs(maxMotion - lastMaxMotion));
                if (cameraMovingTooMuch) {
                    // Listeners are called only on a transition, so a device that stays still
                    // produces one call to `onDeviceIsStill`.
                    if (lastState != State.Moving) {
                        lastState = State.Moving;
                        onDeviceIsMoving();
                    }
                }
                else {
                    if (lastState != State.Still) {
                        lastState = State.Still;
                        onDeviceIsStill();
                    }
                }
                // The current peak becomes the baseline for the next window's difference, and
                // collection starts again from zero.
                lastMaxMotion = maxMotion;
                maxMotion = 0;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Other sensor types yield 0. For example, the values (0.3, 0.4, 0) have magnitude 0.5; if
         * the previous magnitude was 0.2, the motion is 0.3.
         */
        private float deviceMotionMagnitude(final SensorEvent event) {
            if (Sensor.TYPE_LINEAR_ACCELERATION != event.sensor.getType())
                return 0f;

            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];

            float acceleration = (float) Math.sqrt(x * x + y * y + z * z);
            float motion = Math.abs(acceleration - lastAcceleration);
            lastAcceleration = acceleration;

            return motion;
        }

        /**
         * False when `getContext()` returns null or no sensor service is available.
         */
        public boolean isSupported() {
            final Context context = getContext();
            if (context == null)
                return false;

            final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            return isSupported(sensorManager);
        }

        public boolean isSupported(final SensorManager sensorManager) {
            if (sensorManager == null)
                return false;

            // Supported only when at least one linear acceleration sensor is listed.
            return sensorManager.getSensorList(Sensor.TYPE_LINEAR_ACCELERATION).size() > 0;
        }

        /**
         * Clears the window state so the first evaluation notifies the listeners. It returns
         * without registering when there is no context or no sensor.
         */
        void startMotionDetection() {
            lastUpdate = -1;
            lastState = State.Undetermined;
            final Context context = getContext();
            if (context == null)
                return;

            final SensorManager sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            if (isSupported(sensorManager)) {
                final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }

        /**
         * Unregisters this listener from every sensor. `lastAcceleration` is kept, so the first
         * sample after a restart is compared with the last sample seen before stopping.
         */
        void stopMotionDetection() {
            final Context context = getContext();
            if (context == null)
                return;

            final SensorManager sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
        }

        void onDeviceIsMoving() {
            // Holding the lock keeps other threads from changing the list while it is iterated.
            synchronized (mMotionListener) {
                for (final MotionListener l : mMotionListener)
                    l.onDeviceIsMoving();
            }
        }

        void onDeviceIsStill() {
            synchronized (mMotionListener) {
                for (final MotionListener l : mMotionListener)
                    l.onDeviceIsStill();
            }
        }

        /**
         * Either limit alone is enough to report movement.
         */
        private boolean isCameraMovingTooMuch(final float maxMotion, final float maxMotionDiff)
        {
            return (maxMotion > MAX_MOTION || maxMotionDiff > MAX_MOTION_DIFF);
        }
    }

    private void launchScanActivity() {
        Log.e("coffee", "Galdevik.launchScanActivity() does not do anything anymore");
    }

    private void setupCameraPermissionFragment() {
        Log.e("coffee", "Galdevik.setupCameraPermissionFragment() does not do anything anymore");
    }

    /**
     * Implements the `LinkInterface` callbacks against this activity instance and the shared
     * motion detector.
     */
    private class Link extends LinkInterface {
        @Override
        public void navigateToCamera(final int stackId, final int stackIndex) {
            Log.e("coffee", "Galdevik.Link.navigateToCamera does not do anything anymore");
        }

        @Override
        public void shareNote(final String filePath, final String subject,
                              final boolean mailEnabled, final boolean dropboxEnabled, final boolean evernoteEnabled,
                              final NativeRect captureBounds, final CompletedCallback completedCallback) {
            // Stops any running share before replacing it, so only one `ShareNote` is active and
            // activity results reach the new one.
            if (mShareNote != null) {
                mShareNote.stop();
            }

            // Turns the share's error flag into a success flag: `hasError == false` calls
            // `completed(true, errorMessage)`.
            mShareNote = new ShareNote(Galdevik.this,
                    (hasError, errorMessage) -> completedCallback.completed(!hasError, errorMessage));

            mShareNote.shareCapture(filePath, subject, mailEnabled, dropboxEnabled, evernoteEnabled);
        }

        @Override
        public boolean addMotionListener(final MotionListener listener) {
            // Goes to the static detector, so a listener added through an earlier activity
            // instance's `Link` can still be removed here.
            return mMotionDetection.addMotionListener(listener);
        }

        @Override
        public boolean removeMotionListener(final MotionListener listener) {
            return mMotionDetection.removeMotionListener(listener);
        }
    }

    /**
     * Opens the database through `DBHelper` as writable, which creates it if needed. Turning off
     * write-ahead logging before closing moves logged changes into the main file, so the returned
     * path names a file that holds all the data.
     */
    public static String getLegacyDatabasePath() {
        DBHelper dbHelper = new DBHelper(getActivity().getApplication());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.disableWriteAheadLogging();
        String path = db.getPath();
        db.close();
        dbHelper.close();
        return path;
    }

    static {
        // Runs once, when the class is loaded. A library that cannot be found throws
        // `UnsatisfiedLinkError`, and class initialization then fails.
        System.loadLibrary("coffee");
        System.loadLibrary("com_dalredor_camera");
        System.loadLibrary("com_dalredor_location");
        System.loadLibrary("Galdevik");
    }
}
