/*
 * Loads labels off the main thread as a Cursor. Each start of loading forces a fresh load.
 * loadInBackground then copies every label from DatabaseInterface.getLabels into an in-memory
 * MatrixCursor with one row per label.
 */
package se.galdevik.link.model.label;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;

import se.galdevik.link.DatabaseInterface;
import se.galdevik.link.model.database.Database;

public class LabelsCursorLoader extends AsyncTaskLoader<Cursor> {

    private final Database mDatabase;

    public LabelsCursorLoader(Context context, Database database) {
        super(context);

        mDatabase = database;
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start runs the full query again.
        forceLoad();
    }

    @Override
    public Cursor loadInBackground() {
        ArrayList<se.galdevik.link.Label> labels = DatabaseInterface.getLabels();
        // Android cursor adapters need the "_id" column, and each row below must list its values
        // in this header order: id, name, color, position.
        MatrixCursor cursor = new MatrixCursor(new String[] {
            "_id", "name", "color", "position"
        });
        for (se.galdevik.link.Label label : labels) {
            cursor.addRow(new Object[] {
                label.getId(), label.getName(), label.getColor(), label.getPosition()
            });
        }
        return cursor;
    }
}
