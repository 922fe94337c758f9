/*
 * Engine stand-in for se.galdevik.link.DatabaseInterface's natives that the Java side calls. As
 * the engine does, it works on the legacy database file at Galdevik.getLegacyDatabasePath(),
 * opened for each call, with values passed as SQL parameters.
 */
package standin.engine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.EnumSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import se.galdevik.link.AnalyzeResult;
import se.galdevik.link.Galdevik;
import se.galdevik.link.Label;
import se.galdevik.link.ShareType;

@Implements(className = "se.galdevik.link.DatabaseInterface$CppProxy", isInAndroidSdk = false)
public class ShadowDatabaseInterface {

    private static SQLiteDatabase open() {
        return SQLiteDatabase.openDatabase(Galdevik.getLegacyDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** The bit mask of se.galdevik.link.model.share.ShareType. */
    private static int toMask(EnumSet<ShareType> shares) {
        int mask = 0;
        if (shares != null) {
            mask |= shares.contains(ShareType.MAIL) ? 1 : 0;
            mask |= shares.contains(ShareType.EVERNOTE) ? 1 << 1 : 0;
            mask |= shares.contains(ShareType.DROPBOX) ? 1 << 2 : 0;
        }
        return mask;
    }

    private static void update(String table, ContentValues values, int id) {
        SQLiteDatabase db = open();
        try {
            db.update(table, values, "_id = ?", new String[] {String.valueOf(id)});
        } finally {
            db.close();
        }
    }

    private static int insert(String table, ContentValues values) {
        SQLiteDatabase db = open();
        try {
            return (int) db.insert(table, null, values);
        } finally {
            db.close();
        }
    }

    @Implementation
    protected static int createStack(int labelId, String name, EnumSet<ShareType> tickedCheckBoxes) {
        Engine.record("DatabaseInterface.createStack", labelId, name, tickedCheckBoxes);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("label", labelId);
        values.put("timestamp", System.currentTimeMillis());
        values.put("shared", toMask(tickedCheckBoxes));
        return insert("stacks", values);
    }

    /**
     * Database.createNote passes the stack index and the image file name as the second and third
     * arguments; they are stored as such.
     */
    @Implementation
    protected static int createNote(int stackId, int labelId, String type, AnalyzeResult analyzeResult) {
        Engine.record("DatabaseInterface.createNote", stackId, labelId, type, analyzeResult);
        ContentValues values = new ContentValues();
        values.put("stack_id", stackId);
        values.put("stack_index", labelId);
        values.put("file_name", type);
        values.put("timestamp", System.currentTimeMillis());
        values.put("state", 0);
        values.put("type", analyzeResult != null ? analyzeResult.getPaperCode() : 0);
        values.put("shares", analyzeResult != null ? toMask(analyzeResult.getTickedCheckBoxes()) : 0);
        return insert("notes", values);
    }

    /**
     * Database.createNote passes the note's location string and accuracy as stackName and
     * distance; they are stored as such.
     */
    @Implementation
    protected static void updateNoteLocation(int noteId, String stackName, double distance, double latitude, double longitude) {
        Engine.record("DatabaseInterface.updateNoteLocation", noteId, stackName, distance, latitude, longitude);
        ContentValues values = new ContentValues();
        values.put("location", stackName);
        values.put("location_accuracy", distance);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        update("notes", values, noteId);
    }

    @Implementation
    protected static void setStackShared(int stackId, EnumSet<ShareType> tickedCheckBoxes) {
        Engine.record("DatabaseInterface.setStackShared", stackId, tickedCheckBoxes);
        ContentValues values = new ContentValues();
        values.put("shared", toMask(tickedCheckBoxes));
        update("stacks", values, stackId);
    }

    @Implementation
    protected static void setStackLabel(int stackId, int newLabelId) {
        Engine.record("DatabaseInterface.setStackLabel", stackId, newLabelId);
        ContentValues values = new ContentValues();
        values.put("label", newLabelId);
        update("stacks", values, stackId);
    }

    @Implementation
    protected static ArrayList<Label> getLabels() {
        Engine.record("DatabaseInterface.getLabels");
        ArrayList<Label> labels = new ArrayList<>();
        SQLiteDatabase db = open();
        try (Cursor cursor = db.query("labels", new String[] {"_id", "name", "color", "position"},
                null, null, null, null, "position ASC")) {
            while (cursor.moveToNext()) {
                labels.add(new Label(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
            }
        } finally {
            db.close();
        }
        return labels;
    }
}
