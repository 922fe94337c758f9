/*
 * Bit flags for share targets, each a distinct power of two.
 */
package se.galdevik.link.model.share;

public class ShareType {

    public static final int MAIL = 1;
    public static final int EVERNOTE = 1 << 1;
    public static final int DROPBOX = 1 << 2;

}
