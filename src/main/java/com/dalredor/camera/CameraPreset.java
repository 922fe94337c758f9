/*
 * Capture presets; PlatformCaptureStream.start takes them as a set, so several can be combined.
 */
package com.dalredor.camera;

public enum CameraPreset {
    VIDEO, PHOTO, ANALYZE
}
