package com.dalredor.coffee;

/**
 * Alignment of content within its available area.
 */
public enum HorizontalAlign {
    /**
     * /brief Alignment left of available area
     */
    LEFT,
    /**
     * /brief Alignment right of available area
     */
    RIGHT,
    /**
     * /brief Alignment centered in available area
     */
    CENTER,
    /**
     * /brief Alignment justified across available area
     */
    JUSTIFY ;
}
