/*
 * Loads one stack's notes off the main thread. Every start forces a new load, and loadInBackground
 * asks the Database for the cursor matching the stack id fixed at construction.
 */
package se.galdevik.link.model.note;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import se.galdevik.link.model.database.Database;

public class NotesCursorLoader extends AsyncTaskLoader<Cursor> {

    private final Database mDatabase;
    private final long stackId;

    public NotesCursorLoader(Context context, Database database, long stackId) {
        super(context);
        mDatabase = database;
        this.stackId = stackId;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Cursor loadInBackground() {
        return mDatabase.getNoteCursorFromStackId(stackId);
    }
}
