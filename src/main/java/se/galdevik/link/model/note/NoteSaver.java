/*
 * Saves notes off the main thread. execute passes all its notes to doWork, which hands them to
 * Database.update in one call. Subclasses can override doWork and use the protected database.
 */
package se.galdevik.link.model.note;

import android.os.AsyncTask;

import se.galdevik.link.model.database.Database;

public class NoteSaver extends AsyncTask<Note, Void, Void> {

    protected final Database database;

    public NoteSaver(Database database) {
        this.database = database;
    }

    @Override
    protected Void doInBackground(Note... notes) {
        doWork(notes);
        return null;
    }

    protected void doWork(Note... notes) {
        database.update(notes);
    }

    @Override
    protected void onPostExecute(Void result) {
    }
}
