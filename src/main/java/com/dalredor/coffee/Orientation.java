/*
 * Lists fourteen screen orientation choices, from LOCKED and UNSPECIFIED to variants driven by the
 * sensor or the user.
 */
package com.dalredor.coffee;

public enum Orientation {
    LOCKED,
    UNSPECIFIED,
    FULLSENSOR,
    FULLUSER,
    LANDSCAPE,
    PORTRAIT,
    REVERSELANDSCAPE,
    REVERSEPORTRAIT,
    SENSOR,
    SENSORLANDSCAPE,
    SENSORPORTRAIT,
    USER,
    USERLANDSCAPE,
    USERPORTRAIT
}
