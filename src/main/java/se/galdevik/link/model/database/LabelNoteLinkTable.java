/*
 * Creates the label_note_links table, which pairs label ids with note ids. onUpgrade from any
 * version below 11 creates the table, copies every taglink row into it and then drops taglink.
 */
package se.galdevik.link.model.database;

import android.database.sqlite.SQLiteDatabase;

public class LabelNoteLinkTable {

	public static final String TABLE = "label_note_links";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_LABEL_ID = "label_id";
	public static final String COLUMN_NOTE_ID = "note_id";

	public static void onCreate(final SQLiteDatabase pDatabase) {
		final StringBuilder lCreate = new StringBuilder();
		lCreate.append("create table ").append(TABLE).append(" (");
		lCreate.append(COLUMN_ID).append(" integer primary key autoincrement, ");
		lCreate.append(COLUMN_LABEL_ID).append(" integer, ");
		lCreate.append(COLUMN_NOTE_ID).append(" integer);");
		pDatabase.execSQL(lCreate.toString());
	}

	public static void onUpgrade(final SQLiteDatabase pDatabase, final int pOldVersion, final int pNewVersion) {
		if (pOldVersion < 11) {
			upgradeTo11(pDatabase);
		}
	}

	private static void upgradeTo11(final SQLiteDatabase pDatabase) {
		onCreate(pDatabase);
		// The insert has no column list, so taglink's columns must match this table's three
		// columns in count and order; taglink is dropped only after the copy.
		pDatabase.execSQL("insert into " + TABLE + " select * from taglink");
		pDatabase.execSQL("drop table taglink");
	}
}
