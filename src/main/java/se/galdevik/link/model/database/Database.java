/*
 * Stores stacks, notes and labels in a SQLite database and tells registered listeners about
 * changes. Queries go through getDatabase, which opens a writable handle on first use and keeps it
 * in mDatabase. They return cursors already moved to the first row, which the static cursorTo
 * helpers walk row by row into Note, Stack and Label objects. Creating stacks and inserting notes
 * with analysis results is handed to DatabaseInterface, while deletes, merges and note updates run
 * as direct SQL on the notes and stacks tables. Changes end by posting a notify runnable to the
 * main looper, which iterates the matching listener set under that set's own lock, the lock the
 * add and remove methods also take.
 */
package se.galdevik.link.model.database;

import android.content.ContentValues;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.galdevik.link.AnalyzeResult;
import se.galdevik.link.DatabaseInterface;
import se.galdevik.link.LinkApplication;
import se.galdevik.link.Point;
import se.galdevik.link.ShareType;
import se.galdevik.link.engine.PageAnalyzeResult;
import se.galdevik.link.engine.Point2D;
import se.galdevik.link.model.label.Label;
import se.galdevik.link.model.label.LabelCreateListener;
import se.galdevik.link.model.label.LabelsChangeListener;
import se.galdevik.link.model.note.Note;
import se.galdevik.link.model.note.NotesDeletedListener;
import se.galdevik.link.model.note.ScanCreatedListener;
import se.galdevik.link.model.stack.Stack;
import se.galdevik.link.model.stack.StackRenamedListener;
import se.galdevik.link.model.stack.StacksChangeListener;
import se.galdevik.link.model.stack.StacksDeletedListener;
import se.galdevik.link.util.ALog;
import se.galdevik.link.util.FileUtil;

public class Database {

	/**
	 * Column name that cursorToLabel looks up by name; when a label cursor carries a column with
	 * this name, its value becomes the label's note count, otherwise the count is left unset.
	 */
	public static final String NOTE_COUNT = "note_count";

	/**
	 * Each listener set is locked on itself, both in its add and remove methods and in the
	 * runnable that notifies it, so registering from another thread cannot overlap the main-thread
	 * iteration. Being a HashSet, adding the same listener twice keeps one entry.
	 */
	private final Set<StacksChangeListener> mStackListeners;
	private final Set<StacksDeletedListener> mStacksDeletedListeners;
	private final Set<ScanCreatedListener> mScanCreatedListeners;
	private final Set<NotesDeletedListener> mNotesDeletedListeners;
	private final Set<LabelsChangeListener> mLabelListeners;
	private final Set<LabelCreateListener> mLabelCreateListeners;
	private final Set<StacksMergedListener> mStacksMergedListener;
	private final Set<StackRenamedListener> mStackRenamedListener;

	/**
	 * Bound to the main looper, so every notify method runs its listeners later on the UI thread
	 * instead of inside the database call that caused the change.
	 */
	private final Handler mUiHandler;

	private final LinkApplication mApplication;

	/**
	 * Null until the first call to getDatabase, after which the same handle is reused for every
	 * query.
	 */
	private SQLiteDatabase mDatabase;

