/*
 * Loader that builds the list of stacks for a label filter on a background thread, each stack
 * carrying its notes.
 */
package se.galdevik.link.model.stack;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import se.galdevik.link.model.database.Database;
import se.galdevik.link.model.note.Note;

public class StacksLoader extends AsyncTaskLoader<ArrayList<Stack>> {

    private final Database mDatabase;
    private final long mLabelFilter;

    public StacksLoader(final Context context, final Database db,  final long labelFilter) {
        super(context);

        this.mDatabase = db;
        this.mLabelFilter = labelFilter;
    }

    @Override
    protected void onStartLoading() {
        // Starts a fresh load on every start, with no cached list.
        forceLoad();
    }

    @Override
    public ArrayList<Stack> loadInBackground() {
        final Cursor cursor = mDatabase.getStacksWithLabel(mLabelFilter);
        final ArrayList<Stack> stacks = Database.cursorToStackList(cursor);
        // Runs one note query per stack after the stack query, so the cost grows with the number
        // of stacks; each stack's note list is replaced by the loaded notes.
        for (Stack stack : stacks) {
            final Cursor noteCursor = mDatabase.getNoteCursorFromStackId(stack.getId());
            List<Note> notes = Database.cursorToNoteList(noteCursor);
            stack.setNotes(notes);
        }
        return stacks;
    }

}
