/*
 * Abstract entry point to a platform camera: it reports availability and whether native pictures
 * are passed by file, creates capture streams, takes still pictures and exposes an optional
 * preview crop rectangle.
 */
package com.dalredor.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalredor.coffee.NativeRect;

public abstract class CameraLink {
    public abstract boolean isAvailable();

    public abstract boolean isNativePicturePassedByFile();

    public abstract PlatformCaptureStream createCaptureStream();

    public abstract void takePicture(@NonNull CompletedCallback delegate, @Nullable String path, boolean saveExif);

    public abstract @Nullable NativeRect getPreviewCropRect();
}
