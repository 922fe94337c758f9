/*
 * Defines the labels table: its column names, its create statement, step-by-step upgrades from
 * older schema versions, and inserting a label. onUpgrade applies each needed step in ascending
 * version order: renaming the older tags table, adding a position column, remapping a fixed set of
 * color values and shifting positions. createLabel inserts a row, picking the next free position
 * when asked, and reads the row back as a cursor.
 */
package se.galdevik.link.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class LabelTable {

	public static final String TABLE = "labels";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_COLOR = "color";
	public static final String COLUMN_WEIGHT = "weight";
	public static final String COLUMN_FALLBACK = "fallback";
	public static final String COLUMN_WRITEABLE = "writable";
	public static final String COLUMN_POSITION = "position";

	public static final int UNSORTED_ID = 5;

	private static final String DATABASE_CREATE_LABELS_TABLE = "create table "
			+ TABLE + " (" + COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_NAME + " text not null, " + COLUMN_COLOR + " integer, "
			+ COLUMN_WEIGHT + " integer, " + COLUMN_FALLBACK + " integer, "
			+ COLUMN_WRITEABLE + " integer, " + COLUMN_POSITION + " integer "
			+ ");";

	/**
	 * Projection for reading whole label rows, in create-table order; the cursor returned by
	 * createLabel uses these columns.
	 */
	public static final String[] ALL_COLUMNS = new String[] { COLUMN_ID,
			COLUMN_NAME, COLUMN_COLOR, COLUMN_WEIGHT, COLUMN_FALLBACK,
			COLUMN_WRITEABLE, COLUMN_POSITION };

	public static void onCreate(Context context, SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_LABELS_TABLE);
	}

	/**
	 * Each step runs when the stored version predates it, and the steps run in ascending order. A
	 * version 10 database gets all four steps, while a version 14 one gets only the position
	 * shift. newVersion is not read.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		if (oldVersion < 11) {
			upgradeTo11(db);
		}
		if (oldVersion < 13) {
			upgradeTo13(db);
		}
		if (oldVersion < 14) {
			upgradeTo14(db);
		}
		if (oldVersion < 16) {
			upgradeTo16(db);
		}
	}

	private static void upgradeTo11(SQLiteDatabase db) {
		db.execSQL("alter table tags rename to labels");
	}

	private static void upgradeTo13(SQLiteDatabase db) {
		try {
			db.execSQL("alter table labels add column position integer");
		} catch (SQLException e) {
			// Column already exists, just ignore this.
		}
	}

	private static void upgradeTo14(SQLiteDatabase db) {
		try {
			// Each call remaps one stored color value to another. Errors are caught inside
			// migrateColor, so one failing pair does not stop the pairs after it.
			migrateColor(db, -346266, -31454);
			migrateColor(db, -1712021, -15616);
			migrateColor(db, -5577327, -11545057);
			migrateColor(db, -6435333, -16031528);
			migrateColor(db, -6645094, -7895161);
			migrateColor(db, -5136158, -4099073);
			migrateColor(db, -30078, -51158);
		} catch (SQLException e) {
			// Ignore failed color migrations.
		}
	}
	
	private static void upgradeTo16(SQLiteDatabase db) {
		// Lowers every label's position by one, so positions 1, 2, 3 become 0, 1, 2.
		db.execSQL("UPDATE " + TABLE + " SET " + COLUMN_POSITION + " = " + COLUMN_POSITION + " - 1");
	}

	private static void migrateColor(SQLiteDatabase db, int originalColor,
			int newColor) {
		try {
			// Parameters bind in order: the new color fills the SET and the old color fills the
			// WHERE, so every row holding the old value changes.
			db.execSQL("UPDATE labels SET color = ? WHERE color = ?",
					new Object[] { newColor, originalColor });
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static Cursor createLabel(SQLiteDatabase db, String name, int color,
			int weight, int fallback, int writable) {
		// Passes -1 so the position is chosen after the current largest one.
		return createLabel(db, name, color, weight, fallback, writable, -1);
	}

	public static Cursor createLabel(SQLiteDatabase db, String name, int color,
			int weight, int fallback, int writable, int position) {

		// -1 means take the position after the current maximum. On an empty table MAX yields NULL,
		// read as 0.
		if (position == -1) {
			// Use the next free position
			Cursor max = db.query(TABLE, new String[] { "MAX(position) + 1 as position" }, null, null, null, null, null);
			max.moveToFirst();
			position = max.getInt(0);
			max.close();
		}
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_COLOR, color);
		values.put(COLUMN_WEIGHT, weight);
		values.put(COLUMN_FALLBACK, fallback);
		values.put(COLUMN_WRITEABLE, writable);
		values.put(COLUMN_POSITION, position);

		// insert returns the new row id, or -1 if the insert fails; in that case the lookup below
		// finds no row.
		long labelId = db.insert(LabelTable.TABLE, null, values);

		Cursor result = db.query(LabelTable.TABLE, LabelTable.ALL_COLUMNS,
				LabelTable.COLUMN_ID + " = " + labelId, null, null, null, null);
		// The cursor comes back already on its single row; the caller reads it and closes it.
		result.moveToFirst();
		return result;
	}
}
