/*
 * Runnable that passes the captured note ids, source stack and label id to the database unstack
 * operation, on whatever thread runs it.
 */
package se.galdevik.link.model.stack;

import java.util.List;

import se.galdevik.link.model.database.Database;

public class unstackNotesJob implements Runnable {

    private Stack mStack;
    private List<Long> mNoteIds;
    private Database mDatabase;
    private long mLabelId;

    public unstackNotesJob(final List<Long> noteIds, final Stack stack, final long labelId, Database database) {
        mStack = stack;
        mNoteIds = noteIds;
        mLabelId = labelId;
        mDatabase = database;
    }

    @Override
    public void run() {
        mDatabase.unstackNotes(mNoteIds, mStack, mLabelId);
    }

}
