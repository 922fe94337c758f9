/*
 * Immutable pair of a local file path and its MIME type, exposed through getters and toString.
 */
package com.dalredor.coffee;

public final class Attachment {

    /** Path to local file */
    final String mFileName;

    /** The MIME type of file (example: image/jpeg) */
    final String mMimeType;

    /**
     * Both strings are stored as given; null is accepted, and toString then prints it as null.
     */
    public Attachment(String fileName,
                      String mimeType) {
        this.mFileName = fileName;
        this.mMimeType = mimeType;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public String toString() {
        return "Attachment{" +
                "mFileName=" + mFileName +
                "," + "mMimeType=" + mMimeType +
        "}";
    }

}
