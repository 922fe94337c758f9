/*
 * Checks how LinkManager.shareNote walks a note through its chosen share targets on a Robolectric
 * Galdevik activity. setUp starts the activity, marks it ready and creates an empty note.jpg,
 * whose path every test shares. Each test asks for a share and reads the activities started for
 * result through next(). It then feeds results back with receiveResult and checks the strings
 * collected by a Launch.Completed callback. The three flags after the subject choose mail, Dropbox
 * and Evernote, yet targets always start as Dropbox (request code 4), Evernote (5), then mail (6),
 * one at a time.
 */
package se.galdevik.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;



import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Sharing a note, as the engine asks for it through LinkManager. */
@RunWith(RobolectricTestRunner.class)
public class ShareNoteTest {

    private Galdevik activity;
    private ShadowActivity shadow;
    private String file;
    /**
     * Collects each completion a share reports, as text such as "true:" or "false:FileNotFound";
     * JUnit builds a new test instance per test, so it starts empty in each test.
     */
    private final Launch.Completed done = new Launch.Completed();

    @Before
    public void setUp() throws IOException {
        activity = Launch.start().get();
        activity.setIsReady(true);
        shadow = shadowOf(activity);
        File image = new File(activity.getFilesDir(), "note.jpg");
        // Fails setUp if the file already exists, so every share below points at a real, empty
        // note; one test appends ".gone" to reach the absent case.
        assertTrue(image.createNewFile());
        file = image.getPath();
    }

    /**
     * Expects an activity to have been started for result; with none,
     * getNextStartedActivityForResult gives null and the requestCode read throws rather than
     * asserting.
     */
    private ShadowActivity.IntentForResult next(int requestCode) {
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    @Test
    public void sharesToEachChosenTargetInTurn() {
        // All three flags true: Dropbox, Evernote and mail are each started in that order, each
        // only after the one before reports back.
        LinkManager.getInstance().shareNote(file, "Minutes", true, true, true, null, done);

        ShadowActivity.IntentForResult dropbox = next(4);
        assertEquals("com.dropbox.android", dropbox.intent.getPackage());
        assertEquals(Intent.ACTION_SEND, dropbox.intent.getAction());
        Uri uri = dropbox.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The note goes out as a content Uri from the app's own provider authority, not as a raw
        // file path.
        assertEquals("se.galdevik.link.provider", uri.getAuthority());
        // Only the first target is started; the next waits for this one's result.
        assertNull(shadow.getNextStartedActivityForResult());
        shadow.receiveResult(dropbox.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult evernote = next(5);
        assertEquals("com.evernote", evernote.intent.getPackage());
        shadow.receiveResult(evernote.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult mail = next(6);
        assertEquals("message/rfc822", mail.intent.getType());
        assertEquals("Minutes", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // Mail carries the note as a one-element EXTRA_STREAM list.
        assertEquals(1, mail.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // The callback stays silent while any target is still open.
        assertTrue(done.results.isEmpty());
        // Mail returning RESULT_CANCELED still ends the share as "true:", the same as RESULT_OK in
        // the mail-only test.
        shadow.receiveResult(mail.intent, Activity.RESULT_CANCELED, null);

        assertEquals(List.of("true:"), done.results);
    }

    @Test
    public void cancelledTargetMovesOnAndOnlyChosenTargetsStart() {
        LinkManager.getInstance().shareNote(file, "Minutes", false, true, true, null, done);
        // A cancelled Dropbox still moves on to Evernote, and with the mail flag false nothing
        // follows request code 5.
        shadow.receiveResult(next(4).intent, Activity.RESULT_CANCELED, null);
        shadow.receiveResult(next(5).intent, Activity.RESULT_OK, null);
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(List.of("true:"), done.results);

        Launch.Completed none = new Launch.Completed();
        // With no target chosen the share completes at once as "true:" and starts no activity.
        LinkManager.getInstance().shareNote(file, "Minutes", false, false, false, null, none);
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(List.of("true:"), none.results);
    }

    @Test
    public void mailThatSendsEndsTheShare() {
        LinkManager.getInstance().shareNote(file, "Minutes", true, false, false, null, done);
        shadow.receiveResult(next(6).intent, Activity.RESULT_OK, null);
        assertEquals(List.of("true:"), done.results);
    }

    @Test
    public void missingAppShowsItsMessageAndGoesOnWhenClosed() throws Exception {
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, so
        // Dropbox, which is never registered, counts as missing.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        // Only a mail app for ACTION_SEND_MULTIPLE with type message/rfc822 is registered, so the
        // mail intent resolves while Dropbox does not.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("message/rfc822");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, filter);

        LinkManager.getInstance().shareNote(file, "Minutes", true, true, false, null, done);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Dropbox is not installed", title.getText().toString());
        // While the missing-app dialog shows, no other target is started.
        assertNull(shadow.getNextStartedActivityForResult());

        dialog.dismiss();
        // Closing the dialog lets the share go on; running the queued work starts mail (6), and
        // Evernote is skipped because its flag is false.
        Launch.run(100);
        shadow.receiveResult(next(6).intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("true:"), done.results);
    }

    @Test
    public void missingFileFailsAndANewShareStopsThePreviousOne() {
        LinkManager.getInstance().shareNote(file + ".gone", "Minutes", true, false, false, null, done);
        // A path that does not exist completes at once as "false:FileNotFound" and starts nothing.
        assertEquals(List.of("false:FileNotFound"), done.results);
        assertNull(shadow.getNextStartedActivityForResult());

        Launch.Completed first = new Launch.Completed();
        Launch.Completed second = new Launch.Completed();
        LinkManager.getInstance().shareNote(file, "Minutes", false, true, true, null, first);
        next(4);
        // A second share while the first waits on Dropbox ends the first as "true:" at once. The
        // second then starts only its own Evernote target (5).
        LinkManager.getInstance().shareNote(file, "Minutes", false, false, true, null, second);
        assertEquals(List.of("true:"), first.results);
        assertTrue(second.results.isEmpty());
        shadow.receiveResult(next(5).intent, Activity.RESULT_OK, null);
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(List.of("true:"), first.results);
        // The Evernote result completes only the second share; the first keeps its single result.
        assertEquals(List.of("true:"), second.results);
    }
}
