/*
 * Enumerates the camera capabilities: still capture and frame analysis.
 */
package com.dalredor.camera;

/**
 * Camera features
 */
public enum CameraFeature {
    IMAGE_CAPTURE,
    IMAGE_ANALYZE;

}
