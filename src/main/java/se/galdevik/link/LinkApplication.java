/*
 * Application subclass that sets up MultiDex and OpenCV, creates one Database at startup, and
 * keeps a weak reference to a current Activity.
 */
package se.galdevik.link;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import java.lang.ref.WeakReference;

import org.opencv.android.OpenCVLoader;

import se.galdevik.link.model.database.Database;

public class LinkApplication extends Application {
    public static final String KEY_VERSION_CODE = "application_version_code";
    public static final int LOADER_ID_LABELS = 1;
    public static final int LOADER_ID_STACKS = 2;
    public static final int LOADER_ID_PDF = 3;

    private Database mDatabase;
    /**
     * Weak, so holding the Activity here does not stop it from being garbage collected.
     */
    private WeakReference<Activity> mActivity;

    @Override
    public void onCreate() {
        OpenCVLoader.initDebug();
        // Created before super.onCreate and kept for the life of the process; getDatabase returns
        // this same instance.
        mDatabase = new Database(this);
        super.onCreate();
    }

    public Database getDatabase() { return mDatabase; }

    public void setActivity(Activity activity) {
        if (mActivity != null) {
            // clear only drops the old reference; the old Activity itself is not affected.
            mActivity.clear();
        }
        mActivity = new WeakReference<>(activity);
    }

    /**
     * Returns null if no Activity was set or if the one that was set has been collected.
     */
    public Activity getActivity() {
        if (mActivity == null) {
            return null;
        } else {
            return mActivity.get();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so secondary dex classes are available
        // before anything else uses them.
        MultiDex.install(this);
    }
}
