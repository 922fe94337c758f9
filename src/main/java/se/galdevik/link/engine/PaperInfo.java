/*
 * Describes one paper code. The enums and int constants give type, size and layout ids, and the
 * native getters return dimensions, marker geometry, ids and product name for the code the object
 * was built with.
 */
package se.galdevik.link.engine;

public class PaperInfo {

    /**
     * Each constant's `type` equals the matching `PAPER_TYPE_*` value, 11 to 16.
     */
    public enum PaperType {
        lined(11),
        squared(12),
        phoneGrid(13),
        dots(14),
        isometric(15),
        flipChart(16);

        public final int type;

        PaperType(int type) { this.type = type; }
    }

    public static final int PAPER_TYPE_LINED       = 11;
    public static final int PAPER_TYPE_SQUARED     = 12;
    public static final int PAPER_TYPE_PHONE_GRID  = 13;
    public static final int PAPER_TYPE_DOTS        = 14;
    public static final int PAPER_TYPE_ISOMETRIC   = 15;
    public static final int PAPER_TYPE_FLIP_CHART  = 16;

    /**
     * Each constant's `type` is the matching `PAPER_SIZE_*` value, 20 to 27. The constants are
     * declared below the enum but are compile-time constants, so they can be used here.
     */
    public enum PaperSize {
        A4(PAPER_SIZE_A4),
        A5(PAPER_SIZE_A5),
        A4_V2(PAPER_SIZE_A4_V2),
        A5_V2(PAPER_SIZE_A5_V2),
        pocket_V2(PAPER_SIZE_POCKET_V2),
        flipChart_V2(PAPER_SIZE_FLIP_CHART_V2),
        A4_V3(PAPER_SIZE_A4_V3),
        A5_V3(PAPER_SIZE_A5_V3);

        public final int type;

        PaperSize(int type) { this.type = type; }
    }

    public static final int PAPER_SIZE_A4             = 20;
    public static final int PAPER_SIZE_A5             = 21;
    public static final int PAPER_SIZE_A4_V2          = 22;
    public static final int PAPER_SIZE_A5_V2          = 23;
    public static final int PAPER_SIZE_POCKET_V2      = 24;
    public static final int PAPER_SIZE_FLIP_CHART_V2  = 25;
    public static final int PAPER_SIZE_A4_V3          = 26;
    public static final int PAPER_SIZE_A5_V3          = 27;

    /**
     * The ordinals (left 0, right 1, none 2) equal the `PAGE_LAYOUT_*` values below.
     */
    public enum PageLayout {
        left,
        right,
        none
    }

    public static final int PAGE_LAYOUT_LEFT  = 0;
    public static final int PAGE_LAYOUT_RIGHT = 1;
    public static final int PAGE_LAYOUT_NONE  = 2;

    /**
     * The code the object was built with; it is the only Java state the native getters have to
     * work from.
     */
    private final int paperCode;

    public PaperInfo(int paperCode) {
        this.paperCode = paperCode;
    }

    /*
     * Returns width and height of paper in millimeters.
     */
    public native Size getPaperDimensionsMM();

    /**
     * Get id of paper type.
     */
    public native int getPaperType();

    /**
     * Get id of paper size if applicable.
     */

    public native int getPaperSize();

    public native int getPaperLayout();

    /*
     * Returns the size of the printed paper markers in millimeters.
     */

    public native Size getMarkerDimensionsMM();

    /*
     * Returns the center position of the given paper marker in millimeters.
     */
    public native Point2D getMarkerCenterMM(int markerNbr);

    public native String getProductName();

    public native float getGetWidthHeightRatio();

}
