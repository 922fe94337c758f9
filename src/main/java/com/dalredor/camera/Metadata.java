package com.dalredor.camera;

/**
 * Immutable, since every field is final and assigned only in the constructor.
 */
public final class Metadata {
    /** Metadata holds information about the results of a camera capture
                operation */
    /** width of image */
    final int mWidth;

    /** height of image */
    final int mHeight;

    /** orientation of image */
    final Orientation mOrientation;

    /** path of image */
    final String mPath;

    /** success/fail from capture operation */
    final boolean mSuccess;

    /** flag for operation cancelled */
    final boolean mCanceled;

    /**
     * Arguments are stored unchecked. Nothing ties success and canceled together, so both can be
     * true.
     */
    public Metadata(
            int width,
            int height,
            Orientation orientation,
            String path,
            boolean success,
            boolean canceled) {
        this.mWidth = width;
        this.mHeight = height;
        this.mOrientation = orientation;
        this.mPath = path;
        this.mSuccess = success;
        this.mCanceled = canceled;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    public String getPath() {
        return mPath;
    }

    public boolean getSuccess() {
        return mSuccess;
    }

    public boolean getCanceled() {
        return mCanceled;
    }

    /**
     * The output includes the image path, so logging this object prints it.
     */
    @Override
    public String toString() {
        return "Metadata{" +
                "mWidth=" + mWidth +
                "," + "mHeight=" + mHeight +
                "," + "mOrientation=" + mOrientation +
                "," + "mPath=" + mPath +
                "," + "mSuccess=" + mSuccess +
                "," + "mCanceled=" + mCanceled +
                "}";
    }
}
