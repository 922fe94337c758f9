package se.galdevik.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Insets;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

import com.dalredor.camera.Camera;
import com.dalredor.camera.CameraAddon;
import com.dalredor.coffee.Application;
import com.dalredor.coffee.NativeApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.engine.Engine;

/** The app's start and the hosting jobs that reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Tallies every recorded call of that name so far, so assertions compare counts before and
     * after an action.
     */
    private static int count(String name) {
        return Engine.calls(name).size();
    }

    /**
     * Reads one argument of the newest call with that name; with none recorded, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static Object lastArg(String name, int index) {
        List<Engine.Call> calls = Engine.calls(name);
        return calls.get(calls.size() - 1).args[index];
    }

    @Test
    public void startCreatesTheAppAndReachesTheEngine() {
        Galdevik activity = Launch.start().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof LinkApplication);
        assertNotNull(((LinkApplication) RuntimeEnvironment.getApplication()).getDatabase());
        assertNotNull(activity.getAddonInstance(CameraAddon.class));
        assertSame(lastArg("Camera.setInstance", 0), Camera.getInstance());
        assertSame(lastArg("LinkManager.setInstance", 0), LinkManager.getInstance());
        assertSame(lastArg("Application.setNativeApplication", 0), Application.getNativeApplication());

        List<String> names = Engine.names();
        List<String> expected = Arrays.asList("nativeSetPaths", "Application.setNativeApplication", "Application.preInit",
                "Application.accessibilityParamsChanged", "Application.didFinishLaunching", "Application.enteredForeground");
        // retainAll keeps recorded order and duplicates, so the equality demands each of the six
        // names exactly once and in this order, ignoring other calls between them.
        names.retainAll(expected);
        assertEquals(expected, names);
    }

    @Test
    public void lifecycleAndFramesReachTheEngine() {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("galdevik://stack/1"));
        // Starting with a VIEW intent hands its URI text to the engine's openUrl.
        ActivityController<Galdevik> controller = Launch.start(open);
        Galdevik activity = controller.get();
        assertEquals("galdevik://stack/1", lastArg("Application.openUrl", 0));

        int frames = count("Application.onDrawFrame");
        Launch.run(50);
        // The frame loop keeps re-posting itself, so running 50 more yields at least three further
        // frames.
        assertTrue(count("Application.onDrawFrame") >= frames + 3);

        // Pausing stops the next re-post; the frame already queued still comes.
        NativeApplication app = Application.getNativeApplication();
        app.setRenderingPaused(true);
        // The run of 20 lets the frame already queued before the pause arrive, so the count taken
        // after it stays fixed.
        Launch.run(20);
        frames = count("Application.onDrawFrame");
        Launch.run(100);
        assertEquals(frames, count("Application.onDrawFrame"));
        app.setRenderingPaused(false);
        Launch.run(50);
        assertTrue(count("Application.onDrawFrame") > frames);

        activity.onBackPressed();
        assertEquals(1, count("Application.backButtonPressed"));
        // Back goes to the engine and leaves the activity running instead of finishing it.
        assertFalse(activity.isFinishing());

        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(1, count("Application.lowMemoryWarning"));

        // A new intent to the running activity reaches openUrl the same way the starting one did.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("galdevik://note/2")));
        assertEquals("galdevik://note/2", lastArg("Application.openUrl", 0));

        controller.pause();
        assertEquals(1, count("Application.enteredBackground"));
        frames = count("Application.onDrawFrame");
        Launch.run(100);
        // After pause the engine is told it is in the background and no frames are drawn.
        assertEquals(frames, count("Application.onDrawFrame"));

        controller.stop().destroy();
        assertEquals(1, count("Application.willTerminate"));

        // An instance never resumed still tears down, when replaced by a newer one or destroyed.
        Robolectric.buildActivity(Galdevik.class).create();
        Robolectric.buildActivity(Galdevik.class).create().destroy();
        // Total of 3: one from the stop and destroy above, one when the second build replaces the
        // never-resumed first instance, one when the second is destroyed.
        assertEquals(3, count("Application.willTerminate"));
    }

    @Test
    public void windowAndInputReachTheEngine() {
        Galdevik activity = Launch.start().get();
        // The run lets the views lay out, so the surface has a real height before touches are
        // flipped against it.
        Launch.run(20);
        SurfaceView surface = Launch.surface(activity);
        int height = surface.getHeight();
        assertTrue(height > 0);

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // FakeSurfaceHolder does not call its callbacks itself, so the test plays the system's
        // created and changed calls.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 300, 400);
        }
        assertEquals(1, count("Application.windowCreated"));
        assertEquals(300, lastArg("Application.windowResized", 0));
        assertEquals(400, lastArg("Application.windowResized", 1));

        // Touches go with y from the bottom: y 60 on a surface of this height.
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40f, 60f, 0));
        // The engine gets y measured from the bottom: the touch at y 60 arrives as height - 60, as
        // argument 2; argument 0 is the pointer id.
        assertEquals(height - 60f, lastArg("Touches.onTouchesDown", 2));
        // The pointer index 1 sits in the action's index bits; twoPointers gives that pointer id 7
        // and y 90, hence the expected id (byte) 7 and height - 90.
        surface.dispatchTouchEvent(twoPointers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
        assertEquals((byte) 7, lastArg("Touches.onTouchesDown", 0));
        assertEquals(height - 90f, lastArg("Touches.onTouchesDown", 2));
        surface.dispatchTouchEvent(twoPointers(now, MotionEvent.ACTION_MOVE));
        // A move reports every pointer at once, as lists of ids and of flipped y values.
        assertEquals(Arrays.asList((byte) 0, (byte) 7), lastArg("Touches.onTouchesMove", 0));
        assertEquals(Arrays.asList(height - 60f, height - 90f), lastArg("Touches.onTouchesMove", 2));
        surface.dispatchTouchEvent(twoPointers(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
        // Lifting pointer index 1 reports its id, 7.
        assertEquals((byte) 7, lastArg("Touches.onTouchesUp", 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 40f, 60f, 0));
        assertEquals((byte) 0, lastArg("Touches.onTouchesUp", 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 40f, 60f, 0));
        assertEquals(1, count("Touches.onTouchesCancel"));

        View frameLayout = (View) surface.getParent();
        frameLayout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(1, 24, 3, 48)).setStableInsets(Insets.of(1, 24, 5, 48)).build());
        // Insets.of takes left, top, right, bottom, while the engine gets top, bottom, left,
        // right. So Insets.of(1, 24, 3, 48) arrives as 24, 48, 1, 3, and the right of 3 shows the
        // system window insets are used, not the stable ones with 5.
        assertEquals(Arrays.asList(24, 48, 1, 3), Arrays.asList(Engine.calls("Application.windowInsetsChanged")
                .get(count("Application.windowInsetsChanged") - 1).args));

        activity.onKeyboardHeightChanged(300, 1);
        // Argument 1 of keyboardSizeChanged is the height, 300 here.
        assertEquals(300, lastArg("Application.keyboardSizeChanged", 1));

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertEquals(1, count("Application.windowDestroyed"));
    }

    /**
     * Builds a two-pointer event with pointer 0 (id 0) at (40, 60) and pointer 1 (id 7) at (70,
     * 90), with the action given by the caller.
     */
    private static MotionEvent twoPointers(long now, int action) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i * 7;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 40f + i * 30;
            coords[i].y = 60f + i * 30;
        }
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void activityResultsWaitForTheEngineAndAResumeCancels() {
        ActivityController<Galdevik> controller = Launch.start();
        Galdevik activity = controller.get();
        NativeApplication app = Application.getNativeApplication();
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dial";
        // Registers a dialer for ACTION_DIAL on tel:123 so the intent started by callNumber
        // resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")), dialer);

        // Before the engine is ready, results wait and are replayed in order.
        Launch.Completed call = new Launch.Completed();
        app.callNumber("123", call);
        activity.onActivityResult(105, Activity.RESULT_OK, null);
        activity.onActivityResult(106, Activity.RESULT_CANCELED, null);
        // Both results arrive while the engine is not ready, so the pending call stays incomplete.
        assertTrue(call.results.isEmpty());
        app.setAppReady(true);
        // Once the engine is ready the held results are replayed and the call completes exactly
        // once, as "true:".
        assertEquals(Arrays.asList("true:"), call.results);

        // A resume with a callback still pending completes it as cancelled.
        Launch.Completed pending = new Launch.Completed();
        app.sendSMS(new ArrayList<>(Arrays.asList("123")), "hi", pending);
        controller.pause().resume();
        // Resuming while the SMS result is still owed completes it as "false:Cancelled".
        assertEquals(Arrays.asList("false:Cancelled"), pending.results);
    }

    /**
     * Column lists of the old schemas; the tags and taglink tables of older versions reuse the
     * label and link columns.
     */
    private static final String OLD_NOTE_COLUMNS = "_id integer primary key autoincrement, timestamp integer,"
            + " type integer, location text, shares integer, file_name text not null";
    private static final String OLD_LABEL_COLUMNS = "_id integer primary key autoincrement, name text not null,"
            + " color integer, weight integer, fallback integer, writable integer";
    private static final String OLD_LINK_COLUMNS = "_id integer primary key autoincrement, label_id integer, note_id integer";

    /** A new galdevik.db holding the given tables and two notes, a.jpg and b.jpg. */
    private static SQLiteDatabase oldDatabase(String... tables) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("galdevik.db");
        // Deletes any earlier galdevik.db so each call starts from an empty file; mkdirs is needed
        // because openOrCreateDatabase does not create the folder.
        SQLiteDatabase.deleteDatabase(file);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String table : tables) {
            old.execSQL("create table " + table);
        }
        // Autoincrement gives these two notes ids 1 and 2, which the link rows below refer to; the
        // notes table must be among the given tables.
        for (Object[] note : new Object[][] {{1000, 4, 0, "a.jpg"}, {2000, 4, 0, "b.jpg"}}) {
            old.execSQL("insert into notes (timestamp, type, shares, file_name) values (?, ?, ?, ?)", note);
        }
        return old;
    }

    /** Upgrades through the engine's call and lists each note's stack as label, thumbnail and index. */
    private static List<String> upgradedStacks(SQLiteDatabase old, int version) {
        old.setVersion(version);
        String file = old.getPath();
        // Closes the old handle before getLegacyDatabasePath opens the same file to upgrade it.
        old.close();
        String path = Galdevik.getLegacyDatabasePath();
        assertEquals(file, path);
        List<String> stacks = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(16, db.getVersion());
        // Each note gives "label thumbnail index", ordered by note id, with label 0 for a note in
        // no labelled stack.
        try (Cursor cursor = db.rawQuery("select stacks.label, stacks.thumbnail, notes.stack_index from notes"
                + " join stacks on stacks._id = notes.stack_id order by notes._id", null)) {
            while (cursor.moveToNext()) {
                stacks.add(cursor.getInt(0) + " " + cursor.getString(1) + " " + cursor.getInt(2));
            }
        }
        // Adds the first non-null label position, if any, to show how positions survive the
        // upgrade.
        try (Cursor labels = db.rawQuery("select position from labels where position is not null", null)) {
            if (labels.moveToFirst()) {
                stacks.add("position " + labels.getInt(0));
            }
        }
        db.close();
        return stacks;
    }

    @Test
    public void legacyDatabaseIsCreatedAndUpgraded() {
        Launch.start();
        SQLiteDatabase old = oldDatabase("notes (" + OLD_NOTE_COLUMNS + ", state integer, latitude real,"
                + " longitude real, location_accuracy real)", "labels (" + OLD_LABEL_COLUMNS + ", position integer)",
                "label_note_links (" + OLD_LINK_COLUMNS + ")");
        old.execSQL("insert into labels (name, color, position) values (?, ?, ?)", new Object[] {"Work", 1, 3});
        old.execSQL("insert into label_note_links (label_id, note_id) values (?, ?)", new Object[] {1, 2});
        // From version 15 note a.jpg has no label (0), b.jpg is linked to label 1, and the Work
        // label's position 3 comes out as 2.
        assertEquals(Arrays.asList("0 a.jpg 0", "1 b.jpg 0", "position 2"), upgradedStacks(old, 15));

        // Before version 11 the labels were tags linked by taglink; a note's stack takes its first link's label.
        old = oldDatabase("notes (" + OLD_NOTE_COLUMNS + ")", "tags (" + OLD_LABEL_COLUMNS + ")",
                "taglink (" + OLD_LINK_COLUMNS + ")");
        for (Object[] tag : new Object[][] {{"Work", 1}, {"Home", 2}}) {
            old.execSQL("insert into tags (name, color) values (?, ?)", tag);
        }
        // Note 2 is linked first to tag 2 (Home) and then to tag 1 (Work).
        for (Object[] link : new Object[][] {{2, 2}, {1, 2}}) {
            old.execSQL("insert into taglink (label_id, note_id) values (?, ?)", link);
        }
        // From version 10 b.jpg takes label 2, its first link, not the lower id 1.
        assertEquals(Arrays.asList("0 a.jpg 0", "2 b.jpg 0"), upgradedStacks(old, 10));
    }

    @Test
    public void newLegacyDatabaseHasItsFourTables() {
        Launch.start();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Galdevik.getLegacyDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(16, db.getVersion());
        try (Cursor tables = db.rawQuery("select name from sqlite_master where type = ? and name in (?, ?, ?, ?)",
                new String[] {"table", "stacks", "notes", "labels", "label_note_links"})) {
            // A fresh start creates the file at version 16 with all four tables: stacks, notes,
            // labels and label_note_links.
            assertEquals(4, tables.getCount());
        }
        db.close();
    }
}
