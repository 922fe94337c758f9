/*
 * Mutable holder of one corner region's marker count, code, center and module size.
 */
package se.galdevik.link.engine;

public class MarkerInfo
{
    public int count;
    public int code;
    public float centerX;
    public float centerY;
    public float moduleSize;
}
