/*
 * Exercises the notes store that the started app hands out. Each test starts the app afresh, adds
 * labels through a DBHelper, and stores stacks of notes as the scan flow does. It then reads them
 * back through the store's cursor helpers. Engine.calls shows which DatabaseInterface calls the
 * store made. Launch.run moves the main looper so that listener callbacks posted there are
 * delivered. Later tests run the cursor loaders on the main looper and the stack jobs on a
 * separate thread that is joined before the checks.
 */
package se.galdevik.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.galdevik.link.model.share.ShareType.DROPBOX;
import static se.galdevik.link.model.share.ShareType.EVERNOTE;
import static se.galdevik.link.model.share.ShareType.MAIL;

import android.database.Cursor;
import android.os.Looper;

import androidx.loader.content.Loader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.galdevik.link.engine.PageAnalyzeResult;
import se.galdevik.link.engine.Point2D;
import se.galdevik.link.model.database.DBHelper;
import se.galdevik.link.model.database.Database;
import se.galdevik.link.model.database.LabelTable;
import se.galdevik.link.model.label.Label;
import se.galdevik.link.model.label.LabelsCursorLoader;
import se.galdevik.link.model.note.Note;
import se.galdevik.link.model.note.NoteSaver;
import se.galdevik.link.model.note.NotesCursorLoader;
import se.galdevik.link.model.stack.MergeStackJob;
import se.galdevik.link.model.stack.SingleStackLoader;
import se.galdevik.link.model.stack.Stack;
import se.galdevik.link.model.stack.StackJob;
import se.galdevik.link.model.stack.StacksCursorLoader;
import se.galdevik.link.model.stack.StacksLoader;
import se.galdevik.link.model.stack.unstackNotesJob;
import standin.engine.Engine;

