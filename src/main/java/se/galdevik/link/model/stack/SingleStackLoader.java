/*
 * Loader that reads one stack by id on a background thread and then fills in its notes from a
 * second query, for use with the androidx loader framework.
 */
package se.galdevik.link.model.stack;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import se.galdevik.link.model.database.Database;
import se.galdevik.link.model.note.Note;

public class SingleStackLoader extends AsyncTaskLoader<Stack> {

    private final Database mDatabase;
    private final long stackId;

    public SingleStackLoader(final Context context, final Database db, final long stackId) {
        super(context);

        this.mDatabase = db;
        this.stackId = stackId;
    }

    @Override
    protected void onStartLoading() {
        // Starts a fresh load on every start; no earlier result is kept or redelivered.
        forceLoad();
    }

    @Override
    public Stack loadInBackground() {
        final Stack stack = Database.cursorToStack(mDatabase.getStack(stackId));
        // cursorToStack can yield null; then no notes query runs and null is returned.
        if (stack != null) {
            final Cursor cursor = mDatabase.getNoteCursorFromStackId(stack.getId());
            List<Note> notes = Database.cursorToNoteList(cursor);
            stack.setNotes(notes);
        }
        return stack;
    }

}
