/*
 * Robolectric tests for picture taking through CameraLink. Each test launches the app, registers a
 * camera app for IMAGE_CAPTURE, and feeds that app's answer back through the activity's shadow.
 * Completed records every metadata the link reports, and single() checks that exactly one arrived.
 * The tests cover the content URI handed to the camera app and the EXIF orientation, either
 * reported or applied to the file. They also cover immediate failures, the rule of one pending
 * request, and completion on cancel and on activity destroy.
 */
package com.dalredor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalredor.coffee.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import se.galdevik.link.Galdevik;
import se.galdevik.link.Launch;

/**
 * CameraLink.takePicture through the system camera app, called as the engine calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraAddonTest {

    /** The engine's callback: keeps what completed() gave. */
    static final class Completed extends CompletedCallback {
        /**
         * One entry per completed() call; the image bytes are ignored.
         */
        final List<Metadata> results = new ArrayList<>();

        @Override
        public void completed(byte[] data, Metadata metadata) {
            results.add(metadata);
        }

        Metadata single() {
            // Fails the test if completed() ran zero times or more than once.
            assertEquals(1, results.size());
            return results.get(0);
        }
    }

    /** A camera app on the device that handles IMAGE_CAPTURE. */
    private static void installCameraApp(Activity activity) {
        // Adds a resolver entry so ACTION_IMAGE_CAPTURE intents resolve. Without it isAvailable is
        // false and every capture fails at once.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Snap";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    /** What the camera app writes: a JPEG with the given EXIF orientation. */
    private static void writePhoto(File file, int width, int height, int orientation) throws IOException {
        // A real JPEG is written first, because ExifInterface edits the attributes of an existing
        // file in place.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
    }

    /**
     * The shape of an immediate failure: not successful, not cancelled, and an empty path.
     */
    private static void assertFailed(Metadata metadata) {
        assertFalse(metadata.getSuccess());
        assertFalse(metadata.getCanceled());
        assertEquals("", metadata.getPath());
    }

    @Test
    public void theCameraAppsPictureCompletesWithItsExif() throws IOException {
        Galdevik activity = Launch.start().get();
        installCameraApp(activity);
        CameraLink link = Camera.getInstance();
        assertTrue(link.isAvailable());

        File file = new File(activity.getFilesDir(), "shots/note.jpg");
        Completed callback = new Completed();
        // With false, the EXIF orientation is only reported, not applied to the file.
        link.takePicture(callback, file.getPath(), false);

        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(CameraAddon.REQUEST_CODE, started.requestCode);
        // The file under getFilesDir() is offered to the camera app as a content URI of the
        // provider, keeping its relative path shots/note.jpg.
        assertEquals(Uri.parse("content://se.galdevik.link.provider/files/shots/note.jpg"),
                started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Nothing completes until the camera app answers.
        assertTrue(callback.results.isEmpty());

        // The photo is written before the result arrives, as the camera app would write it.
        writePhoto(file, 40, 30, ExifInterface.ORIENTATION_ROTATE_90);
        Application.getNativeApplication().setAppReady(true);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());

        Metadata metadata = callback.single();
        // The reported size is the stored 40x30, and EXIF ROTATE_90 is passed on as R90 because no
        // correction was asked for.
        assertEquals(40, metadata.getWidth());
        assertEquals(30, metadata.getHeight());
        assertEquals(Orientation.R90, metadata.getOrientation());
        assertEquals(file.getAbsolutePath(), metadata.getPath());
        assertTrue(metadata.getSuccess());
        assertFalse(metadata.getCanceled());
    }

    @Test
    public void correctOrientationTurnsTheFileUpright() throws IOException {
        Galdevik activity = Launch.start().get();
        installCameraApp(activity);
        Application.getNativeApplication().setAppReady(true);
        File file = new File(activity.getFilesDir(), "turned.jpg");
        Completed callback = new Completed();
        // true asks for the orientation to be applied to the file itself.
        Camera.getInstance().takePicture(callback, file.getPath(), true);

        writePhoto(file, 40, 30, ExifInterface.ORIENTATION_ROTATE_270);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());

        // After correction the orientation is R0 and the sides swap: the 40x30 image turned by 270
        // degrees is stored as 30x40, which decoding the file confirms.
        assertEquals(Orientation.R0, callback.single().getOrientation());
        assertEquals(30, callback.single().getWidth());
        assertEquals(40, callback.single().getHeight());
        Bitmap upright = BitmapFactory.decodeFile(file.getPath());
        assertEquals(30, upright.getWidth());
        assertEquals(40, upright.getHeight());
    }

    @Test
    public void aPathOutsideTheProviderOrAFailedLaunchFailsAtOnce_theNextCaptureStarts() {
        Galdevik activity = Launch.start().get();
        installCameraApp(activity);
        CameraLink link = Camera.getInstance();

        Completed outside = new Completed();
        // getNoBackupFilesDir() is outside the provider's files root, so no URI can be made and
        // the callback fails before any activity starts.
        link.takePicture(outside, new File(activity.getNoBackupFilesDir(), "note.jpg").getPath(), false);
        assertFailed(outside.single());

        // A monitor that throws ActivityNotFoundException makes the launch fail as if no app took
        // the intent.
        Instrumentation.ActivityMonitor refusing = new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                throw new ActivityNotFoundException();
            }
        };
        InstrumentationRegistry.getInstrumentation().addMonitor(refusing);
        Completed refused = new Completed();
        // A null path is accepted, and the failed launch still completes the callback at once.
        link.takePicture(refused, null, false);
        assertFailed(refused.single());
        InstrumentationRegistry.getInstrumentation().removeMonitor(refusing);

        Completed next = new Completed();
        // After both failures the link is not left busy: a new capture starts and stays pending.
        link.takePicture(next, null, false);
        assertTrue(next.results.isEmpty());
    }

    @Test
    public void busyOrWithoutCameraAppFailsAtOnce_cancelAndDestroyComplete() {
        ActivityController<Galdevik> controller = Launch.start();
        Galdevik activity = controller.get();
        Application.getNativeApplication().setAppReady(true);
        CameraLink link = Camera.getInstance();

        // No camera app: failure at once, nothing started.
        assertFalse(link.isAvailable());
        Completed noApp = new Completed();
        link.takePicture(noApp, null, false);
        assertFailed(noApp.single());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Without a path the picture goes to files/public/IMG-<date>.jpg.
        installCameraApp(activity);
        Completed first = new Completed();
        link.takePicture(first, null, false);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The default name is IMG- followed by eight digits, a dash and six digits, under
        // files/public.
        assertTrue(output.toString(), output.toString().matches(
                "content://se\\.galdevik\\.link\\.provider/files/public/IMG-\\d{8}-\\d{6}\\.jpg"));
        // The URI path minus its /files/ prefix is relative to getFilesDir(). The file already
        // exists before the camera app writes anything, so the link creates it when the capture
        // starts.
        assertTrue(new File(activity.getFilesDir(), output.getPath().substring("/files/".length())).exists());

        // A second request while one is pending fails at once; the first stays pending.
        Completed second = new Completed();
        link.takePicture(second, null, false);
        assertFailed(second.single());
        assertTrue(first.results.isEmpty());

        // RESULT_CANCELED with no data completes the pending callback as cancelled rather than
        // failed, still with an empty path.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Metadata cancelled = first.single();
        assertTrue(cancelled.getCanceled());
        assertFalse(cancelled.getSuccess());
        assertEquals("", cancelled.getPath());

        // The activity's destroy completes a pending picture.
        Completed pending = new Completed();
        link.takePicture(pending, null, false);
        assertTrue(pending.results.isEmpty());
        // The pending request is reported as a plain failure rather than a cancel, with width -1.
        controller.pause().stop().destroy();
        assertFailed(pending.single());
        assertEquals(-1, pending.single().getWidth());
    }
}
