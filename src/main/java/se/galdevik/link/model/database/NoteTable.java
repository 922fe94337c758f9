/*
 * Defines the notes table and brings older note databases up to the current schema. onUpgrade runs
 * each needed step in version order: rebuilding the table, then adding state, location and stack
 * columns. The last step reads every existing note through cursorToNote and looks up its first
 * label link. It then creates one stack per note in the stacks table and points the note at it, so
 * the stacks and label_note_links tables must already exist when it runs.
 */
package se.galdevik.link.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import se.galdevik.link.model.note.Note;

public class NoteTable {

	public static final String TABLE = "notes";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TIME = "timestamp";
	public static final String COLUMN_PAPER_TYPE = "type";
	public static final String COLUMN_LOCATION = "location";
	public static final String COLUMN_SHARED = "shares";
	public static final String COLUMN_STATE = "state";
	public static final String COLUMN_FILE_NAME = "file_name";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LOCATION_ACCURACY = "location_accuracy";
	public static final String COLUMN_STACK_INDEX = "stack_index";
	public static final String COLUMN_STACK_ID = "stack_id";
	public static final String COLUMN_NAME = "name";

	private static final String DATABASE_CREATE_NOTES_TABLE = String.format(
			"CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT NOT NULL, %s REAL, %s REAL, %s REAL, %s INTEGER, %s INTEGER, %s STRING);",
			TABLE, COLUMN_ID, COLUMN_TIME, COLUMN_PAPER_TYPE, COLUMN_LOCATION, COLUMN_SHARED,
			COLUMN_STATE, COLUMN_FILE_NAME, COLUMN_LONGITUDE, COLUMN_LATITUDE, COLUMN_LOCATION_ACCURACY,
			COLUMN_STACK_INDEX, COLUMN_STACK_ID, COLUMN_NAME);