/** The legacy notes store, LinkApplication.getDatabase(), its loaders and jobs, on the started app. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Set by start and read by label and image, so both need start to have run first in the test.
     */
    private static LinkApplication app;

    /** Starts the app and gives its store. */
    private static Database start() {
        // Launch.start builds and resumes the launcher activity, and its application is the
        // LinkApplication whose store the test uses.
        app = (LinkApplication) Launch.start().get().getApplication();
        // Clears the calls recorded while the app started, so Engine.calls counts in a test begin
        // at the test's own first store call.
        Engine.clear();
        return app.getDatabase();
    }

    /**
     * Writes a label row through a fresh DBHelper's writable database and returns the id in the
     * first column of the cursor that createLabel gives back; the try block closes that cursor.
     */
    private static long label(String name, int color) {
        try (Cursor row = LabelTable.createLabel(new DBHelper(app).getWritableDatabase(), name, color, 0, 0, 1, 0)) {
            return row.getLong(0);
        }
    }

    /** A file in the app's files dir, with its thumbnail. */
    private static String image(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // Both the file and its .thumb sibling must be new, so a name used twice in one test fails
        // here; updateAndDeleteWriteTheRowsAndFiles later checks that deleting the stack removes
        // both.
        assertTrue(file.createNewFile() && new File(file.getPath() + ".thumb").createNewFile());
        return file.getPath();
    }

    /** A scanned stack, not yet stored, with one new note to persist per file. */
    private static Stack scanned(long labelId, String name, String... files) {
        Stack stack = new Stack();
        // Only the id is set on a blank Label, which ties the stack to a row made by label.
        stack.setLabel(new Label());
        stack.getLabel().setId(labelId);
        stack.setName(name);
        for (String file : files) {
            // Id -1 with setPersist(true) marks each note as new and to be written; the stack
            // index is the note's position, so three files get indexes 0, 1 and 2.
            Note note = new Note().setId(-1);
            note.setImageFileName(file);
            note.setStackIndex(stack.size());
            note.setPersist(true);
            stack.addNote(note);
        }
        return stack;
    }

    /** A scanned stack, stored as the scan flow stores it. */
    private static Stack scan(Database db, long labelId, String name, String... files) {
        Stack stack = scanned(labelId, name, files);
        // newStackFromScan gives ids to the stack and its notes in place, which the tests then
        // read back through getId.
        db.newStackFromScan(stack);
        return stack;
    }

    private static List<Note> notes(Database db, long stackId) {
        // Notes come in the store's order; the tests index into this list by position and compare
        // against the stack index order.
        return Database.cursorToNoteList(db.getNoteCursorFromStackId(stackId));
    }

    @Test
    public void scanIsStoredAndReadBack() {
        Database db = start();
        long work = label("Work", 0xFF1E88E5);
        List<String> created = new ArrayList<>();
        db.addScanCreatedListener(() -> created.add("scan"));
        Stack stack = scanned(work, "Trip", "/a.jpg", "/b.jpg");
        stack.setShared(MAIL | DROPBOX);
        stack.getNotes().add(0, new Note().setId(-1)); // not to persist
        // Index 1 is now the /a.jpg note, since a note was put in front of it.
        stack.getNotes().get(1).setLocationString("Stockholm");
        stack.getNotes().get(1).setLocation(new Note.Location(18.07, 59.33, 12.5));

        db.newStackFromScan(stack);

        // The mask MAIL | DROPBOX reaches createStack, as its third argument, as the set of both
        // share types.
        assertEquals(EnumSet.of(ShareType.MAIL, ShareType.DROPBOX),
                Engine.calls("DatabaseInterface.createStack").get(0).args[2]);
        // Two createNote calls, not three, because the note put first never had setPersist(true)
        // and is not written.
        assertEquals(2, Engine.calls("DatabaseInterface.createNote").size());
        // Only the note with a location set leads to a location update.
        assertEquals(1, Engine.calls("DatabaseInterface.updateNoteLocation").size());
        // The scan-created listener is not called inside newStackFromScan; it runs once the main
        // looper moves.
        assertTrue(created.isEmpty());
        Launch.run(100);
        assertEquals(List.of("scan"), created);

        Stack read = Database.cursorToStack(db.getStacksWithLabel(work));
        // The expected note count is 2, the notes written, not the three in the list.
        assertEquals(Arrays.asList(stack.getId(), "Trip", "Work", 0xFF1E88E5, 2), Arrays.asList(read.getId(),
                read.getName(), read.getLabel().getName(), read.getLabel().getColor(), read.getExpectedNoteCount()));
        List<Note> notes = notes(db, stack.getId());
        Note.Location at = notes.get(0).getLocation();
        // Note.Location takes longitude, latitude, accuracy, so 18.07 reads back as longitude and
        // 59.33 as latitude.
        assertEquals(Arrays.asList(stack.getNotes().get(1).getId(), "/a.jpg", "Stockholm", 59.33, 18.07, 12.5),
                Arrays.asList(notes.get(0).getId(), notes.get(0).getImageFileName(), notes.get(0).getLocationString(),
                        at.latitude, at.longitude, at.accuracy));
        assertEquals("/b.jpg", notes.get(1).getImageFileName());
        assertNull(notes.get(1).getLocation());
    }

    @Test
    public void stackQueriesCountOnlyTheirOwnNotesAndFilterByLabel() {
        Database db = start();
        long work = label("Work", 1);
        long home = label("Home", 2);
        Stack big = scan(db, work, "Big", "/1.jpg", "/2.jpg");
        Stack small = scan(db, home, "Small", "/3.jpg");
        // createStack adds a stack row with no notes, to show that such stacks drop out of the
        // stack queries.
        long empty = db.createStack(home);

        assertEquals(2, Database.cursorToStack(db.getStack(big.getId())).getExpectedNoteCount());
        assertEquals(1, Database.cursorToStack(db.getStack(small.getId())).getExpectedNoteCount());
        assertEquals("Home", Database.cursorToStack(db.getStack(small.getId())).getLabel().getName());
        // A stack without notes is not listed, and label 0 lists every label.
        assertEquals(0, db.getStack(empty).getCount());
        assertEquals(2, Database.cursorToStackList(db.getStacksWithLabel(0)).size());
        List<Stack> homeStacks = Database.cursorToStackList(db.getStacksWithLabel(home));
        assertEquals(1, homeStacks.size());
        assertEquals(small.getId(), homeStacks.get(0).getId());

        // A label of -1 in getAllNotesCursor gives the notes of every label, here the three
        // scanned.
        assertEquals(3, db.getAllNotesCursor(-1).getCount());
        List<Note> workNotes = Database.cursorToNoteList(db.getAllNotesCursor(work));
        assertEquals(Arrays.asList("/1.jpg", "/2.jpg"),
                Arrays.asList(workNotes.get(0).getImageFileName(), workNotes.get(1).getImageFileName()));
        // A label with no stacks gives an empty cursor, not every note.
        assertEquals(0, db.getAllNotesCursor(label("Unused", 3)).getCount());
    }

    @Test
    public void storedStackIsRewrittenWithoutDuplicatingItsNotes() {
        Database db = start();
        long work = label("Work", 1);
        long home = label("Home", 2);
        Stack stack = scan(db, work, "Trip", "/1.jpg");
        // Adds a second new note, id -1 and to persist, to a stack that already has an id, then
        // moves the stack to another label and changes its sharing.
        stack.addNote(scanned(work, "", "/2.jpg").getNotes().get(0));
        stack.getLabel().setId(home);
        stack.setShared(EVERNOTE);

        // As the stack already has an id, storing it again updates the row: no second createStack,
        // the share set goes through setStackShared, and the note count ends at two, not three.
        db.newStackFromScan(stack);

        assertEquals(1, Engine.calls("DatabaseInterface.createStack").size());
        assertEquals(EnumSet.of(ShareType.EVERNOTE), Engine.calls("DatabaseInterface.setStackShared").get(0).args[1]);
        Stack read = Database.cursorToStack(db.getStacksWithLabel(home));
        assertEquals(stack.getId(), read.getId());
        assertEquals(2, read.getExpectedNoteCount());
    }

    @Test
    public void analyzedNoteKeepsItsPaperAndTickedBoxes() {
        Database db = start();
        // A stack with no files; its one note is added below through createNote.
        Stack stack = scan(db, label("Work", 1), "Trip");
        PageAnalyzeResult result = new PageAnalyzeResult();
        Point2D p = new Point2D(1, 2);
        result.setPaperMarkerCenters(p, p, p, p);
        result.setPaperCorners(p, p, p, p);
        // paperCode becomes the note's type, 5 here.
        result.paperCode = 5;
        result.addTickedCheckBox(PageAnalyzeResult.CHECK_BOX_TYPE_MAIL);
        // The invalid box adds nothing to the share mask, which comes out as MAIL | EVERNOTE.
        result.addTickedCheckBox(PageAnalyzeResult.CHECK_BOX_TYPE_INVALID);
        result.addTickedCheckBox(PageAnalyzeResult.CHECK_BOX_TYPE_EVERNOTE);
        Note note = new Note();
        note.setStackId(stack.getId());
        note.setImageFileName("/scan.jpg");
        note.setAnalyzeResult(result);

        // createNote returns the new row's id as an int, widened to long for the comparison below.
        int id = db.createNote(note);

        Note read = notes(db, stack.getId()).get(0);
        assertEquals(Arrays.asList((long) id, 5, MAIL | EVERNOTE), Arrays.asList(read.getId(), read.getType(), read.getShared()));
    }

    @Test
    public void updateAndDeleteWriteTheRowsAndFiles() throws IOException {
        Database db = start();
        // A real file and thumbnail, so the delete below can be seen to remove both.
        String image = image("note.jpg");
        Stack stack = scan(db, label("Work", 1), "Trip", image);
        // A second stack whose one note must survive the delete.
        scan(db, label("Home", 2), "Other", "/other.jpg");
        List<String> renamed = new ArrayList<>();
        List<Long> deleted = new ArrayList<>();
        db.addStackRenamedListener(renamed::add);
        db.addStacksDeletedListener(deleted::add);

        Note note = notes(db, stack.getId()).get(0);
        note.setName("Minutes");
        note.setLocation(new Note.Location(1.5, 2.5, 3.5));
        // update writes the note's name and location; the renamed listeners get the new name,
        // posted to the main looper.
        db.update(note);
        // Latitude is the second Location argument, 2.5.
        assertEquals(2.5, notes(db, stack.getId()).get(0).getLocation().latitude, 1e-9);

        db.deleteStack(stack.getId());
        assertFalse(new File(image).exists());
        assertFalse(new File(image + ".thumb").exists());
        assertEquals(0, db.getStack(stack.getId()).getCount());
        // Only the other stack's note is left.
        assertEquals(1, db.getAllNotesCursor(-1).getCount());
        // Both listeners hear of the changes only once the main looper runs.
        Launch.run(100);
        assertEquals(Arrays.asList("Minutes"), renamed);
        assertEquals(Arrays.asList(stack.getId()), deleted);
    }

    @Test
    public void unstackMovesEachNoteIntoANewStackWithTheOldLabel() {
        Database db = start();
        long work = label("Work", 1);
        // The stack is read back from the store, so it holds stored ids and the expected count
        // rather than the scan-time object.
        Stack stack = Database.cursorToStack(db.getStack(scan(db, work, "Trip", "/0.jpg", "/1.jpg", "/2.jpg", "/3.jpg").getId()));
        List<Note> before = notes(db, stack.getId());
        List<Long> changed = new ArrayList<>();
        List<Long> notesDeleted = new ArrayList<>();
        db.addStacksChangeListener((id, label) -> changed.add(id));
        db.addNotesDeletedListener(notesDeleted::add);

        // Takes out the notes at indexes 1 and 3; each goes into a stack of its own under the work
        // label.
        db.unstackNotes(Arrays.asList(before.get(1).getId(), before.get(3).getId()), stack, work);

        List<Note> left = notes(db, stack.getId());
        assertEquals(Arrays.asList(before.get(0).getId(), before.get(2).getId()),
                Arrays.asList(left.get(0).getId(), left.get(1).getId()));
        // The notes that stay are renumbered 0 and 1, with no gap.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(left.get(0).getStackIndex(), left.get(1).getStackIndex()));
        // The original stack plus one new stack per moved note makes three.
        assertEquals(3, db.getStacksWithLabel(work).getCount());
        // The moved note sits at index 0 of its new stack.
        Note moved = Database.cursorToNoteList(db.getAllNotesCursor(work)).get(1);
        assertEquals(before.get(1).getId(), moved.getId());
        assertEquals(0, moved.getStackIndex());
        Launch.run(100);
        // One stack-change event per new stack, delivered when the looper runs, and the
        // notes-deleted listener hears the label id once.
        assertEquals(2, changed.size());
        assertTrue(changed.contains(moved.getStackId()));
        assertEquals(Arrays.asList(work), notesDeleted);
    }

    /** Starts the loader and runs the main looper until it delivers its result. */
    private static <T> T load(Loader<T> loader) throws InterruptedException {
        // Loaders deliver on the main looper, which the test thread must drive: each round sleeps
        // 5 ms for background work and then runs 20 ms of looper, for up to 2000 rounds. A null
        // result counts as not delivered, so the assertNotNull fails once the rounds run out.
        AtomicReference<T> result = new AtomicReference<>();
        loader.registerListener(0, (l, data) -> result.set(data));
        loader.startLoading();
        for (int i = 0; i < 2000 && result.get() == null; i++) {
            Thread.sleep(5);
            Launch.run(20);
        }
        assertNotNull(result.get());
        return result.get();
    }

    private static void inBackground(Runnable job) throws InterruptedException {
        // The job runs on its own thread and is joined, so the checks after it see all its writes;
        // anything it posts to the main looper waits for Launch.run.
        Thread thread = new Thread(job);
        thread.start();
        thread.join();
    }

    @Test
    public void loadersDeliverTheStoredRows() throws InterruptedException {
        Database db = start();
        long work = label("Work", 0xFF43A047);
        long home = label("Home", 0xFF1E88E5);
        Stack stack = scan(db, work, "Trip", "/a.jpg", "/b.jpg");
        scan(db, home, "Other", "/c.jpg");

        Cursor labels = load(new LabelsCursorLoader(app, db));
        assertEquals(2, labels.getCount());
        List<Label> labelList = Database.cursorToLabelList(labels);
        assertEquals("Work", labelList.get(0).getName());
        // Labels come back in creation order here: Work, then Home.
        assertEquals(0xFF1E88E5, labelList.get(1).getColor());
        assertEquals(1, Engine.calls("DatabaseInterface.getLabels").size());

        Cursor stacks = load(new StacksCursorLoader(app, db, work));
        assertEquals("Trip", Database.cursorToStack(stacks).getName());
        assertEquals(1, stacks.getCount());

        // Label 0 loads every stack, each with its notes filled in up to its expected count.
        ArrayList<Stack> all = load(new StacksLoader(app, db, 0));
        assertEquals(2, all.size());
        for (Stack s : all) {
            assertEquals(s.getExpectedNoteCount(), s.getNotes().size());
        }

        Stack single = load(new SingleStackLoader(app, db, stack.getId()));
        assertEquals("Trip", single.getName());
        assertEquals("/b.jpg", single.getNotes().get(1).getImageFileName());

        Cursor notes = load(new NotesCursorLoader(app, db, stack.getId()));
        assertEquals(2, notes.getCount());
    }

    @Test
    public void backgroundJobsDoTheirWork() throws Exception {
        Database db = start();
        long work = label("Work", 1);
        List<Boolean> merged = new ArrayList<>();
        // Records true only for a call on the main thread with a count of 3, the note count of the
        // merged stack.
        db.addStacksMergedListener((id, count) -> merged.add(Looper.myLooper() == Looper.getMainLooper() && count == 3));

        Stack scanned = scanned(work, "Trip", "/a.jpg", "/b.jpg");
        List<Long> jobsDone = new ArrayList<>();
        // StackJob stores the scanned stack from a background thread and reports once to the
        // callback.
        inBackground(new StackJob(scanned, db, jobsDone::add));
        assertEquals(1, jobsDone.size());
        assertEquals(2, notes(db, scanned.getId()).size());

        Stack other = scan(db, work, "Other", "/c.jpg");
        // Merging other into scanned appends /c.jpg at index 2 and leaves other without a listed
        // row.
        inBackground(new MergeStackJob(new Stack[] {scanned, other}, db));
        List<Note> notes = notes(db, scanned.getId());
        assertEquals("/c.jpg", notes.get(2).getImageFileName());
        assertEquals(2, notes.get(2).getStackIndex());
        assertEquals(0, db.getStack(other.getId()).getCount());
        // The merged listener is posted rather than called on the job thread, and runs only when
        // the looper moves.
        assertTrue(merged.isEmpty());
        Launch.run(100);
        assertEquals(List.of(true), merged);

        Stack stored = Database.cursorToStack(db.getStack(scanned.getId()));
        // Unstacking one of three notes leaves two and adds a second stack under work.
        inBackground(new unstackNotesJob(List.of(notes.get(0).getId()), stored, work, db));
        assertEquals(2, notes(db, scanned.getId()).size());
        assertEquals(2, db.getStacksWithLabel(work).getCount());

        Note note = notes(db, scanned.getId()).get(0);
        note.setName("Saved");
        // get waits for the save to finish before the read below.
        new NoteSaver(db).execute(note).get();
        assertEquals("Saved", notes(db, scanned.getId()).get(0).getName());
    }
}
