/*
 * Stand-in for CameraX, which is not served. Torch and focus requests on the stand-in back
 * camera; their futures complete on the main looper.
 */
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Requests to a bound camera. Each future fails with an IllegalStateException when the camera is
 * not active (not bound, or its lifecycle owner not started).
 */
public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);

    /**
     * Completes with a successful result after a short delay. A later startFocusAndMetering or
     * cancelFocusAndMetering cancels a pending one (get() then throws CancellationException), and
     * unbinding or stopping the camera fails it.
     */
    ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action);

    /** Cancels a pending focus action, then completes. */
    ListenableFuture<Void> cancelFocusAndMetering();
}
