/*
 * Immutable bundle of a frame's size, preview orientation and four corner regions, passed to the
 * native page detection calls.
 */
package se.galdevik.link.engine;

public class DetectionParameters {
    /**
     * Indices into `regionCorner`: upper-left, upper-right, lower-left and lower-right.
     */
    public static final int REGION_ULC = 0;
    public static final int REGION_URC = 1;
    public static final int REGION_LLC = 2;
    public static final int REGION_LRC = 3;
    public static final int REGION_COUNT = 4; // Number of regions

    public final VideoRect[] regionCorner;
    public final int imageWidth;
    public final int imageHeight;
    public final int previewOrientation;

    public DetectionParameters(
            VideoRect[] regionCorner,
            int imageWidth,
            int imageHeight,
            int previewOrientation
    ) {
        this.regionCorner = regionCorner;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.previewOrientation = previewOrientation;
    }
}
