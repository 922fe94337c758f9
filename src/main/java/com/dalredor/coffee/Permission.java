/*
 * Names ten permission kinds, covering storage, location, camera, audio, Bluetooth and
 * notifications.
 */
package com.dalredor.coffee;

public enum Permission {
    EXTERNAL_STORAGE,
    LOCATION_FINE,
    LOCATION_COARSE,
    LOCATION_BACKGROUND,
    CAMERA,
    RECORD_AUDIO,
    BLUETOOTH_SCAN,
    BLUETOOTH_CONNECT,
    BLUETOOTH_ADVERTISE,
    POST_NOTIFICATIONS
}
