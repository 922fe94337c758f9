/*
 * Two temperature scales as plain constants, with no conversion logic.
 */
package com.dalredor.coffee;

public enum TemperatureUnit {
    CELSIUS,
    FAHRENHEIT,
}
