/*
 * Loader that returns, on a background thread, the database cursor of stacks for one label filter,
 * without turning the rows into objects.
 */
package se.galdevik.link.model.stack;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import se.galdevik.link.model.database.Database;

public class StacksCursorLoader extends AsyncTaskLoader<Cursor> {

    private final Database mDatabase;
    private final long mLabelFilter;

    public StacksCursorLoader(Context context, Database db,  long labelFilter) {
        super(context);

        mDatabase = db;
        mLabelFilter = labelFilter;
    }

    @Override
    protected void onStartLoading() {
        // Loads anew on each start instead of delivering a kept result.
        forceLoad();
    }

    @Override
    public Cursor loadInBackground() {
        return mDatabase.getStacksWithLabel(mLabelFilter);
    }

}
