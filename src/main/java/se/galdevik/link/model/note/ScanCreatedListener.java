/*
 * Callback with no arguments for the creation of a scan.
 */
package se.galdevik.link.model.note;

public interface ScanCreatedListener {

    public void scanCreated();
}
