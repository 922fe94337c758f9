package com.dalredor.camera;

/**
 * Orientation for rendering camera surface in relation to native platform
 */
public enum Orientation {
    /**
     * Only these eight combinations exist. There is no flipped 180 and no rotated vertical flip.
     */
    R0, R90, R180, R270, HFLIP, HFLIPR90, HFLIPR270, VFLIP
}
