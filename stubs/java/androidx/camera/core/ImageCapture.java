/*
 * Stand-in for CameraX, which is not served. The still capture use case of the stand-in camera:
 * to memory it hands over an ImageProxy, to a file it writes a small real JPEG (a grey picture,
 * 640x480 for a 4:3 target aspect, 640x360 for 16:9) and gives its Uri. Results are posted: the
 * work runs on the main looper, the callback on the given executor.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * Takes pictures with a bound, started camera.
 */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    /** The aspect code for 16:9; any other code is taken as 4:3. */
    private static final int ASPECT_16_9 = 1;

    private final int mWidth;
    private final int mHeight;

    private ImageCapture(Builder builder) {
        mWidth = 640;
        mHeight = builder.mAspectRatio == ASPECT_16_9 ? 360 : 480;
    }

    /**
     * Captures into memory: onCaptureSuccess gets an ImageProxy that the callback must close, or
     * onError an ImageCaptureException when not bound or not started.
     */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        StandInCamera.mainHandler().post(() -> {
            final ImageCaptureException error = checkCamera();
            if (error != null) {
                executor.execute(() -> callback.onError(error));
                return;
            }
            final ImageProxy image = new StandInCamera.Image(mWidth, mHeight);
            executor.execute(() -> callback.onCaptureSuccess(image));
        });
    }

    /**
     * Captures into the options' file as a JPEG: onImageSaved gets its file Uri, or onError an
     * ImageCaptureException (also when the file cannot be written).
     */
    public void takePicture(OutputFileOptions outputFileOptions, Executor executor,
                            OnImageSavedCallback callback) {
        StandInCamera.mainHandler().post(() -> {
            ImageCaptureException error = checkCamera();
            if (error == null) {
                try {
                    writeJpeg(outputFileOptions.mFile);
                } catch (IOException | RuntimeException e) {
                    error = new ImageCaptureException(
                            "Stand-in could not save the picture to " + outputFileOptions.mFile + ": " + e.getMessage(), e);
                }
            }
            if (error != null) {
                final ImageCaptureException failure = error;
                executor.execute(() -> callback.onError(failure));
                return;
            }
            final OutputFileResults results = new OutputFileResults(Uri.fromFile(outputFileOptions.mFile));
            executor.execute(() -> callback.onImageSaved(results));
        });
    }

    /** Main looper: null when a capture can run now. */
    private ImageCaptureException checkCamera() {
        final StandInCamera camera = boundCamera();
        if (camera == null) {
            return new ImageCaptureException("Stand-in capture is not bound to the camera", null);
        }
        if (!camera.isActive()) {
            return new ImageCaptureException("Stand-in camera is bound but not started", null);
        }
        return null;
    }

    private void writeJpeg(File file) throws IOException {
        final Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.eraseColor(Color.GRAY);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("the stand-in made no JPEG of the picture");
            }
        } finally {
            bitmap.recycle();
        }
    }

    public static final class Builder {
        private int mAspectRatio = 0;

        public Builder() {
        }

        /** Accepted; the stand-in's pictures do not depend on it. */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        /** Accepted; the stand-in has only one mode. */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        /** 0 for 4:3, 1 for 16:9. */
        public Builder setTargetAspectRatio(int aspectRatio) {
            mAspectRatio = aspectRatio;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(this);
        }
    }

    /**
     * Where a picture is saved: a file.
     */
    public static final class OutputFileOptions {
        final File mFile;

        private OutputFileOptions(File file) {
            mFile = file;
        }

        public static final class Builder {
            private final File mFile;

            public Builder(File file) {
                mFile = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(mFile);
            }
        }
    }

    /**
     * What a saved picture gives: its Uri (Uri.fromFile of the options' file).
     */
    public static final class OutputFileResults {
        private final Uri mSavedUri;

        OutputFileResults(Uri savedUri) {
            mSavedUri = savedUri;
        }

        public Uri getSavedUri() {
            return mSavedUri;
        }
    }

    /**
     * Hears the end of a capture into a file.
     */
    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    /**
     * Hears the end of a capture into memory.
     */
    public abstract static class OnImageCapturedCallback {
        /** The image is the callback's to close; by default it is closed at once. */
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }
}
