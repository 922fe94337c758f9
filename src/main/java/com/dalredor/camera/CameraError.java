/*
 * Enumerates the failure kinds camera code reports to its callers.
 */
package com.dalredor.camera;

/**
 * Camera errors
 */
public enum CameraError {
    UNKOWNERROR,
    CAMERANOTAVAILABLE,
    CAMERALOST;

}
