/*
 * Robolectric tests for capture streams. Each test launches the app, lets the camera provider
 * arrive, then creates, configures and starts a stream through Camera.getInstance(). The delegate
 * appends each callback to events as a short string and keeps the transforms and the last texture,
 * so tests compare whole sequences. Shot and Focus collect capture and focus results. Launch.run
 * is called wherever main-looper work must run before results are checked. The tests cover preview
 * start and stop, the lifecycle following the activity, frame analysis, still capture, focus,
 * torch and display rotation.
 */
package com.dalredor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Lifecycle.State;
import androidx.lifecycle.LifecycleOwner;

import com.dalredor.coffee.ExternalTextureSource;
import com.dalredor.coffee.NativeMatrix;
import com.dalredor.coffee.gl.SurfaceTextureExternalSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.galdevik.link.Galdevik;
import se.galdevik.link.Launch;

/**
 * Capture streams of CameraLink.createCaptureStream on the started app, driven as the engine
 * drives them, over the CameraX stand-in's back camera (sensor at 90 degrees).
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureStreamTest {
    /**
     * Kept so tests can drive the activity's lifecycle after startStream.
     */
    private ActivityController<Galdevik> controller;
    private final List<String> events = new ArrayList<>();
    private final List<NativeMatrix> transforms = new ArrayList<>();
    /**
     * Set from onNewTexture so that allocateTexture can allocate it. It stays null until the
     * stream announces a texture.
     */
    private SurfaceTextureExternalSource texture;

    /** The engine's capture delegate. */
    private final CaptureStreamDelegate delegate = new CaptureStreamDelegate() {
        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onStop() {
            events.add("stop");
        }

        @Override
        public void onError(CameraError error, String description) {
            events.add("error " + error);
        }

        @Override
        public void onNewTexture(ExternalTextureSource source, NativeMatrix transform) {
            texture = (SurfaceTextureExternalSource) source;
            // Logged as the texture's width x height, for example texture 1440x1080 for the back
            // camera.
            events.add("texture " + texture.getWidth() + "x" + texture.getHeight());
        }

        @Override
        public void onNewTransform(int width, int height, NativeMatrix transform) {
            // The size is logged, and the matrix is kept separately so tests can check which
            // constant it is.
            events.add("transform " + width + "x" + height);
            transforms.add(transform);
        }
    };

    /** The engine's capture callback. */
    static final class Shot extends CaptureCallback {
        final List<CameraFrame> frames = new ArrayList<>();
        final List<Boolean> results = new ArrayList<>();

        @Override
        public void completed(boolean success, CameraFrame result) {
            // The success flag and the frame are recorded together, so index i in both lists
            // belongs to one call.
            results.add(success);
            frames.add(result);
        }
    }

    /** The engine's focus delegate. */
    static final class Focus extends FocusStreamDelegate {
        final List<Boolean> results = new ArrayList<>();

        @Override
        public void completed(boolean status, FocusData data) {
            results.add(status);
        }
    }

    /** Starts the app, then a stream with the delegate (and the analyser, if any). */
    private PlatformCaptureStream startStream(AnalyseStreamDelegate analyser) {
        controller = Launch.start();
        Launch.run(50); // the camera provider arrives on the main looper
        PlatformCaptureStream stream = Camera.getInstance().createCaptureStream();
        stream.setCaptureDelegate(delegate);
        stream.setAnalyseDelegate(analyser);
        stream.start(null, null, null);
        // This second run lets the start and the first texture callback arrive before the stream
        // is returned.
        Launch.run(50);
        return stream;
    }

    /** The engine allocates the texture on its GL thread. */
    private void allocateTexture() throws InterruptedException {
        // allocate is called off the main thread and joined. The main looper then runs, so the
        // transform callback caused by the allocation arrives.
        Thread gl = new Thread(texture::allocate);
        gl.start();
        gl.join();
        Launch.run(50);
    }

    private static State state(PlatformCaptureStream stream) {
        // The stream is also a LifecycleOwner. Its state shows whether it is only created, started
        // or resumed.
        return ((LifecycleOwner) stream).getLifecycle().getCurrentState();
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void streamStartsShowsThePreviewAndStops() throws InterruptedException {
        PlatformCaptureStream stream = startStream(null);
        // Starting reports start and then a 1440x1080 texture; no transform is reported until the
        // texture is allocated.
        assertEquals(List.of("start", "texture 1440x1080"), events);

        allocateTexture();
        // The transform reports 1080x1440, the texture size swapped, and uses ROT90 for the
        // 90-degree back sensor on a portrait display.
        assertEquals("transform 1080x1440", last(events));
        assertSame(PlatformCaptureStreamImpl.ROT90, transforms.get(0));

        stream.stop();
        assertEquals("stop", last(events));
    }

    @Test
    public void pauseResumeAndTheActivityMoveTheStream_destroyReleasesIt() {
        PlatformCaptureStream stream = startStream(null);
        // A started stream sits in STARTED, and resume and pause move it between RESUMED and
        // STARTED.
        assertEquals(State.STARTED, state(stream));
        stream.resume();
        assertEquals(State.RESUMED, state(stream));
        stream.pause();
        assertEquals(State.STARTED, state(stream));

        // Stopping the activity drops the stream to CREATED; restarting and resuming the activity
        // brings it back to RESUMED.
        controller.pause().stop();
        assertEquals(State.CREATED, state(stream));
        controller.restart().resume();
        assertEquals(State.RESUMED, state(stream));

        // A stream the engine stopped stays stopped through the activity's pause and resume.
        stream.stop();
        controller.pause().resume();
        assertEquals(State.CREATED, state(stream));

        // start after stop reports start again but no new texture, as the events list shows.
        stream.start(null, null, null);
        assertEquals(State.STARTED, state(stream));
        assertEquals(List.of("start", "texture 1440x1080", "stop", "start"), events);

        // Destroyed, it is stopped (silently) and no longer follows the activity.
        stream.destroy();
        assertEquals(State.CREATED, state(stream));
        controller.pause().stop().restart().resume();
        assertEquals(State.CREATED, state(stream));
        assertEquals("start", last(events));
    }

    @Test
    public void framesReachTheAnalyserWhileStarted_oneAtATime() throws InterruptedException {
        // Frames are handed over through a queue so the test can wait for each one with a timeout.
        BlockingQueue<CameraFrame> frames = new LinkedBlockingQueue<>();
        PlatformCaptureStream stream = startStream(new AnalyseStreamDelegate() {
            @Override
            public void onAnalyze(CameraFrame frame) {
                frames.add(frame);
            }
        });
        Launch.run(50);
        CameraFrame frame = frames.poll(10, TimeUnit.SECONDS);
        // Analysis frames are 3072x4096 with orientation R0, while the sensor's R90 is reported
        // separately.
        assertEquals(3072, frame.getMetadata().getWidth());
        assertEquals(4096, frame.getMetadata().getHeight());
        assertEquals(Orientation.R0, frame.getMetadata().getOrientation());
        assertEquals(Orientation.R90, frame.getSensorOrientation());

        // The next frame comes only once this one is destroyed.
        Launch.run(100);
        // No second frame arrives within 300 ms while the first is not yet destroyed.
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS));
        frame.destroy();
        Launch.run(100);
        CameraFrame next = frames.poll(10, TimeUnit.SECONDS);
        assertEquals(3072, next.getMetadata().getWidth());

        // None once the stream is stopped.
        stream.stop();
        // The held frame is destroyed after stop so that nothing holds back delivery, and still no
        // frame arrives.
        next.destroy();
        Launch.run(100);
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void streamTakesPicturesToMemoryAndFile_busyOrStoppedAnswersFalse() {
        PlatformCaptureStream stream = startStream(null);
        Shot memory = new Shot();
        // The memory capture stays pending until the looper runs. A second capture made meanwhile
        // completes at once with false.
        stream.takePicture(memory, null, false, false);
        Shot busy = new Shot();
        stream.takePicture(busy, null, false, false);
        assertEquals(List.of(false), busy.results);
        assertTrue(memory.results.isEmpty());
        Launch.run(50);
        assertEquals(List.of(true), memory.results);
        // Captures to memory are 640x480.
        assertEquals(640, memory.frames.get(0).getMetadata().getWidth());
        assertEquals(480, memory.frames.get(0).getMetadata().getHeight());
        memory.frames.get(0).destroy();

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "still.jpg");
        Shot toFile = new Shot();
        // With a path given, the picture is stored in that file, and the frame's metadata carries
        // the path.
        stream.takePicture(toFile, file.getPath(), false, true);
        Launch.run(50);
        assertEquals(List.of(true), toFile.results);
        assertEquals(file.getPath(), toFile.frames.get(0).getMetadata().getPath());
        assertTrue(file.length() > 0);

        stream.stop();
        Shot stopped = new Shot();
        // After stop, a capture completes with false once the looper runs.
        stream.takePicture(stopped, null, false, false);
        Launch.run(50);
        assertEquals(List.of(false), stopped.results);
    }

    @Test
    public void focusCompletesItsDelegate_aCancelledFocusAnswersFalse_torch() {
        PlatformCaptureStream stream = startStream(null);
        Focus first = new Focus();
        // Focus at the centre starts at once, as isAdjustingFocus shows, and completes with true
        // within 500 ms of looper time.
        stream.setAutoFocusEnabled(true, false, 0.5f, 0.5f, first);
        assertTrue(stream.isAdjustingFocus());
        Launch.run(500);
        assertEquals(List.of(true), first.results);
        assertFalse(stream.isAdjustingFocus());

        // A new point cancels the running focus, then runs.
        Focus cancelled = new Focus();
        Focus latest = new Focus();
        // The second point cancels the first, whose delegate gets false, and the second then
        // completes with true.
        stream.setFocusPoint(0.2f, 0.2f, cancelled);
        stream.setFocusPoint(0.8f, 0.8f, latest);
        Launch.run(500);
        assertEquals(List.of(false), cancelled.results);
        assertEquals(List.of(true), latest.results);

        // Disabling cancels the running focus and starts none.
        Focus dropped = new Focus();
        stream.setFocusPoint(0.5f, 0.5f, dropped);
        // Turning autofocus off cancels the running focus with false. After 3500 ms the earlier
        // delegate has still been called only once.
        stream.setAutoFocusEnabled(false, false, 0f, 0f, null);
        Launch.run(3500);
        assertEquals(List.of(false), dropped.results);
        assertFalse(stream.isAdjustingFocus());
        assertEquals(List.of(true), latest.results);

        // The back camera reports a torch; turning it on is checked only for not throwing.
        assertTrue(stream.isTorchAvailable());
        stream.setTorchEnable(true);
        Launch.run(50);
    }

    @Test
    public void aRotationReachesTheLiveStreams() throws InterruptedException {
        startStream(null);
        allocateTexture();
        assertEquals("transform 1080x1440", last(events));

        // Landscape qualifiers plus configurationChange make the live stream recompute its
        // transform: it reports 1440x1080 with ROT0, and no preview crop rect is set.
        RuntimeEnvironment.setQualifiers("+land"); // the display turns to ROTATION_90
        controller.configurationChange();
        assertEquals("transform 1440x1080", last(events));
        assertSame(PlatformCaptureStreamImpl.ROT0, transforms.get(transforms.size() - 1));
        assertNull(Camera.getInstance().getPreviewCropRect());
    }
}
