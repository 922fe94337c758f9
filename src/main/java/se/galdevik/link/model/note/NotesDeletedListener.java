/*
 * Callback told that notes were deleted, with a label id.
 */
package se.galdevik.link.model.note;

public interface NotesDeletedListener {

    public void notesDeleted(long labelId);

}
