/*
 * Abstract Android activity that hosts a natively backed Application. It sets up the shared native
 * state once per process through preInit, builds a frame layout around a RenderSurface, and drives
 * drawing through Choreographer frame callbacks. Lifecycle, intent, result, permission,
 * configuration and keyboard events go to the Application, to the static NativeApplicationImpl,
 * and to addon instances built from class names supplied by native code. A static field tracks the
 * current instance, and a newer instance's onCreate tears down the previous one. Activity results
 * that arrive before setIsReady(true) are queued and replayed on that call, and onResume's
 * no-result notice is deferred the same way.
 */
package com.dalredor.coffee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Stack;

public abstract class CoffeeActivity extends Activity implements Choreographer.FrameCallback,
                                                         KeyboardHeightProvider.KeyboardHeightObserver {

    /**
     * Created in init, which onCreate runs, so later lifecycle, configuration and keyboard
     * callbacks can use it.
     */
    protected RenderSurface mSurfaceView;

    /**
     * Created once per process by preInit and shared by every instance; later preInit calls only
     * rebind its context to the new activity.
     */
    private static NativeApplicationImpl sNativeApp;
    /**
     * Assigned by init from preInit; it receives the lifecycle, input, frame and memory events
     * this activity forwards.
     */
    public Application mApplication;
    /**
     * Created on the first onResume; onPause calls it without a null check, so it relies on
     * onResume having run first.
     */
    protected KeyboardHeightProvider keyboardHeightProvider;

    /**
     * True from onCreate and onResume, false after onPause; while false, doFrame neither draws nor
     * re-posts itself.
     */
    protected boolean mActive = false;
    /**
     * When true, doFrame still draws the frame in hand but stops re-posting, which ends the frame
     * loop until setRenderingPaused(false) or onResume posts again.
     */
    protected boolean mRenderingPaused = false;

    /**
     * Until setIsReady(true), activity results are queued and the no-result notice from onResume
     * is deferred through mNeedHandleResult.
     */
    public boolean mIsReady = false;
    private boolean mNeedHandleResult = false;

    /**
     * Last values sent by updateAccessibilityParams; starting at 0 makes the first call report
     * unless both current values are also 0.
     */
    private float mReportedDisplayScale = 0;
    private float mReportedFontScale = 0;

	private final static String TAG = CoffeeActivity.class.getSimpleName();

    /**
     * Guards the slow path of preInit; sHasPreInit lets later calls skip the native setup.
     */
    private final static Object sLock = new Object();
    private static boolean sHasPreInit = false;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that instance, so a
     * late onDestroy from an older instance cannot tear down the newer one.
     */
    private static CoffeeActivity sActivity = null;

    /**
     * Returns null between onDestroy of the current instance and the next onCreate.
     */
    public static Context getContext() {
        return sActivity;
    }
	public static CoffeeActivity getActivity() { return sActivity; }

	@SuppressWarnings("unchecked")
    public <C extends Addon> C getAddonInstance(final Class<C> instanceClass) {
        for (final Addon addon : mAddons) {
            if (addon.getClass() == instanceClass) {
                return (C) addon;
            }
        }
        return null;
    }
    
    /**
     * Base for addons: every hook is a no-op, and the activity forwards each matching callback to
     * all instances it created, in registration order.
     */
    public static class Addon {
        private static final String TAG = Addon.class.getSimpleName();
        /**
         * Rebuilt by each registerAllAddons call, which every onCreate makes.
         */
        static ArrayList<Class<? extends Addon>> gAddons = new ArrayList<>();

        protected void onCreate(final Bundle savedInstanceState) { }
        protected void onStart() { }
        protected void onStop() { }
        protected void onRestart() { }
        protected void onDestroy() { }
        protected void onSaveInstanceState(Bundle outState) { }
        protected void onLowMemory() { }
        protected void onResume() { }
        protected void onPause() { }
        protected void onConfigurationChanged(Configuration newConfig) { }
        protected void onActivityResult(int requestCode, int resultCode, Intent data) { }
        protected void onNewIntent(Intent newIntent) { }
        protected void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) { }

        /**
         * Names that do not resolve, or resolve to a class that does not extend Addon, are logged
         * and skipped, so they leave no entry in gAddons.
         */
        public static void registerAllAddons() {
            gAddons.clear();

            // The native method returns Object[]; the cast succeeds only when the array's runtime
            // type is String[].
            String[] addonClassNames = (String[]) getAllAddonClassNames();

            for (String addonClassName : addonClassNames) {
                try {
                    Class<? extends Addon> addonClass = Class.forName(addonClassName)
                                                             .asSubclass(Addon.class);
                    Log.d(TAG, "Register addon " + addonClass.getCanonicalName());
                    gAddons.add(addonClass);
                } catch (final ClassNotFoundException e) {
                    Log.e(TAG, "Could not find a class with the name " + addonClassName + ".");
                } catch (final ClassCastException e) {
                    Log.e(TAG, "Found class " + addonClassName + ", but it does not extend " + TAG + ".");
                }
            }
        }

        public static native Object[] getAllAddonClassNames();
    }

    /**
     * Per instance, filled in onCreate before any hook is forwarded; order follows gAddons.
     */
    private final ArrayList<Addon> mAddons = new ArrayList<>();

    /**
     * Results received before the activity is ready, replayed by setIsReady.
     */
    Stack<ActivityResult> mActivityResults = new Stack<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");

        // The previous instance has not had onDestroy yet, so it is torn down here before this
        // instance rebinds the shared native app.
        if(sActivity != null)
        {
            sActivity.innerOnDestroy();
            sActivity = null;
        }

        sActivity = this;

        Addon.registerAllAddons();

        for (final Class<? extends Addon> addonClass : Addon.gAddons) {
            try {
                Log.d(TAG, "Instantiate addon '" + addonClass.getSimpleName() + ".");
                // Needs an accessible no-argument constructor; failures are logged and that addon
                // is left out.
                final Addon addon = addonClass.newInstance();
                mAddons.add(addon);
            } catch (InstantiationException e) {
                Log.e(TAG, "Error while trying to instantiate addon '" + addonClass.getSimpleName() + "'. Error: " + e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Error while trying to instantiate addon '" + addonClass.getSimpleName() + "'. Error: " + e);
            }
        }

        super.onCreate(savedInstanceState);

        // Must come before setContentView, which init calls; Android rejects requestFeature once
        // content has been added.
        getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                             WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                             WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                             WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // The window is not resized when the keyboard opens; the keyboard height reaches the
        // Application through onKeyboardHeightChanged instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        mActive = true;

        // Init members.
        init();

        // Runs after init, because innerHandleIntent calls mApplication.
        innerHandleIntent(getIntent());

        for (final Addon addon : mAddons) {
            addon.onCreate(savedInstanceState);
        }
    }

    private void innerHandleIntent(final Intent intent)
    {
        // A null data string means the intent carries no URI, and nothing is forwarded.
        String data = intent.getDataString();

        if(data != null)
        {
            mApplication.openUrl(data);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult()");

        // While not ready, the result reaches neither super, the native handlers nor the addons
        // until setIsReady(true) replays it.
        if(!mIsReady)
        {
            // delay call
            Log.d(TAG, "onActivityResult delay");
            mActivityResults.push(new ActivityResult(requestCode, resultCode, data));
        }
        else
        {
            // Mail, call and SMS results also go to native handlers. Every code, these included,
            // still reaches super and all addons.
            switch (requestCode)
            {
                case NativeApplicationImpl.SEND_EMAIL_ACTIVITY_REQUEST_CODE:
                    sNativeApp.onMailResult(resultCode);
                    break;
                case NativeApplicationImpl.CALL_PHONE_ACTIVITY_REQUEST_CODE:
                    sNativeApp.onCallResult(resultCode);
                    break;
                case NativeApplicationImpl.SEND_SMS_ACTIVITY_REQUEST_CODE:
                    sNativeApp.onSMSResult(resultCode);
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);

            for (final Addon addon : mAddons) {
                addon.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public boolean isReady() {
        return mIsReady;
    }

    /**
     * Setting false only changes the flag; setting true replays the queued results, then sends any
     * deferred no-result notice.
     */
    public void setIsReady(boolean is_ready) {
        Log.d(TAG, "isReady " + is_ready);

        mIsReady = is_ready;

        if(is_ready)
        {
            // The queue is swapped out before replay; with mIsReady already true, replayed calls
            // take the ready branch and never push onto the stack being iterated.
            Stack<ActivityResult> tmpResults = mActivityResults;
            mActivityResults = new Stack<>();

            // Iterating a Stack goes from bottom to top, so results replay oldest first: A then B
            // pushed replay as A, B.
            for(ActivityResult r : tmpResults)
            {
                onActivityResult(r.requestCode, r.resultCode, r.data);
            }

            // Sent after the replayed results, so native code sees them before the no-result
            // notice.
            if(mNeedHandleResult)
            {
                mNeedHandleResult = false;
                sNativeApp.onNoResult();
            }
        }
    }

    public boolean isActive() {
        return mActive;
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart()");

        super.onStart();

        for (final Addon addon : mAddons) {
            addon.onStart();
        }
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()");

        super.onStop();

        for (final Addon addon : mAddons) {
            addon.onStop();
        }
    }

    @Override
    protected void onRestart() {
        Log.v(TAG, "onRestart()");

        super.onRestart();

        for (final Addon addon : mAddons) {
            addon.onRestart();
        }
    }

    /**
     * Teardown shared by onDestroy and by a newer instance's onCreate. keyboardHeightProvider is
     * null until the first onResume creates it. Setting mRenderingPaused stops
     * doFrame from re-posting itself; removing the callback drops a frame that is already queued.
     */
    protected void innerOnDestroy() {
        Log.v(TAG, "innerOnDestroy()");

        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.close();
        }
        // Native teardown runs before the addons and before willTerminate.
        sNativeApp.onDestroy();

        for (final Addon addon : mAddons) {
            addon.onDestroy();
        }

        mApplication.willTerminate();
        mRenderingPaused = true;
        Choreographer.getInstance().removeFrameCallback(this);

        Log.v(TAG, "innerOnDestroy() end");
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy()");

        // Only the instance still recorded as current tears down shared state; an instance already
        // replaced was torn down by its successor's onCreate.
        if(sActivity == this)
        {
            innerOnDestroy();
            sActivity = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState()");

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.v(TAG, "onRestoreInstanceState()");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");

        super.onResume();

        // Each resume sends the no-result notice, or marks it pending for setIsReady when the app
        // is not ready yet.
        if(mIsReady)
        {
            sNativeApp.onNoResult();
        }
        else
        {
            mNeedHandleResult = true;
        }

        if (keyboardHeightProvider == null) {
            keyboardHeightProvider = new KeyboardHeightProvider(this);
            // Posted so start runs on the UI thread once the surface view is attached.
            mSurfaceView.post(new Runnable() {
                @Override
                public void run() {
                    keyboardHeightProvider.start(mSurfaceView);
                }
            });
        }

        // Set on every resume and cleared in onPause, so height changes are not delivered while
        // paused.
        keyboardHeightProvider.setKeyboardHeightObserver(this);

        mActive = true;
        mSurfaceView.setVisibility(View.VISIBLE);

        mApplication.enteredForeground();

        for (final Addon addon : mAddons) {
            addon.onResume();
        }

        // Starts the frame loop; onPause removes the pending callback.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause()");

        super.onPause();

        mActive = false;

        keyboardHeightProvider.setKeyboardHeightObserver(null);

        mApplication.enteredBackground();

        for (final Addon addon : mAddons) {
            addon.onPause();
        }

        // Drops a queued frame; doFrame would return early anyway since mActive is now false.
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The surface is told first, then addons, then density and font scale are re-checked,
        // since a configuration change can alter either.
        mSurfaceView.willChangeOrientation();

        for (final Addon addon : mAddons) {
            addon.onConfigurationChanged(newConfig);
        }

        updateAccessibilityParams();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity does not finish by default; the Application decides
        // what back does.
        mApplication.backButtonPressed();
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        Log.d(TAG, "onKeyboardHeightChanged: " + height + ", " + orientation);

        // Width is 0 if the surface has not been laid out; the change is reported with a duration
        // of 0.0.
        int width = mSurfaceView.getWidth();

        mApplication.keyboardSizeChanged(width, height, 0.0f, KeyboardAnimation.EASE_IN_OUT);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        innerHandleIntent(intent);

        for (final Addon addon : mAddons) {
            addon.onNewIntent(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The app's own permission request goes only to the native app; every other code goes
        // only to the addons.
        if(requestCode == NativeApplicationImpl.PERMISSIONS_REQUEST_CODE)
        {
            sNativeApp.onPermissionResult(permissions, grantResults);
        }
        else {
            for (final Addon addon : mAddons) {
                addon.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
      // Every level, the unlisted ones included, leads to the same single lowMemoryWarning call.
      switch (level) {
        case android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
          // Release any UI objects that currently hold memory.
          // The user interface has moved to the background.
          mApplication.lowMemoryWarning();
          break;

        case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
        case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
        case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
          // Release any memory that your app doesn't need to run.

          // The device is running low on memory while your app is running.
          // The event raised indicates the severity of the memory-related event.
          // If the event is TRIM_MEMORY_RUNNING_CRITICAL, then the system will
          // begin killing background processes.
          mApplication.lowMemoryWarning();
          break;

        case android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
        case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE:
        case android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
          // Release as much memory as the process can.

          // The app is on the LRU list and the system is running low on memory.
          // The event raised indicates where the app sits within the LRU list.
          // If the event is TRIM_MEMORY_COMPLETE, the process will be one of
          // the first to be terminated.
          mApplication.lowMemoryWarning();
          break;

        default:
          // Release any non-critical data structures.

          // The app received an unrecognized memory level value
          // from the system. Treat this as a generic low-memory message.
          mApplication.lowMemoryWarning();
          break;
      }
    }

    public void runOnGLThread(Runnable run) {
        Log.d(TAG, "runOnGLThread not implemented");
    }

    /**
     * Static, so frame timing is shared across instances; setRenderingPaused resets it on unpause.
     */
    static long unPauseTimestamp;
    static long previousFrameTimeNanoseconds;
    static double prevDeltaTime;

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!mActive)
            return;

        double unPauseDeltatime = -1.0;
        if( unPauseTimestamp != 0 ) {
            unPauseDeltatime = (System.nanoTime()-unPauseTimestamp) / 1000000.0;
            unPauseTimestamp = 0;
        }

        double deltaTime = -1.0;

        if( previousFrameTimeNanoseconds == 0 ) {
            deltaTime = prevDeltaTime;
            previousFrameTimeNanoseconds = frameTimeNanos;
        } else {
            deltaTime = (frameTimeNanos-previousFrameTimeNanoseconds) / 1000000000.0;
            previousFrameTimeNanoseconds = frameTimeNanos;
        }
        prevDeltaTime = deltaTime;

        double timestamp = frameTimeNanos / 1000000000.0;

        mApplication.onDrawFrame(timestamp, deltaTime, unPauseDeltatime);
        if(!mRenderingPaused)
        {
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * No-op without a current activity; only a paused-to-unpaused change restarts the loop, since
     * doFrame stopped re-posting while paused.
     */
    public static void setRenderingPaused(boolean paused)
    {
        if(sActivity != null)
        {
            if(sActivity.mRenderingPaused && !paused)
            {
                unPauseTimestamp = System.nanoTime();
                // Resetting makes the first frame after unpause reuse the last delta instead of
                // spanning the pause; a 10 s pause would otherwise yield deltaTime of about 10.
                previousFrameTimeNanoseconds = 0;
                // Removing first leaves a single pending callback for this activity.
                Choreographer.getInstance().removeFrameCallback(sActivity);
                Choreographer.getInstance().postFrameCallback(sActivity);
            }
            sActivity.mRenderingPaused = paused;
        }
    }

    /**
     * Double-checked initialization: the first call passes the APK and files paths to native code,
     * creates and registers NativeApplicationImpl and runs app.preInit; every later call only
     * rebinds the context when activity is non-null and returns the existing Application. activity
     * may be null for callers with only a Context.
     */
    public static Application preInit(final Context context, final CoffeeActivity activity) {
        if(sHasPreInit)
        {
            if( activity !=  null )
            {
                sNativeApp.setContext(activity);
            }

            return Application.getInstance();
        }

        synchronized (sLock) {
            if(sHasPreInit)
            {
                if( activity != null )
                {
                    sNativeApp.setContext(activity);
                }

                return Application.getInstance();
            }
            
            ApplicationInfo app_info      = context.getApplicationInfo();

            // The files directory path gets a trailing slash before going to native code with the
            // APK source path.
            String file_path = context.getFilesDir().getAbsolutePath() + '/';

            nativeSetPaths(app_info.sourceDir, file_path);

            if(sNativeApp == null)
            {
                sNativeApp = new NativeApplicationImpl(context.getApplicationContext(), activity);
                Application.setNativeApplication(sNativeApp);
            }
            else if( activity != null )
            {
                sNativeApp.setContext(activity);
            }

            Application app = Application.getInstance();
            
            app.preInit();

            // Set only after app.preInit returns, so if setup throws, the next call runs it again.
            sHasPreInit = true;

            return app;
        }
    }

    /**
     * preInit must run first because everything after uses mApplication or sNativeApp; the frame
     * layout is handed to the native app before the surface view is created.
     */
    public void init() {
        Log.v(TAG, "init()");

        mApplication = CoffeeActivity.preInit(this, this);

        updateAccessibilityParams();

        mApplication.didFinishLaunching();

        // Create and parent all GUI elements.
        ViewGroup.LayoutParams layout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout frameLayout = new MyFrameLayout(this);
        frameLayout.setLayoutParams(layout_params);

        sNativeApp.setFrameLayout(frameLayout);

        mSurfaceView = new RenderSurface(this, sNativeApp);
        mSurfaceView.setVisibility(View.VISIBLE);
        frameLayout.addView(mSurfaceView);

        
        setContentView(frameLayout);
    }

    private void updateAccessibilityParams() {
        // Ratio of current to stable device density: 480 dpi over a stable 420 gives about 1.143,
        // and an unchanged display size gives 1.0.
        final float displayDensity = (float)getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEVICE_STABLE;
        final Configuration config = getResources().getConfiguration();
        // Reports only when either value differs from the last report, so repeated configuration
        // changes do not resend the same numbers.
        if (displayDensity != mReportedDisplayScale || config.fontScale != mReportedFontScale) {
            mApplication.accessibilityParamsChanged(displayDensity, config.fontScale, false, false);
            mReportedDisplayScale = displayDensity;
            mReportedFontScale = config.fontScale;
        }
    }

    public int getStatusBarHeight() {
      int result = 0;
      // Looks up the platform's dimension by name; returns 0 when the resource is absent.
      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
          result = getResources().getDimensionPixelSize(resourceId);
      }
      return result;
    }

    private static final boolean isAndroidEmulator() {
      final String model = Build.MODEL;
      Log.d(TAG, "model=" + model);
      final String product = Build.PRODUCT;
      Log.d(TAG, "product=" + product);
      boolean isEmulator = false;
      if (product != null) {
         isEmulator = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
      }
      Log.d(TAG, "isEmulator=" + isEmulator);
      return isEmulator;
    }

    public static native void nativeSetPaths(final String apk_path, final String external_path);

    // Blocks current thread to run runnable.
    public static void blockingRunOnMain(final Runnable runnable) {

        // we are already on the main thread, no need to dispatch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the call runs directly; waiting here would deadlock, because the
            // main thread could not process the posted messages.
            runnable.run();
            return;
        }

        final MainRunMonitor lock = new MainRunMonitor();
        final Handler handler = new Handler(Looper.getMainLooper());
        // Both runnables go to the same main-thread handler and run in posting order, so the
        // completion flag is set only after runnable has finished.
        handler.post(runnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    lock.mRunComplete = true;
                    lock.notify();
                }
            }
        });

        boolean wasInterrupted = false;
        try {
            synchronized (lock) {
                // The loop re-checks the flag after each wake, so a spurious wake-up does not end
                // the wait early.
                while (!lock.mRunComplete) {
                    try {
                        lock.wait();
                    } catch (final InterruptedException ex) {
                        // An interrupt does not end the wait; it is remembered and restored on the
                        // thread once the runnable has completed.
                        wasInterrupted = true;
                    }
                }
            }
        } finally {
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Its flag is read and written only while holding its own monitor.
     */
    private static class MainRunMonitor {
        private boolean mRunComplete = false;
    }

    private class MyFrameLayout extends FrameLayout
    {
        public MyFrameLayout(Context context)
        {
            super(context);
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            // System window insets are sent to the Application in top, bottom, left, right order.
            mApplication.windowInsetsChanged(insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetBottom(), insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetRight());
            // Consumed so the children, including the surface view, get insets with zero system
            // window values.
            return insets.consumeSystemWindowInsets();
        }
    }

    /**
     * Immutable record of one result deferred while the activity was not ready.
     */
    class ActivityResult
    {
        public final int requestCode;
        public final Intent data;
        public final int resultCode;

        public ActivityResult(int _requestCode, int _resultCode, Intent _data)
        {
            requestCode = _requestCode;
            resultCode = _resultCode;
            data = _data;
        }
    }
}
