package se.galdevik.link;

/**
 * An enum type used as input to the share link.
 */

public enum ShareType {
    /**
     * Share with mail.
     */
    MAIL,
    /**
     * Share with dropbox.
     */
    DROPBOX,
    /**
     * Share with evernote.
     */
    EVERNOTE
}
