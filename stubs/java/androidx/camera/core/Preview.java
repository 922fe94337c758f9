/*
 * Stand-in for CameraX, which is not served. The preview use case: once bound, the stand-in
 * camera posts a SurfaceRequest to its SurfaceProvider on the main looper (1440x1080 for a 4:3
 * target aspect, 1920x1080 for 16:9) and ends it when the preview is unbound.
 */
package androidx.camera.core;

import android.util.Size;

/**
 * Shows the camera's picture on a surface that a SurfaceProvider hands over.
 */
public final class Preview extends UseCase {
    /** The aspect code for 16:9; any other code is taken as 4:3. */
    private static final int ASPECT_16_9 = 1;

    private final Size mResolution;
    /** Main looper only. */
    private SurfaceProvider mSurfaceProvider = null;
    private SurfaceRequest mRequest = null;

    private Preview(Builder builder) {
        mResolution = builder.mAspectRatio == ASPECT_16_9 ? new Size(1920, 1080) : new Size(1440, 1080);
    }

    /**
     * Sets (or with null clears) the provider. While bound, a new request is posted to it and
     * the previous request ends. Must be called on the main thread.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        mSurfaceProvider = surfaceProvider;
        if (boundCamera() != null) {
            sendRequest();
        }
    }

    @Override
    void onBound(StandInCamera camera) {
        super.onBound(camera);
        sendRequest();
    }

    @Override
    void onUnbound() {
        super.onUnbound();
        endRequest();
    }

    private void sendRequest() {
        endRequest();
        final SurfaceProvider provider = mSurfaceProvider;
        if (provider == null) {
            return;
        }
        final SurfaceRequest request = new SurfaceRequest(mResolution);
        mRequest = request;
        StandInCamera.mainHandler().post(() -> {
            if (!request.isEnded()) {
                provider.onSurfaceRequested(request);
            }
        });
    }

    private void endRequest() {
        if (mRequest != null) {
            mRequest.end();
            mRequest = null;
        }
    }

    /**
     * Receives the preview's surface requests on the main looper.
     */
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public static final class Builder {
        private int mAspectRatio = 0;

        public Builder() {
        }

        /** Accepted; the stand-in's requests do not depend on it. */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        /** 0 for 4:3, 1 for 16:9. */
        public Builder setTargetAspectRatio(int aspectRatio) {
            mAspectRatio = aspectRatio;
            return this;
        }

        public Preview build() {
            return new Preview(this);
        }
    }
}
