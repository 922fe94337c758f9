package com.dalredor.coffee;

/**
 * Timezone name formats from shortest to longest.
 */
public enum FormatType {
    /**
     * /brief iana timezone ID is copied
     */
    SHORT,
    /**
     * /brief example: MEST (mid europe summertime)
     */
    MEDIUM,
    /**
     * /brief example: Central European Summer Time;
     */
    LONG,
    /**
     * /brief same as long, but + "time" appended
     */
    FULL ;
}
