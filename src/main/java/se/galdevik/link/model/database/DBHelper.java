package se.galdevik.link.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class for creating and upgrading the database tables
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "galdevik.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs with the old and new
     * numbers.
     */
    private static final int DATABASE_VERSION = 16;
    private SQLiteDatabase mDatabase;
    private Context mContext;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        mDatabase = database;
        // Tables are created in this order. onUpgrade visits the label tables before the notes.
        StackTable.onCreate(database);
        NoteTable.onCreate(database);
        LabelTable.onCreate(mContext, database);
        LabelNoteLinkTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Every table gets the same version pair and decides for itself which steps apply. The
        // label tables go before the notes, whose version 16 step reads label_note_links.
        StackTable.onUpgrade(database, oldVersion, newVersion);
        LabelTable.onUpgrade(database, oldVersion, newVersion);
        LabelNoteLinkTable.onUpgrade(database, oldVersion, newVersion);
        NoteTable.onUpgrade(database, oldVersion, newVersion);
    }

    @Override
    public SQLiteDatabase getWritableDatabase(){
        // Keeps the most recently opened database in mDatabase.
        mDatabase = super.getWritableDatabase();
        return mDatabase;
    }


}
