package se.galdevik.link.engine;

/**
 * Paper or marker dimensions in millimeters, as PaperInfo's natives return them.
 */
public class Size {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
