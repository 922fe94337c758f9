package se.galdevik.link.engine;

/**
 * A search region of the video image in pixels, as DetectionParameters.regionCorner holds them.
 */
public class VideoRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public VideoRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