	/**
	 * Projection limited to the note columns that exist before the stack columns are added. The
	 * location columns are aliased to plain names so they can be found by name in the cursor.
	 */
	public static final String[] oldNoteFields = { 
		"notes._id",
		"notes.file_name",
		"notes.type",
		"notes.timestamp",
		"notes.location",
		"notes.shares",
		"notes.state",
		"notes.longitude as longitude",
		"notes.latitude as latitude",
		"notes.location_accuracy as location_accuracy" };

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_NOTES_TABLE);
	}

	/**
	 * Steps build on each other in ascending order; a version 14 database runs only the location
	 * and stack steps. newVersion is not read.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		if (oldVersion < 11) {
			upgradeTo11(db);
		}
		if (oldVersion < 12) {
			upgradeTo12(db);
		}
		if (oldVersion < 15) {
			upgradeTo15(db);
		}
		if (oldVersion < 16) {
			upgradeTo16(db);
		}
	}

	private static void upgradeTo11(SQLiteDatabase db) {
		// The table is recreated through a copy: the old table is renamed, a new one with an
		// autoincrement id is created, and select * copies rows by column position. That copy
		// relies on the old table having these six columns in this order.
		db.execSQL("alter table notes rename to notes_old");
		db.execSQL("create table notes (_id integer primary key autoincrement, "
				+ "timestamp integer, type integer, location text, shares "
				+ "integer, file_name text not null);");
		db.execSQL("insert into notes select * from notes_old");
		db.execSQL("drop table notes_old");
	}

	private static void upgradeTo12(SQLiteDatabase db) {
		db.execSQL("alter table notes add state integer");
		// Every existing note gets state 3.
		db.execSQL("update notes set state = 3");
	}

	private static void upgradeTo15(SQLiteDatabase db) {
		db.execSQL(String
				.format("alter table notes add column %s real", COLUMN_LATITUDE));
		db.execSQL(String.format("alter table notes add column %s real",
				COLUMN_LONGITUDE));
		db.execSQL(String.format("alter table notes add column %s real",
				COLUMN_LOCATION_ACCURACY));
	}
	
	private static void upgradeTo16(SQLiteDatabase db) {
		// Add index column
		db.execSQL(String.format("alter table notes add column %s integer",
				COLUMN_STACK_INDEX));
		// Add stack column
		db.execSQL(String.format("alter table notes add column %s integer",
				COLUMN_STACK_ID));

		db.execSQL(String.format("alter table notes add column %s string",
				COLUMN_NAME));

		// Set default index
		db.execSQL("update notes set stack_index = 0");

		// Grouping and ordering by note id yields one row per note, in ascending id order.
		Cursor notes = db.query(NoteTable.TABLE + " ", oldNoteFields, null,
				null, NoteTable.TABLE + "." + NoteTable.COLUMN_ID, null,
				NoteTable.TABLE + "." + NoteTable.COLUMN_ID + " ASC");

		ArrayList<Note> notesList = getOldNotes(notes);
		notes.close();

		// Give every existing note its own stack
		for (Note note : notesList) {

			// This is 0 when the note has no label link.
			long labelId = getLabelId(note.getId(), db);
			long stackId = createStack(note, labelId, db);

			note.setStackId(stackId);

			// Only stack_id is written back; the other columns stay as they were.
			updateNote(note, db);
		}
	}
	
	private static ArrayList<Note> getOldNotes(Cursor notes) {
		ArrayList<Note> noteList = new ArrayList<Note>();

		notes.moveToFirst();
		// An empty cursor is already past its end, so the loop adds nothing and an empty list is
		// returned.
		while (!notes.isAfterLast()) {
			Note note = cursorToNote(notes);
			noteList.add(note);
			notes.moveToNext();
		}

		// Make sure to close the cursor
		notes.close();

		return noteList;
	}

	/**
	 * Returns the label_id of the first link row found for the note. It returns 0 when there is no
	 * link or the query gives no cursor. When a note has several links, no order clause fixes
	 * which one comes first.
	 */
	private static long getLabelId(long noteId, SQLiteDatabase database) {
		Cursor cursor = database.query("label_note_links",
				new String[] { "label_note_links.label_id" },
				"note_id = " + noteId, null, null,
				null, null);
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return 0L;
		}
		cursor.moveToFirst();
		long labelId = cursor.getLong(0);
		cursor.close();
		return labelId;
	}
	
	/**
	 * Builds a Note from the cursor's current row, or returns null for a null or empty cursor. The
	 * id is read from column 0, so the projection must list the note id first; the other fields
	 * are looked up by column name.
	 */
	public static Note cursorToNote(Cursor cursor) {

		if (cursor != null && cursor.getCount() != 0) {
			Note note = new Note();
			note.setId(cursor.getLong(0));
			note.setImageFileName(cursor.getString(cursor
					.getColumnIndex("file_name")));
			note.setTimestamp(cursor.getLong(cursor
					.getColumnIndex("timestamp")));
			note.setLocationString(cursor.getString(cursor
					.getColumnIndex("location")));
			note.setShared(cursor.getInt(cursor.getColumnIndex("shares")));
			note.setState(cursor.getInt(cursor.getColumnIndex("state")));
			note.setType(cursor.getInt(cursor.getColumnIndex("type")));

			note.setLocation(Database.parseNoteLocation(cursor));

			return note;
		}
		return null;
	}
	
	private static long createStack(Note note, long labelId,
			SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		// The stack is named by the note's date, takes its timestamp and uses its image file as
		// thumbnail; the shared column is left unset.
		values.put(StackTable.COLUMN_NAME, note.getDate());
		values.put(StackTable.COLUMN_TIME, note.getTimestamp());
		values.put(StackTable.COLUMN_THUMBNAIL, note.getImageFileName());
		values.put(StackTable.COLUMN_LABEL, labelId);

		// Returns the new stack's row id, or -1 if the insert fails.
		return database.insert(StackTable.TABLE, null, values);
	}

	private static void updateNote(Note note, SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		values.put(NoteTable.COLUMN_STACK_ID, note.getStackId());
		database
				.update(NoteTable.TABLE, values,
						NoteTable.COLUMN_ID + "=" + note.getId(), null);
	}
}
