/*
 * Mutable result of page analysis that callers pass to `highResDetectPage` for filling. It holds
 * orientation, paper size and code, marker centers, corner points and ticked check boxes, plus
 * helpers that read these fields.
 */
package se.galdevik.link.engine;

import java.util.ArrayList;

public class PageAnalyzeResult {

    public static final int CAPTURE_ORIENTATION_UNKNOWN = 0;
    public static final int CAPTURE_ORIENTATION_PORTRAIT = 1;
    public static final int CAPTURE_ORIENTATION_REVERSE_PORTRAIT = 2;
    public static final int CAPTURE_ORIENTATION_LANDSCAPE_LEFT = 3;
    public static final int CAPTURE_ORIENTATION_LANDSCAPE_RIGHT = 4;

    /**
     * A `paperCode` equal to this value makes `isWhiteboard` true, and only then does
     * `whiteboardWidthHeightRatio` apply.
     */
    public static final int PAPER_CODE_WHITEBOARD = 642675;

    public static final int CHECK_BOX_TYPE_INVALID = 0;
    public static final int CHECK_BOX_TYPE_MAIL = 17;
    public static final int CHECK_BOX_TYPE_DROPBOX = 18;
    public static final int CHECK_BOX_TYPE_EVERNOTE = 19;

    // result fields
    public boolean paperDetected;
    public int captureOrientation;
    public float paperWidthPixels;
    public float paperHeightPixels;
    public int paperCode;
    public float markerSize;
    public float whiteboardWidthHeightRatio; // only for whiteboard
    /**
     * Both four-element arrays use the order upper-left, upper-right, lower-left, lower-right, as
     * the setters below assign them. The slots stay null until a setter is called.
     */
    public Point2D[] paperMarkerCenters = new Point2D[4];
    public Point2D[] paperCorners = new Point2D[4];
    public ArrayList<Integer> tickedCheckBoxes = new ArrayList<>();

    public void setPaperMarkerCenters(Point2D upperLeftCenter, Point2D upperRightCenter, Point2D lowerLeftCenter, Point2D lowerRightCenter) {
        paperMarkerCenters[0] = upperLeftCenter;
        paperMarkerCenters[1] = upperRightCenter;
        paperMarkerCenters[2] = lowerLeftCenter;
        paperMarkerCenters[3] = lowerRightCenter;
    }

    public void setPaperCorners(Point2D upperLeftCorner, Point2D upperRightCorner, Point2D lowerLeftCorner, Point2D lowerRightCorner) {
        paperCorners[0] = upperLeftCorner;
        paperCorners[1] = upperRightCorner;
        paperCorners[2] = lowerLeftCorner;
        paperCorners[3] = lowerRightCorner;
    }

    /**
     * Duplicates are kept; values are expected to be `CHECK_BOX_TYPE_*` codes.
     */
    public void addTickedCheckBox(int checkBoxType) {
        tickedCheckBoxes.add(checkBoxType);
    }

    public boolean isWhiteboard(){
        return paperCode == PAPER_CODE_WHITEBOARD;
    }

    public boolean isLandscape() {
        // Both landscape codes (3 and 4) count as landscape; unknown and either portrait do not.
        return captureOrientation == CAPTURE_ORIENTATION_LANDSCAPE_LEFT || captureOrientation == CAPTURE_ORIENTATION_LANDSCAPE_RIGHT;
    }
}
