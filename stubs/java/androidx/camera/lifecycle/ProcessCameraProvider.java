/*
 * Stand-in for CameraX, which is not served. The process's camera provider on a device with one
 * back camera (androidx.camera.core.StandInCamera): getInstance's future completes posted on the
 * main looper, hasCamera answers true for the back camera, and binding and unbinding go to that
 * camera.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.StandInFuture;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Binds camera use cases to lifecycle owners.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {
    }

    /** The provider, delivered by a future that completes on the main looper (posted). */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        final StandInFuture<ProcessCameraProvider> future = new StandInFuture<>();
        new Handler(Looper.getMainLooper()).post(() -> future.set(INSTANCE));
        return future;
    }

    /** Unbinds every use case. Main thread only. */
    public void unbindAll() {
        StandInCamera.get().unbindAll();
    }

    /** True for the back camera, the only one. */
    public boolean hasCamera(CameraSelector cameraSelector) throws CameraInfoUnavailableException {
        return cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA;
    }

    /**
     * Binds the use cases to the back camera, active while the owner is started. Main thread
     * only.
     */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector,
                                  UseCase... useCases) {
        return StandInCamera.get().bind(lifecycleOwner, useCases);
    }
}