	public Database(final LinkApplication pApplication) {
		mApplication = pApplication;
		mStackListeners = new HashSet<StacksChangeListener>();
		mStacksDeletedListeners = new HashSet<StacksDeletedListener>();
		mScanCreatedListeners = new HashSet<ScanCreatedListener>();
		mNotesDeletedListeners = new HashSet<NotesDeletedListener>();
		mLabelListeners = new HashSet<LabelsChangeListener>();
		mLabelCreateListeners = new HashSet<LabelCreateListener>();
		mStacksMergedListener = new HashSet<StacksMergedListener>();
		mStackRenamedListener = new HashSet<StackRenamedListener>();

		mUiHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Only forces the lazy open in getDatabase, so an error from opening surfaces here rather than
	 * on the first query.
	 */
	public void open() throws SQLException {
		getDatabase();
	}

	public void close() {
	}

	/**
	 * Creates a new stack
	 */
	public int createStack(final long pLabelId) {
		// The label id is narrowed to int for DatabaseInterface; the new stack starts with the
		// fixed name and an empty share set.
		return DatabaseInterface.createStack((int) pLabelId, "Untitled Stack", EnumSet.noneOf(ShareType.class));
	}

	/** Fetches a single row from the stacks table */
	public Cursor getStack(final long pStackId) {
		// The stack id is placed into the selection text. Because the selection also requires a
		// matching note, a stack with no notes yields an empty cursor.
		return executeStackQuery("stacks._id = notes.stack_id AND stacks._id = " + pStackId);
	}

	public Cursor getStacksWithLabel(final long pLabelId) {

		// A label id of 0 or below adds no label filter, so every stack with notes is returned; a
		// label id of 3 appends "AND stacks.label = 3".
		String lQuery = "stacks._id = notes.stack_id";
		if (pLabelId > 0) {
			lQuery = lQuery + " AND stacks.label = " + pLabelId;
		}

		return executeStackQuery(lQuery);
	}

	/**
	 * The notes join yields one row per note, and grouping by stacks._id folds them into one row
	 * per stack. The left join keeps stacks whose label row is absent. Rows come newest stack
	 * first, and the cursor is moved to its first row so the cursorTo helpers can read it
	 * directly; cursorToStack reads several columns by position, so it depends on the order of
	 * stackAndLabelFields.
	 */
	private Cursor executeStackQuery(final String pSearchPhrase) {
		final SQLiteDatabase lDatabase = getDatabase();
		final Cursor lCursor = lDatabase.query(
				"stacks, notes LEFT JOIN labels ON stacks.label=labels._id",
				SQLStatements.stackAndLabelFields, pSearchPhrase, null, "stacks._id", null, "stacks.timestamp DESC");
		lCursor.moveToFirst();
		return lCursor;
	}

	/**
	 * Deletes a stack with all its notes
	 * 
	 * @param pStackId
	 */
	public void deleteStack(final long pStackId) {
		// The notes are read and the cursor closed before deleting files, since deleteFile runs
		// its own query per note and needs the note rows to still exist to find the file names.
		final Cursor lNoteCursor = getNoteCursorFromStackId(pStackId);
		final List<Note> lNotes = cursorToNoteList(lNoteCursor);
		lNoteCursor.close();
		for (final Note lNote : lNotes) {
			deleteFile(lNote.getId());
		}
		final SQLiteDatabase lDatabase = getDatabase();
		// Note rows are removed before the stack row, and listeners are told only after both
		// deletes.
		lDatabase.delete("notes", "stack_id = " + pStackId, null);
		lDatabase.delete("stacks", "_id = " + pStackId, null);
		notifyStacksDeleted(pStackId);
	}

	/**
	 * Merges the notes in pStacks into the first stack of pStacks and deletes the other stacks.
	 * 
	 * @param pStacks
	 *            - The stacks to be merged
	 */
	public void merge(final Stack[] pStacks) {

		// pStacks[0] is read unconditionally and becomes the target. lStackIndex keeps counting
		// across stacks, so stacks holding 2 and 3 notes give indexes 0, 1, 2, 3, 4, and 5 is
		// passed to the merged listeners as the note count.
		long lNewStackId = pStacks[0].getId();
		int lStackIndex = 0;
		for (final Stack lStack : pStacks) {
			final Cursor lNoteCursor = getNoteCursorFromStackId(lStack.getId());
			final List<Note> lNotes = cursorToNoteList(lNoteCursor);
			lNoteCursor.close();
			for (final Note lNote : lNotes) {
				lNote.setStackId(lNewStackId);
				lNote.setStackIndex(lStackIndex);
				update(lNote);
				lStackIndex++;
			}
			// By now every note of this stack has been updated to the target stack id, so
			// deleteStack finds no notes here and removes no image files, only the empty stack
			// row.
			if (lStack.getId() != lNewStackId) {
				deleteStack(lStack.getId());
			}
		}
		notifyStacksMerged(lNewStackId, lStackIndex);
	}

	/**
	 * Creates a new stack and adds each note in pStack to it.
	 * 
	 * @param pStack
	 */
	public void newStackFromScan(final Stack pStack) {
		// An id of -1 marks a stack not yet stored; DatabaseInterface creates it and the returned
		// id is written back. A stored stack gets its share set and label rewritten but keeps its
		// name.
		if (pStack.getId() == -1) {
			final int lId = DatabaseInterface.createStack((int) pStack.getLabel().getId(), pStack.getName(), pStack.getSharedSet());
			pStack.setId(lId);
		} else {
			DatabaseInterface.setStackShared((int) pStack.getId(), pStack.getSharedSet());
			DatabaseInterface.setStackLabel((int) pStack.getId(), (int) pStack.getLabel().getId());
		}
		final long lStackId = pStack.getId();
		final List<Note> lNotes = pStack.getNotesToPersist();
		for (final Note note : lNotes) {
			// Only notes with id -1 are inserted and given their new id, so notes already stored
			// are skipped and calling this again inserts nothing twice.
			if (note.getId() == -1) {
				note.setStackId(lStackId);
				final long noteId = createNote(note);
				note.setId(noteId);
			}
		}
		notifyScanCreated();
	}

	/**
	 * Copies name and timestamp from the first note onto the Stack object only; the database row
	 * is not touched, and the list must not be empty because index 0 is read.
	 */
	private void updateOldStack(final ArrayList<Note> pNoteList, final Stack pStack) {
		final Note lFirstNote = pNoteList.get(0);
		pStack.setName(lFirstNote.getName());
		pStack.setTimestamp(lFirstNote.getTimestamp());
	}

	private void notifyStacksDeleted(final long pPrevStackId) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mStacksDeletedListeners) {
					for (final StacksDeletedListener lListener : mStacksDeletedListeners) {
						lListener.stacksDeleted(pPrevStackId);
					}
				}
			}
		});
	}

	private void notifyStacksChanged(final long pNewStackId, final Label pTag) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mStackListeners) {
					for (final StacksChangeListener lListener : mStackListeners) {
						lListener.stacksChanged(pNewStackId, pTag);
					}
				}
			}
		});
	}

	private void notifyStackRenamed(final String pStackName) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mStackRenamedListener) {
					for (final StackRenamedListener lListener : mStackRenamedListener) {
						lListener.stackRenamed(pStackName);
					}
				}
			}
		});
	}

	private void notifyStacksMerged(final long pNewStackId, final int pNumberOfNotes) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mStacksMergedListener) {
					for (final StacksMergedListener lListener : mStacksMergedListener) {
						lListener.stackMerged(pNewStackId, pNumberOfNotes);
					}
				}
			}
		});
	}

	/**
	 * Copies the x and y of an engine point into the app's Point type.
	 */
	private static Point convert(final Point2D pPoint2D) {
		return new Point(pPoint2D.x, pPoint2D.y);
	}

	/**
	 * Creates a new note from pNote and its analyze result
	 * 
	 * @return The row ID of the newly inserted note
	 */
	public int createNote(final Note pNote) {
		// Without an analysis result, null is passed to DatabaseInterface and no share types are
		// derived.
		final PageAnalyzeResult paResult = pNote.getAnalyzeResult();
		final AnalyzeResult lResult;
		if (paResult != null) {
			final EnumSet<ShareType> lShares = EnumSet.noneOf(ShareType.class);

			// Ticked check box codes reported by the page analysis
			for (final int ticked : paResult.tickedCheckBoxes) {
				// Each ticked code becomes a share type; unknown codes are logged and skipped, and
				// a code ticked twice collapses into one entry of the EnumSet.
				switch (ticked) {
				case PageAnalyzeResult.CHECK_BOX_TYPE_MAIL:
					lShares.add(ShareType.MAIL);
					break;
				case PageAnalyzeResult.CHECK_BOX_TYPE_DROPBOX:
					lShares.add(ShareType.DROPBOX);
					break;
				case PageAnalyzeResult.CHECK_BOX_TYPE_EVERNOTE:
					lShares.add(ShareType.EVERNOTE);
					break;
				default:
					Log.d("createNote", "Invalid or unknown CHECK_BOX_TYPE: " + ticked);
					break;
				}
			}

			// Indexes 0 to 3 of paperMarkerCenters and paperCorners are read, so both arrays need
			// at least four points.
			lResult = new AnalyzeResult(paResult.paperDetected, true, paResult.paperCode, paResult.paperWidthPixels, paResult.paperHeightPixels, convert(paResult.paperMarkerCenters[0]),
					convert(paResult.paperMarkerCenters[1]), convert(paResult.paperMarkerCenters[2]), convert(paResult.paperMarkerCenters[3]), convert(paResult.paperCorners[0]),
					convert(paResult.paperCorners[1]), convert(paResult.paperCorners[2]), convert(paResult.paperCorners[3]), lShares, paResult.whiteboardWidthHeightRatio,
					paResult.captureOrientation, paResult.markerSize);
		} else {
			lResult = null;
		}

		// The note is inserted first so that its new row id exists for the location update; the
		// location is written only when the note has one.
		final int lNoteId = DatabaseInterface.createNote((int) pNote.getStackId(), pNote.getStackIndex(), pNote.getImageFileName(), lResult);

		Note.Location lLocation = pNote.getLocation();
		if (lLocation != null) {
			DatabaseInterface.updateNoteLocation(lNoteId, pNote.getLocationString(), lLocation.accuracy, lLocation.latitude, lLocation.longitude);
		}

		return lNoteId;
	}

	/**
	 * Ordered by stack_index so the rows follow the notes' order within the stack; an unknown
	 * stack id gives an empty cursor.
	 */
	public Cursor getNoteCursorFromStackId(final long pStackId) {
		final SQLiteDatabase lDatabase = getDatabase();
		final Cursor lCursor = lDatabase.query("notes", SQLStatements.noteFields, "notes.stack_id = " + pStackId, null,
				null, null, "notes.stack_index ASC");
		lCursor.moveToFirst();
		return lCursor;
	}

	/**
	 * Looks up one note by id and leaves the cursor on that row; with no match the cursor is
	 * empty, which cursorToNote turns into null.
	 */
	private Cursor getNote(final long pId) {
		final SQLiteDatabase lDatabase = getDatabase();

		final Cursor lCursor = lDatabase.query("notes ", SQLStatements.noteFields, "notes._id = " + pId, null, null, null, null);
		lCursor.moveToFirst();

		return lCursor;
	}

	/** Fetches all notes, or the notes whose stack has the given label if pLabelId is not negative */
	public Cursor getAllNotesCursor(final long pLabelId) {
		// A label id of 0 or more is passed as a bind argument and selects notes whose stack has
		// that label; a negative id leaves the selection null, which returns every note.
		String lSelection = pLabelId >= 0 ? "notes.stack_id IN (SELECT stacks._id FROM stacks WHERE stacks.label = ?)" : null;
		String[] lSelectionArgs = pLabelId >= 0 ? new String[] { String.valueOf(pLabelId) } : null;

		final SQLiteDatabase lDatabase = getDatabase();
		final Cursor lCursor = lDatabase.query("notes ", SQLStatements.noteFields, lSelection, lSelectionArgs, "notes._id", null,
				"notes._id ASC");
		lCursor.moveToFirst();
		return lCursor;
	}

	/**
	 * Reads the note row to get both file names, then deletes the image and its thumbnail. The row
	 * must still exist, since lNote is used without a null check.
	 */
	private void deleteFile(final long pId) {
		final Cursor lNoteCursor = getNote(pId);
		final Note lNote = cursorToNote(lNoteCursor);
		lNoteCursor.close();
		FileUtil.delete(lNote.getImageFileName());
		FileUtil.delete(lNote.getImageThumbnailFileName());
	}

	private void updateStackIndex(final long pId, final long pStackId) {
		getDatabase().execSQL(SQLStatements.getUpdateIndexQuery(pId, pStackId));
	}

	public void addWelcomeNote(final AssetManager pAssets) {
	}

	/**
	 * Moves each note out of its stack into a new stack of its own, with the old stack's label.
	 * unstackNotesJob passes its label id as pLabelId, which the notes deleted listeners receive.
	 */
	public void unstackNotes(final List<Long> pNoteList, final Stack pInfo, final long pLabelId) {
		// For each note: fix the old stack's indexes, make a new stack with pInfo's label, move
		// the note there as its only note at index 0, and post a stacks-changed event for that new
		// stack.
		for (final Long lNoteId : pNoteList) {
			final Note lNote = cursorToNote(getNote(lNoteId));
			// Closes the gap in the old stack while the note is still in it
			updateStackIndex(lNoteId, lNote.getStackId());
			final long lNewStackId = createStack(pInfo.getLabel().getId());
			lNote.setStackId(lNewStackId);
			lNote.setStackIndex(0);
			update(lNote);
			notifyStacksChanged(lNewStackId, pInfo.getLabel());
		}
		// Any notes still in the old stack are read in stack_index order, and pInfo takes the name
		// and timestamp of the first one; if none remain, pInfo is left as it was.
		final ArrayList<Note> lRemaining = cursorToNoteList(getNoteCursorFromStackId(pInfo.getId()));
		if (!lRemaining.isEmpty()) {
			updateOldStack(lRemaining, pInfo);
		}
		notifyNotesDeleted(pLabelId);
	}

	/**
	 * Writes each note to its row by id. A null name is not written, so the stored name stays, and
	 * the location columns are written only when a location is present, so the stored coordinates
	 * stay otherwise.
	 */
	public void update(final Note... pNotes) {
		final SQLiteDatabase lDatabase = getDatabase();

		for (final Note pNote : pNotes) {

			final ContentValues lValues = new ContentValues();

			if (pNote.getName() != null) {
				lValues.put("name", pNote.getName());
			}
			lValues.put("file_name", pNote.getImageFileName());
			lValues.put("shares", pNote.getShared());
			lValues.put("type", pNote.getType());
			lValues.put("state", pNote.getState());
			lValues.put("stack_index", pNote.getStackIndex());
			lValues.put("stack_id", pNote.getStackId());
			lValues.put("location", pNote.getLocationString());

			Note.Location location = pNote.getLocation();
			if (location != null) {
				lValues.put("longitude", location.longitude);
				lValues.put("latitude", location.latitude);
				lValues.put("location_accuracy", location.accuracy);
			}
			lDatabase.update("notes", lValues, "_id=" + pNote.getId(), null);
			// Posted once per updated note, carrying that note's name even when it is null.
			notifyStackRenamed(pNote.getName());
		}

	}

	/* Returns a notelist from a cursor */

	public static ArrayList<Note> cursorToNoteList(final Cursor pCursor) {
		// Starts from the cursor's current row without rewinding, so it relies on the query
		// methods having called moveToFirst. An empty cursor reports isAfterLast at once and gives
		// an empty list. The cursor is not closed here.
		final ArrayList<Note> noteList = new ArrayList<Note>();

		while (!pCursor.isAfterLast()) {
			final Note lNote = cursorToNote(pCursor);
			noteList.add(lNote);
			pCursor.moveToNext();
		}

		return noteList;
	}

	public static ArrayList<Stack> cursorToStackList(final Cursor pCursor) {
		final ArrayList<Stack> stackList = new ArrayList<Stack>();

		while (!pCursor.isAfterLast()) {
			final Stack lStack = cursorToStack(pCursor);
			stackList.add(lStack);
			pCursor.moveToNext();
		}

		return stackList;
	}

	/**
	 * Returns null for a null or empty cursor. The id is read from column 0 and the other fields
	 * by column name, so the cursor must include every one of those columns.
	 */
	private static Note cursorToNote(final Cursor pCursor) {
		if ((pCursor == null) || (pCursor.getCount() == 0)) {
			return null;
		}

		final Note note = new Note();
		note.setId(pCursor.getLong(0));
		note.setName(pCursor.getString(pCursor.getColumnIndex("name")));
		note.setImageFileName(pCursor.getString(pCursor.getColumnIndex("file_name")));
		note.setTimestamp(pCursor.getLong(pCursor.getColumnIndex("timestamp")));
		note.setLocationString(pCursor.getString(pCursor.getColumnIndex("location")));
		note.setShared(pCursor.getInt(pCursor.getColumnIndex("shares")));
		note.setState(pCursor.getInt(pCursor.getColumnIndex("state")));
		note.setType(pCursor.getInt(pCursor.getColumnIndex("type")));
		note.setStackIndex(pCursor.getInt(pCursor.getColumnIndex("stack_index")));
		note.setStackId(pCursor.getInt(pCursor.getColumnIndex("stack_id")));
		note.setLocation(parseNoteLocation(pCursor));
		return note;
	}

	/**
	 * A missing column is logged and gives null, while a present column holding NULL gives null
	 * without a log. The Location constructor takes longitude, latitude and accuracy in that
	 * order.
	 */
	public static Note.Location parseNoteLocation(final Cursor pCursor) {

		final int lLatitudeColumnIndex = pCursor.getColumnIndex("latitude");
		final int lLongitudeColumnIndex = pCursor.getColumnIndex("longitude");
		final int lAccuracyColumnIndex = pCursor.getColumnIndex("location_accuracy");

		if (lLatitudeColumnIndex == -1) {
			ALog.w("Cursor didn't contain the latitude column");
			return null;
		}
		if (lLongitudeColumnIndex == -1) {
			ALog.w("Cursor didn't contain the longitude column");
			return null;
		}
		if (lAccuracyColumnIndex == -1) {
			ALog.w("Cursor didn't contain the accuracy column");
			return null;
		}
		if (pCursor.isNull(lLatitudeColumnIndex) || pCursor.isNull(lLongitudeColumnIndex) || pCursor.isNull(lAccuracyColumnIndex)) {
			return null;
		}

		return new Note.Location(pCursor.getDouble(lLongitudeColumnIndex), pCursor.getDouble(lLatitudeColumnIndex), pCursor.getDouble(lAccuracyColumnIndex));
	}

	/**
	 * Rewinds the cursor itself first, unlike cursorToNoteList and cursorToStackList, so it reads
	 * all rows wherever the cursor was left.
	 */
	public static ArrayList<Label> cursorToLabelList(final Cursor pCursor) {
		pCursor.moveToFirst();

		final ArrayList<Label> lLabelList = new ArrayList<Label>();

		while (!pCursor.isAfterLast()) {
			final Label lLabel = cursorToLabel(pCursor);
			lLabelList.add(lLabel);
			pCursor.moveToNext();
		}

		return lLabelList;
	}

	/**
	 * Reads id, name, label id, label name and note count by fixed position (0, 1, 5, 6 and 9) and
	 * the rest by name, so these positions must match the column order of stackAndLabelFields. The
	 * note count lands in the expected note count; the notes themselves are not loaded.
	 */
	public static Stack cursorToStack(final Cursor pCursor) {
		if ((pCursor == null) || (pCursor.getCount() == 0)) {
			return null;
		}

		final Stack lStackInfo = new Stack();

		long lId = pCursor.getLong(0);
		lStackInfo.setId(lId);

		final String lTitle = pCursor.getString(1);
		lStackInfo.setName(lTitle);

		final long lTimestamp = pCursor.getLong(pCursor.getColumnIndex("timestamp"));
		lStackInfo.setTimestamp(lTimestamp);

		final String lThumbnail = pCursor.getString(pCursor.getColumnIndex("thumbnail"));
		lStackInfo.setImageFileName(lThumbnail);

		final Label lLabel = new Label();
		int lColumn = 5;
		lId = pCursor.getLong(lColumn);
		lLabel.setId(lId);
		lColumn = 6;
		final String lLabelName = pCursor.getString(lColumn);
		lLabel.setName(lLabelName);

		final int lLabelColor = pCursor.getInt(pCursor.getColumnIndex("color"));
		lLabel.setColor(lLabelColor);
		final int lLabelPosition = pCursor.getInt(pCursor.getColumnIndex("position"));
		lLabel.setPosition(lLabelPosition);
		lStackInfo.setLabel(lLabel);

		final int lNrOfNotes = pCursor.getInt(9);

		lStackInfo.setExpectedNoteCount(lNrOfNotes);

		return lStackInfo;
	}

	/**
	 * Id, name and color come from positions 0, 1 and 2; position and note count are set only when
	 * their columns are present. Unlike cursorToNote, a null cursor is not checked.
	 */
	public static Label cursorToLabel(final Cursor pCursor) {
		final int lCount = pCursor.getCount();

		if (lCount == 0) {
			return null;
		}

		final Label lLabel = new Label();
		long lId = pCursor.getLong(0);
		lLabel.setId(lId);
		final String name = pCursor.getString(1);
		lLabel.setName(name);

		final int color = pCursor.getInt(2);
		lLabel.setColor(color);

		int lIndex = pCursor.getColumnIndex("position");
		if (lIndex != -1) {
			final int lPosition = pCursor.getInt(lIndex);
			lLabel.setPosition(lPosition);
		}

		lIndex = pCursor.getColumnIndex(NOTE_COUNT);
		if (lIndex != -1) {
			final int lNoteCount = pCursor.getInt(lIndex);
			lLabel.setNoteCount(lNoteCount);
		}

		return lLabel;
	}

	/**
	 * Copies an asset to a file in the file system.
	 * 
	 * @param pPathToFile
	 *            path of the asset to copy
	 * @param pTessPathToFile
	 *            path of the file to write
	 * @param pAssets
	 *            the assets from which to copy
	 * @throws IOException
	 */
	private void copyAssetToFileSystem(final String pPathToFile, final String pTessPathToFile, final AssetManager pAssets) throws IOException {
		// The target file is created or overwritten; the input is closed once copying ends, then
		// the output is flushed and closed.
		final InputStream inputStream = pAssets.open(pPathToFile);
		final FileOutputStream outputStream = new FileOutputStream(pTessPathToFile);

		copy(inputStream, outputStream);
		inputStream.close();
		outputStream.flush();
		outputStream.close();
	}

	/**
	 * Writes all bytes from an input stream to an output stream.
	 */
	private void copy(final InputStream in, final OutputStream out) throws IOException {
		// Only the bytes actually read are written, so a 2500-byte asset goes out as 1024, 1024
		// and 452 bytes; read returns -1 at the end of the stream.
		final byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Opens the legacy database (galdevik.db) through DBHelper on first use and keeps it.
	 */
	private SQLiteDatabase getDatabase() {
		// The first call builds DBHelper from the application and asks it for a writable database;
		// later calls return the stored handle.
		if (mDatabase == null) {
			mDatabase = new DBHelper(mApplication).getWritableDatabase();
		}
		return mDatabase;
	}

	public void addStacksChangeListener(final StacksChangeListener pListener) {
		synchronized (mStackListeners) {
			mStackListeners.add(pListener);
		}
	}

	public void removeStacksChangeListener(final StacksChangeListener pListener) {
		synchronized (mStackListeners) {
			mStackListeners.remove(pListener);
		}
	}

	public void addStacksDeletedListener(final StacksDeletedListener pListener) {
		synchronized (mStacksDeletedListeners) {
			mStacksDeletedListeners.add(pListener);
		}
	}

	public void removeStacksDeletedListener(final StacksDeletedListener pListener) {
		synchronized (mStacksDeletedListeners) {
			mStacksDeletedListeners.remove(pListener);
		}
	}

	public void addNotesDeletedListener(final NotesDeletedListener pListener) {
		synchronized (mNotesDeletedListeners) {
			mNotesDeletedListeners.add(pListener);
		}
	}

	public void removeNotesDeletedListener(final NotesDeletedListener pListener) {
		synchronized (mNotesDeletedListeners) {
			mNotesDeletedListeners.remove(pListener);
		}
	}

	private void notifyNotesDeleted(final long pLabelId) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mNotesDeletedListeners) {
					for (final NotesDeletedListener lListener : mNotesDeletedListeners) {
						lListener.notesDeleted(pLabelId);
					}
				}
			}
		});
	}

	private void notifyScanCreated() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mScanCreatedListeners) {
					for (final ScanCreatedListener lListener : mScanCreatedListeners) {
						lListener.scanCreated();
					}
				}
			}
		});
	}

	public void addScanCreatedListener(final ScanCreatedListener pListener) {
		synchronized (mScanCreatedListeners) {
			mScanCreatedListeners.add(pListener);
		}
	}

	public void removeScanCreatedListener(final ScanCreatedListener pListener) {
		synchronized (mScanCreatedListeners) {
			mScanCreatedListeners.remove(pListener);
		}
	}

	public void addLabelsChangeListener(final LabelsChangeListener pListener) {
		synchronized (mLabelListeners) {
			mLabelListeners.add(pListener);
		}
	}

	public void removeLabelsChangeListener(final LabelsChangeListener pListener) {
		synchronized (mLabelListeners) {
			mLabelListeners.remove(pListener);
		}
	}

	/**
	 * Public unlike the other notify methods, so label changes made elsewhere can trigger the
	 * event.
	 */
	public void notifyLabelsChanged() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mLabelListeners) {
					for (final LabelsChangeListener lListener : mLabelListeners) {
						lListener.labelsChanged();
					}
				}
			}
		});
	}

	public void addLabelCreateListener(final LabelCreateListener pListener) {
		synchronized (mLabelCreateListeners) {
			mLabelCreateListeners.add(pListener);
		}
	}

	public void removeLabelCreateListener(final LabelCreateListener pListener) {
		synchronized (mLabelCreateListeners) {
			mLabelCreateListeners.remove(pListener);
		}
	}

	private void notifyLabelCreated(final Label pLabel) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mLabelCreateListeners) {
					for (final LabelCreateListener lListener : mLabelCreateListeners) {
						lListener.labelCreated(pLabel);
					}
				}
			}
		});
	}

	public void addStackRenamedListener(final StackRenamedListener pListener) {
		synchronized (mStackRenamedListener) {
			mStackRenamedListener.add(pListener);
		}
	}

	public void removeStackRenamedListener(final StackRenamedListener pListener) {
		synchronized (mStackRenamedListener) {
			mStackRenamedListener.remove(pListener);
		}
	}

	public void addStacksMergedListener(final StacksMergedListener pListener) {
		synchronized (mStacksMergedListener) {
			mStacksMergedListener.add(pListener);
		}
	}

	public void removeStackMergedListener(final StacksMergedListener pListener) {
		synchronized (mStacksMergedListener) {
			mStacksMergedListener.remove(pListener);
		}
	}

}
