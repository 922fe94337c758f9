/*
 * Wraps one camera result, either a CameraX saved-file result or an analysis ImageProxy, together
 * with a sensor orientation and Metadata. Two factories build each kind; the constructor is
 * private. destroy closes the ImageProxy at most once, and finalize calls it if the owner does
 * not.
 */
package com.dalredor.camera;

import android.view.Surface;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;

public class CameraFrameImpl extends CameraFrame {
    /**
     * Shared frame with no payload, zero size and cancelled set; destroying it does nothing.
     */
    public static final CameraFrame ErrorCameraFrame = new CameraFrameImpl(null, null, Orientation.R0, new Metadata(0, 0, Orientation.R0, "", false, true));

    private final ImageCapture.OutputFileResults mOutputFileResults;
    private final ImageProxy mImageProxy;
    private final Orientation mSensorOrientation;
    private final Metadata mMetadata;
    private boolean mDestroyed = false;

    private CameraFrameImpl(ImageCapture.OutputFileResults outputFileResults, ImageProxy imageProxy,
                            Orientation sensorOrientation, Metadata metadata) {
        mOutputFileResults = outputFileResults;
        mImageProxy = imageProxy;
        mSensorOrientation = sensorOrientation;
        mMetadata = metadata;
    }

    /**
     * Unknown values map to R0.
     */
    private static Orientation ToOrientation(int displayRotation) {
        switch (displayRotation) {
            case Surface.ROTATION_0:
            default:
                return Orientation.R0;
            case Surface.ROTATION_90:
                return Orientation.R90;
            case Surface.ROTATION_180:
                return Orientation.R180;
            case Surface.ROTATION_270:
                return Orientation.R270;
        }
    }

    public static CameraFrameImpl createForFileOutput(ImageCapture.OutputFileResults result, androidx.camera.core.Camera camera, int displayRotation) {
        Orientation orientation = ToOrientation(displayRotation);
        // Saved files get 0x0 size and R0 sensor orientation; the path comes from the saved URI.
        Metadata metadata = new Metadata(0, 0, orientation, result.getSavedUri().getPath(),
                true, false);
        return new CameraFrameImpl(result, null,
                Orientation.R0, metadata);
    }

    public static CameraFrame createForImageOutput(ImageProxy image, androidx.camera.core.Camera camera, int displayRotation) {
        int rotationDeg = camera.getCameraInfo().getSensorRotationDegrees();
        Orientation rotation = Orientation.R0;
        // Buckets the sensor angle: 90 to 179 gives R90, 180 to 269 R180, 270 to 359 R270, and
        // anything else R0; e.g. 270 gives R270.
        if (rotationDeg >= 90 && rotationDeg < 360) {
            if (rotationDeg < 180) {
                rotation = Orientation.R90;
            } else if (rotationDeg < 270) {
                rotation = Orientation.R180;
            } else if (rotationDeg < 360) {
                rotation = Orientation.R270;
            }
        }
        Metadata metadata = new Metadata(image.getWidth(),
                image.getHeight(), ToOrientation(displayRotation), "",
                true, false);
        return new CameraFrameImpl(null, image,
                rotation, metadata);
    }

    @Override
    public byte[] copyData() {
        // Always empty; pixel access goes through getUnsafe instead.
        return new byte[0];
    }

    @Override
    public Orientation getSensorOrientation() {
        return mSensorOrientation;
    }

    @Override
    public Metadata getMetadata() {
        return mMetadata;
    }

    @Override
    public void destroy() {
        // The flag makes repeat calls, including the one from finalize, do nothing.
        if (!mDestroyed) {
            mDestroyed = true;
            if (mImageProxy != null) {
                mImageProxy.close();
            }
        }
    }

    public Object getUnsafe() {
        // Returns the ImageProxy for analysis frames, the file results for saved frames, and null
        // for ErrorCameraFrame; callers must cast.
        return mImageProxy != null ? mImageProxy : mOutputFileResults;
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
    }
}
