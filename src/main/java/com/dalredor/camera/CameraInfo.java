/*
 * Finds the largest JPEG output sizes among the device's back-facing cameras once, and caches them
 * in portrait orientation for the package-private getters. init() asks the camera system service
 * for each back camera's largest high-resolution and regular JPEG sizes, using getLargest, and
 * then takes the largest of each kind across those cameras. One debug log entry per pass lists
 * each back camera's sensor areas and sizes. The getters call init() first, so the query runs
 * lazily on first use and is retried later if it failed or found no cameras.
 */
package com.dalredor.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import androidx.annotation.Nullable;

import com.dalredor.coffee.NativeRect;

import java.util.Arrays;

public class CameraInfo {
    static final String TAG = "CameraInfo";

    /**
     * Flag for double-checked locking in init(). It becomes true only after a pass that finds at
     * least one camera id and throws nothing, and because it is volatile, the field writes made
     * before it are visible to any thread that reads true.
     */
    private volatile Boolean mInit = false;
    /**
     * Largest high-resolution JPEG size across the back cameras, in portrait; it falls back to the
     * regular size when no back camera reports high-resolution sizes.
     */
    private Size mMaxHighResolution = null;
    /**
     * Largest regular JPEG size across the back cameras, in portrait; null if none reported any.
     */
    private Size mMaxResolution = null;
    private @Nullable NativeRect mPreviewCropRect = null;

    /**
     * Sorts the given array in place by pixel area, largest first with nulls last, so the caller's
     * array order changes, and returns the first element. It returns null for a null or empty
     * array or for one holding only nulls. Ties keep their input order because Arrays.sort on
     * objects is stable. For example, [1920x1080, null, 4000x3000] becomes [4000x3000, 1920x1080,
     * null] and 4000x3000 is returned.
     */
    public static @Nullable Size getLargest(final Size[] sizes) {
        if (sizes == null || sizes.length <= 0) {
            return null;
        }

        Arrays.sort(sizes, (lhs, rhs) -> {
            // The same reference, including both null, counts as equal, and a single null sorts
            // after any size.
            if (lhs == rhs) {
                return 0;
            } else if (rhs == null) {
                return -1;
            } else if (lhs == null) {
                return 1;
            } else {
                return Integer.compare(rhs.getWidth() * rhs.getHeight(), lhs.getWidth() * lhs.getHeight());
            }
        });

        return sizes[0];
    }

    /**
     * Swaps width and height when the size is landscape or square, so 4000x3000 becomes 3000x4000
     * while 3000x4000 comes back unchanged; null passes through.
     */
    public static @Nullable Size asPortrait(final @Nullable Size size) {
        if (size == null || size.getWidth() < size.getHeight()) {
            return size;
        }

        return new Size(size.getHeight(), size.getWidth());
    }

    public static boolean mightRequireCropFix() {
        return false;
    }

    /**
     * Centers inner inside outer: each offset is half the leftover width or height, truncated to
     * int, and the rectangle keeps inner's size. For example, outer 3000x4000 and inner 2448x3264
     * give x=276, y=368, w=2448, h=3264, and an odd leftover of 1 pixel gives 0.5, which truncates
     * to 0.
     */
    public static NativeRect calculateCropRect(final Size outer, final Size inner) {
        final float x = (outer.getWidth() - inner.getWidth()) / 2.f;
        final float y = (outer.getHeight() - inner.getHeight()) / 2.f;
        final float w =  inner.getWidth();
        final float h =  inner.getHeight();

        return new NativeRect((int)x, (int)y, (int)w, (int)h);
    }

