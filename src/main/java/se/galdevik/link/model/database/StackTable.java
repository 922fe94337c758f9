/*
 * Defines the stacks table, which holds a name, label id, timestamp, thumbnail and shared flag per
 * stack. It creates the table for new databases and for upgrades from before version 16.
 */
package se.galdevik.link.model.database;

import android.database.sqlite.SQLiteDatabase;

import se.galdevik.link.util.ALog;

public class StackTable {

	public static final String TABLE = "stacks";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_TIME = "timestamp";
	public static final String COLUMN_THUMBNAIL = "thumbnail";
	public static final String COLUMN_SHARED = "shared";

	private static final String DATABASE_CREATE_STACKS_TABLE = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s STRING, %s INTEGER, %s INTEGER, %s STRING, %s INTEGER);",
			TABLE,
			COLUMN_ID,
			COLUMN_NAME,
			COLUMN_LABEL,
			COLUMN_TIME,
			COLUMN_THUMBNAIL,
			COLUMN_SHARED);

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_STACKS_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		ALog.d("upgrade stacks to " + newVersion + " oldv: " + oldVersion);
		if (oldVersion < 16) {
			upgradeTo16(db);
		}
	}

	private static void upgradeTo16(SQLiteDatabase db) {
		// Creates the whole table, since stacks do not exist before version 16. It must run before
		// the notes upgrade that inserts into it.
		db.execSQL(DATABASE_CREATE_STACKS_TABLE);
	}
}
