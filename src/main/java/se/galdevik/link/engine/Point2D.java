/*
 * Mutable float point holding one x and y coordinate pair.
 */
package se.galdevik.link.engine;

public class Point2D {
    public float x;
    public float y;

    public Point2D(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