    private void init() {

        if (mInit) {
            return;
        }

        synchronized (this) {
            // Checks again under the lock, since another thread may have finished init() while
            // this one waited.
            if (mInit) {
                return;
            }

            final CameraManager manager = (CameraManager)CameraAddon.getCurrentContext().getSystemService(Context.CAMERA_SERVICE);

            try {
                final String[] cameraIds = manager.getCameraIdList();

                // Returns without setting mInit, so the next getter call queries the cameras
                // again.
                if (cameraIds.length == 0) {
                    return;
                }

                // One slot per camera id, in the same order as cameraIds; slots of skipped cameras
                // stay null and getLargest sorts them last.
                final Size[] bestSize = new Size[cameraIds.length];
                final Size[] bestHiResSize = new Size[cameraIds.length];

                final StringBuilder builder = new StringBuilder();

                for (int i = 0; i < cameraIds.length; i++) {
                    final String camera = cameraIds[i];
                    final CameraCharacteristics characteristics = manager.getCameraCharacteristics(camera);

                    final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    // A camera that reports no facing is skipped along with the non-back ones.
                    if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                        continue;
                    }

                    final Rect activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    final Size pixelArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

                    builder.append("Camera: ").append(camera).append("\n");
                    builder.append("SENSOR_INFO_ACTIVE_ARRAY_SIZE: ").append(activeArraySize).append("\n");
                    builder.append("SENSOR_INFO_PIXEL_ARRAY_SIZE:  ").append(pixelArraySize).append("\n");

                    final StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    if (streamConfigurationMap != null) {

                        final Size[] imageHiResSizes = streamConfigurationMap.getHighResolutionOutputSizes(ImageFormat.JPEG);

                        // getLargest returns null for a null array, so this slot stays null when
                        // the camera lists no high-resolution JPEG sizes.
                        bestHiResSize[i] = getLargest(imageHiResSizes);

                        if (imageHiResSizes != null) {
                            builder.append("getHighResolutionOutputSizes(JPEG):\n");

                            for(final Size size : imageHiResSizes) {
                                builder.append("   ").append(size).append("\n");
                            }
                        }

                        final Size[] imageSizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);

                        bestSize[i] = getLargest(imageSizes);

                        if (imageSizes != null) {
                            builder.append("getOutputSizes(JPEG):\n");

                            for(final Size size : imageSizes) {
                                builder.append("   ").append(size).append("\n");
                            }
                        }
                    }
                }

                final Size bestHiResSizeOverall  = getLargest(bestHiResSize);
                final Size bestSizeOverall = getLargest(bestSize);

                if (bestHiResSizeOverall != null) {
                    builder.append("bestHiResSize: ").append(bestHiResSizeOverall).append("\n");
                }

                if (bestSizeOverall != null) {
                    builder.append("bestSize: ").append(bestSizeOverall).append("\n");
                }

                // Because of this fallback, mMaxHighResolution is null only when mMaxResolution is
                // null too.
                mMaxHighResolution = asPortrait(bestHiResSizeOverall != null ? bestHiResSizeOverall : bestSizeOverall);
                mMaxResolution = asPortrait(bestSizeOverall);

                if (mMaxHighResolution != null && mMaxResolution != null && mightRequireCropFix()) {
                    // The crop rectangle is set only when both sizes exist, mightRequireCropFix()
                    // allows it and the sizes differ; equal sizes clear it to null.
                    if (!mMaxHighResolution.equals(mMaxResolution)) {
                        // Center crop of the regular resolution inside the high resolution frame
                        mPreviewCropRect = calculateCropRect(mMaxHighResolution, mMaxResolution);

                        builder.append("mightRequireCropFix: ").append(Build.MANUFACTURER).append("\n");
                        builder.append("mPreviewCropRect: ").append(mPreviewCropRect).append("\n");
                    } else {
                        mPreviewCropRect = null;
                    }
                }

                Log.d(TAG, builder.toString());

            } catch(CameraAccessException | IllegalArgumentException | SecurityException error) {
                // Failures are logged and leave mInit false, so a later getter call runs the query
                // again.
                Log.e(TAG, "CameraInfo.init error: " + error);
                return;
            }

            mInit = true;
        }
    }

    /**
     * Runs the lazy init() first; returns null when no crop rectangle was computed.
     */
    @Nullable NativeRect getPreviewCropRect() {
        init();
        return mPreviewCropRect;
    }

    /**
     * Runs the lazy init() first; returns null if no back camera reported JPEG sizes or the query
     * has not yet succeeded.
     */
    @Nullable Size getMaxResolution() {
        init();
        return mMaxResolution;
    }
}
