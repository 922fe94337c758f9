/*
 * Four page corners in image coordinates. The class can make a scaled and translated copy and
 * measure how far two quads differ, summed over all corners.
 */
package se.galdevik.link.engine;

public class PaperPoints {

    public final Point2D ulc;
    public final Point2D urc;
    public final Point2D lrc;
    public final Point2D llc;

    /**
     * Arguments come in the order upper-left, upper-right, lower-left, lower-right, which differs
     * from the field order.
     */
    public PaperPoints(Point2D ulc, Point2D urc, Point2D llc, Point2D lrc) {
        this.ulc = ulc;
        this.urc = urc;
        this.llc = llc;
        this.lrc = lrc;
    }

    /**
     * Scales each coordinate, then adds the offset. For example, (10, 20) with sx=2, sy=3, tx=5,
     * ty=1 becomes (25, 61).
     */
    public PaperPoints(PaperPoints pp, float sx, float sy, float tx, float ty) {
        this.ulc = new Point2D(pp.ulc.x*sx+tx, pp.ulc.y*sy+ty);
        this.urc = new Point2D(pp.urc.x*sx+tx, pp.urc.y*sy+ty);
        this.lrc = new Point2D(pp.lrc.x*sx+tx, pp.lrc.y*sy+ty);
        this.llc = new Point2D(pp.llc.x*sx+tx, pp.llc.y*sy+ty);
    }

    /**
     * A null argument yields 0. Otherwise it sums the absolute x and y differences of the four
     * corners and truncates toward zero, so 3.9 becomes 3.
     */
    public int manhattanDiff(PaperPoints pp) {
        if (pp == null)
            return 0;
        return (int)
                (   Math.abs(ulc.x - pp.ulc.x) +
                        Math.abs(urc.x - pp.urc.x) +
                        Math.abs(lrc.x - pp.lrc.x) +
                        Math.abs(llc.x - pp.llc.x) +
                        Math.abs(ulc.y - pp.ulc.y) +
                        Math.abs(urc.y - pp.urc.y) +
                        Math.abs(lrc.y - pp.lrc.y) +
                        Math.abs(llc.y - pp.llc.y)
                );
    }
}
