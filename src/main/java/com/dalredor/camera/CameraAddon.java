/*
 * Plugs camera support into the host activity: it registers a CameraLinkImpl as the process-wide
 * camera link, asynchronously obtains the CameraX provider for it, and forwards lifecycle
 * callbacks, activity results and configuration changes to it. CameraLinkImpl serves single still
 * pictures by launching an external capture activity that writes to a file, then reads the file's
 * EXIF data, optionally rotates the file upright and reports through the stored callback. It also
 * creates capture streams, tracks them by weak reference under a lock on the list, and passes
 * lifecycle and display-rotation changes to each live one.
 */
package com.dalredor.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalredor.coffee.CoffeeActivity;
import com.dalredor.coffee.NativeRect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class CameraAddon extends CoffeeActivity.Addon {

    static final String TAG = "CameraAddon";
    /**
     * Derived from the tag's hash so onActivityResult can pick out the result of the intent
     * launched by takePicture.
     */
    public static final int REQUEST_CODE = Math.abs(TAG.hashCode());
    CameraLinkImpl link = new CameraLinkImpl();
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture = null;

    static CoffeeActivity getCurrentContext() {
        return CoffeeActivity.getActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The link passes each lifecycle event on to every live stream it tracks.
        link.onLifecycleEvent(Lifecycle.Event.ON_CREATE);
        // Makes the link reachable from native code through Camera.getInstance.
        Camera.setInstance(link);

        Context context = CoffeeActivity.getContext();

        // The provider arrives asynchronously on the main executor. Until then mCameraProvider is
        // null, and streams created earlier receive null and report CAMERANOTAVAILABLE on start.
        cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        cameraProviderFuture.addListener(() -> {
            try {
                link.mCameraProvider = cameraProviderFuture.get();

            } catch (ExecutionException | InterruptedException e) {
                // On failure the provider stays null; streams report it when started.
                e.printStackTrace();
                Log.d(TAG, "provider failed: " + e);

            }
        }, ContextCompat.getMainExecutor(context));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of other requests are ignored here; only the capture intent's result reaches
        // onTakePicture.
        if (requestCode == REQUEST_CODE) {
            link.onTakePicture(resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        link.onLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onPause() {
        super.onPause();
        link.onLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        link.onLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onStop() {
        super.onStop();
        link.onLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        link.onLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // A picture request still open when the activity dies gets a failure result (sizes -1, not
        // done, not cancelled) so the caller is not left waiting.
        if (link.mPendingCallback != null) {
            link.mPendingCallback.completed(new byte[0], new Metadata(-1, -1, Orientation.R90, "",  false, false));
        }
    }

    @Override
    protected void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The Configuration value is handed over, but the link reads the display rotation itself.
        link.onOrientationChanged(newConfig.orientation);
    }


    /**
     * LooperExecuter executes runnables on the specified Looper.
     */
    static class LooperExecuter implements Executor {

        /**
         * Bound to the looper given at construction; execute only posts, so each runnable runs
         * later on that looper's thread, in posting order.
         */
        public final Handler handler;

        /**
         * Only meaningful on a thread that has a prepared Looper.
         */
        static LooperExecuter CurrentLooperExecutor() {
            return new LooperExecuter(Looper.myLooper());
        }

        static LooperExecuter MainLooperExecutor() {
            return new LooperExecuter(Looper.getMainLooper());
        }

        LooperExecuter(@NonNull Looper looper) {
            this.handler = new Handler(looper);
        }

        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }
    }

    static class CameraLinkImpl extends CameraLink {
        /**
         * Weak references let streams no longer held elsewhere be collected; cleared entries are
         * pruned whenever the list is walked, always while synchronized on the list.
         */
        private final ArrayList<WeakReference<PlatformCaptureStreamImpl>> mStreams = new ArrayList<>();
        /**
         * Non-null only while a capture activity is open; it limits the link to one picture
         * request at a time.
         */
        private CompletedCallback mPendingCallback = null;
        /**
         * Null until the provider future completes; streams created before then receive null.
         */
        private ProcessCameraProvider mCameraProvider = null;
        private CameraInfo mInfo = new CameraInfo();

        @Override
        public boolean isAvailable() {
            // True when at least one installed activity handles the image-capture intent.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            return intent.resolveActivity(CameraAddon.getCurrentContext().getPackageManager()) != null;
        }

        /**
         * Written by takePicture and read by onTakePicture for the same request.
         */
        private boolean mCorrectOrientation;
        private String mPendingImagePath;


        @Override
        public void takePicture(@NonNull CompletedCallback callback,
                                String filePath,
                                boolean correctOrientation) {
            // A request already in flight, or no capture app, is answered at once with the failure
            // metadata: sizes -1, empty path, done and cancelled both false.
            if (mPendingCallback != null || !isAvailable()) {
                callback.completed(new byte[0], new Metadata(-1, -1, Orientation.R90, "", false, false));
                return;
            }

            CoffeeActivity context = getCurrentContext();
            File dstFile;
            File subDir = null;
            // With no path given, the file goes in the "public" folder under the app's files dir,
            // named "IMG-" plus the yyyyMMdd-HHmmss time and ".jpg".
            if (filePath != null && filePath.length() > 0) {
                dstFile = new File(filePath);
                subDir = dstFile.getParentFile();
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                String currentDateTimeString = sdf.format(new Date());
                subDir = new File(context.getFilesDir(), "public");
                dstFile = new File(subDir, "IMG-" + currentDateTimeString + ".jpg");
            }
            if (!subDir.exists()) {
                // mkdir creates only the last folder level.
                subDir.mkdir();
            }
            try {
                // Creates the empty target up front; a failure is only logged and the request goes
                // on.
                dstFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            mCorrectOrientation = correctOrientation;
            mPendingImagePath = dstFile.getAbsolutePath();
            Uri imageUri = null;

            try {
                // The authority is the package name plus ".provider", which must match a
                // FileProvider the app declares covering this path, otherwise getUriForFile throws
                // and the request fails.
                imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", dstFile);
            } catch (Exception ex) {
                Log.e(TAG, "getUriForFile", ex);
                callback.completed(new byte[0], new Metadata(-1, -1, Orientation.R90, "", false, false));
                return;
            }

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Every activity able to handle the intent gets read and write access to the URI, so
            // whichever camera app is chosen can write the file.
            List<ResolveInfo> resInfoList =
                    context.getPackageManager()
                            .queryIntentActivities(takePictureIntent, PackageManager.MATCH_ALL);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                Log.d(TAG, "grantUriPermission: " + packageName);
                context.grantUriPermission(packageName, imageUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // Set before the launch so the result can find it; onTakePicture or a failed launch
            // clears it.
            mPendingCallback = callback;
            try {
                // The result comes back through CameraAddon.onActivityResult into onTakePicture.
                context.startActivityForResult(takePictureIntent, CameraAddon.REQUEST_CODE);
            } catch (Exception e) {
                Log.e(TAG, "startActivity", e);
                mPendingCallback = null;
                callback.completed(new byte[0], new Metadata(-1, -1, Orientation.R90, "", false, false));
            }

        }

        @Override
        public PlatformCaptureStream createCaptureStream() {
            // The display rotation is a Surface ROTATION constant; the aspect comes from the
            // camera's largest resolution when known, otherwise from the display size.
            int displayAngle = getDisplayRotation();
            Size nativeSize = mInfo.getMaxResolution();
            int initialAspect = nativeSize != null ? getClosestAspect(nativeSize.getWidth(),
                    nativeSize.getHeight()) : getDisplayAspect();
            // The stream gets removeStream so it can unregister itself from mStreams.
            PlatformCaptureStreamImpl stream = new PlatformCaptureStreamImpl(mCameraProvider, displayAngle,
                    initialAspect,
                    nativeSize, this::removeStream);
            synchronized (mStreams) {
                mStreams.add(new WeakReference<>(stream));
            }
            return stream;
        }

        @Override
        public boolean isNativePicturePassedByFile() {
            // Pictures reach the caller as a file path in Metadata; byte arrays passed to
            // callbacks are always empty.
            return true;
        }

        @Override
        public NativeRect getPreviewCropRect() {
            return mInfo.getPreviewCropRect();
        }

        /**
         * Decodes the whole file into memory, rotates it with a matrix, and re-encodes it as JPEG
         * at quality 100 over the same path; decode and compress times are logged.
         */
        void rotateImage(String path, float angle) {
            long start = System.nanoTime();
            Bitmap source = BitmapFactory.decodeFile(path);
            double decodeMs = (System.nanoTime() - start) / (1e6);
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            Bitmap rotatedBitmap = Bitmap.createBitmap(source,
                    0,
                    0,
                    source.getWidth(),
                    source.getHeight(),
                    matrix,
                    false);
            long compressStart = System.nanoTime();
            try (FileOutputStream out = new FileOutputStream(path)) {
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            double compressMs = (System.nanoTime() - compressStart) / (1e6);
            double totalMs = (System.nanoTime() - start) / (1e6);
            Log.d(TAG, "rotateImage: " + totalMs + " ms. " + "Compress: " + compressMs + " ms, decode: " + decodeMs + " ms");
        }

        void onTakePicture(int resultCode, Intent data) {
            // No stored callback means no request is open or it was already answered, so the
            // result is dropped.
            CompletedCallback callback = mPendingCallback;
            if (callback == null) {
                return;
            }

            String imagePath = mPendingImagePath;
            // Cleared before any work so a repeat result is ignored and a new takePicture can
            // start.
            mPendingCallback = null;
            mPendingImagePath = null;

            Orientation orientation = Orientation.R0;
            int width = -1;
            int height = -1;
            // An IOException below leaves width and height at -1 and orientation at R0; the
            // callback is still called.
            try {
                long ts = System.nanoTime();
                ExifInterface exif = new ExifInterface(imagePath);
                ts = System.nanoTime() - ts;
                Log.d(TAG, "ExifInterface: " + ts / (1e6) + " ms");
                // Missing size tags read as -1.
                width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
                height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
                int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                orientation = exifToOrientation(ori);
                if (mCorrectOrientation) {
                    switch (orientation) {
                        case R90:
                            rotateImage(imagePath, 90.0f);
                            break;
                        case R180:
                            rotateImage(imagePath, 180.f);
                            break;
                        case R270:
                            rotateImage(imagePath, 270.f);
                            break;
                        default:
                            break;
                    }
                    // The rotated file's pixels are upright, a quarter turn swaps its sizes, and it
                    // has no orientation tag, so R0 is reported.
                    if (orientation == Orientation.R90 || orientation == Orientation.R270) {
                        // Example: a 4000x3000 file tagged R90 is rotated and reported as 4000
                        // high by 3000 wide.
                        int turnedWidth = height;
                        height = width;
                        width = turnedWidth;
                    }
                    orientation = Orientation.R0;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any result code other than OK or CANCELED gives done and cancelled both false; the
            // path is passed only when done.
            boolean done = resultCode == Activity.RESULT_OK;
            boolean cancelled = resultCode == Activity.RESULT_CANCELED;
            callback.completed(new byte[0],
                    new Metadata(width, height, orientation, !done ? "" : imagePath, done, cancelled));
        }

        /**
         * ORIENTATION_UNDEFINED and any unknown value fall through to R0.
         */
        Orientation exifToOrientation(int value) {
            switch (value) {
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    return Orientation.R0;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return Orientation.R90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return Orientation.R180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return Orientation.R270;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    return Orientation.HFLIP;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return Orientation.VFLIP;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return Orientation.HFLIPR270;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return Orientation.HFLIPR90;
            }
        }

        /**
         * Stops at the first match; cleared references met before it are pruned, and decrementing
         * i keeps the next entry from being skipped after removal shifts the list.
         */
        void removeStream(PlatformCaptureStreamImpl stream) {
            synchronized (mStreams) {
                for (int i = 0; i < mStreams.size(); ++i) {
                    WeakReference<PlatformCaptureStreamImpl> ref = mStreams.get(i);
                    PlatformCaptureStreamImpl tracked = ref.get();
                    if (tracked == null) {
                        mStreams.remove(ref);
                        --i;
                        continue;
                    }
                    if (tracked == stream) {
                        mStreams.remove(ref);
                        break;
                    }
                }
            }
        }

        /**
         * Each stream's handler runs while the list lock is held.
         */
        void onLifecycleEvent(Lifecycle.Event event) {

            synchronized (mStreams) {
                for (int i = 0; i < mStreams.size(); ++i) {
                    WeakReference<PlatformCaptureStreamImpl> ref = mStreams.get(i);
                    PlatformCaptureStreamImpl tracked = ref.get();
                    if (tracked == null) {
                        mStreams.remove(ref);
                        --i;
                        continue;
                    }
                    tracked.onApplicationLifecycleEvent(event);
                }
            }
        }

        public void onOrientationChanged(int orientation) {
            // Passes the current display rotation to every live stream
            int displayAngle = getDisplayRotation();
            synchronized (mStreams) {


                for (int i = 0; i < mStreams.size(); ++i) {
                    WeakReference<PlatformCaptureStreamImpl> ref = mStreams.get(i);
                    PlatformCaptureStreamImpl tracked = ref.get();
                    if (tracked == null) {
                        mStreams.remove(ref);
                        --i;
                        continue;
                    }
                    tracked.onOrientationChanged(displayAngle);
                }
            }
        }

        private static int getDisplayRotation() {
            WindowManager wm = ((WindowManager) getCurrentContext().getSystemService(
                    Context.WINDOW_SERVICE));
            Display display = wm.getDefaultDisplay();
            // Returns a Surface ROTATION constant (0 to 3), not degrees.
            return display.getRotation();
        }

        /**
         * Aspect code of the default display's size, in the same 0/1 form that getClosestAspect
         * returns.
         */
        private static int getDisplayAspect() {
            Display d = ((WindowManager) getCurrentContext().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            d.getSize(size);
            return getClosestAspect(size.x, size.y);
        }

        // 0 for a ratio closer to 4:3, 1 for one closer to 16:9
        private static int getClosestAspect(int width, int height) {
            // Dividing the longer side by the shorter makes the result the same for portrait and
            // landscape. Example: 1920x1080 gives 1.78, so 1; 640x480 gives 1.33, so 0; an exact
            // tie also gives 1.
            float fAspect = width > height ? (float) width / height : (float) height / width;
            return Math.abs(fAspect - 1.3333334f) <
                    Math.abs(fAspect - 1.7777778f) ? 0 : 1;
        }
    }
}
