/*
 * Drives the engine's sound transactions through the started app and checks the callbacks they
 * produce, each stamped with looper time. setUp starts the app, runs the first frame and installs
 * a delegate that turns every callback into one timed line. Only then does it take the zero time,
 * so every time counts from the start of the test body. Tests build transactions from helper items
 * and generated WAV files, advance the looper with Launch.run and compare the whole event list at
 * the end. A few tests read player state by reflection through the engine's server and its
 * transaction map.
 */
package com.dalredor.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.galdevik.link.Launch;

/**
 * The engine's sound jobs on the started app: transactions of WAV clips played through
 * NativeApplication.getSoundEngine, AudioServer and the ExoPlayer stand-in, whose clips last as
 * long as their WAV data says. Clip items carry no duration, so waits count their own time
 * (not a deadline from the transaction's start, which AudioTransaction measures by the wall clock).
 */
@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Timed lines from add, plus untimed markers that some tests insert directly so the expected
     * list shows where a checkpoint fell among the callbacks.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The message of each onError is kept apart from events so a test can search it for the clip
     * path.
     */
    private final List<String> errors = new ArrayList<>();
    private NativeSoundEngine sound;
    /**
     * Uptime taken at the end of setUp; add subtracts it, so a line at 0 came before any looper
     * time passed in the test body.
     */
    private long start;

    @Before
    public void startApp() {
        Launch.start();
        // The first frame lifts the layout's sync barrier, which holds back posted messages.
        Launch.run(50);
        sound = Application.getNativeApplication().getSoundEngine(false);
        // Every callback is flattened to one line of name and numbers, which is what expect
        // compares.
        sound.setDelegate(new NativeSoundEngineCallbacks() {
            @Override
            public void onError(int code, String msg, String details) {
                // The error line keeps only the code; the message goes to errors.
                add("error " + code);
                errors.add(msg);
            }

            @Override
            public void onStatusChanged(int code, String status) {
                // Status lines read as status then code, for example started 10 or allStopped 2.
                add(status + " " + code);
            }

            @Override
            public void onMissingClip(String clip) {
                add("missing " + clip);
            }

            @Override
            public void onClipStarted(int channel, int transaction, int index) {
                add("clipStarted " + channel + "/" + transaction + "/" + index);
            }

            @Override
            public void onClipFinished(int channel, int transaction, int index) {
                add("clipFinished " + channel + "/" + transaction + "/" + index);
            }
        });
        start = SystemClock.uptimeMillis();
    }

    private void add(String event) {
        events.add((SystemClock.uptimeMillis() - start) + " " + event);
    }

    /** A WAV file of 8-bit mono PCM at 8000 Hz that lasts the given time. */
    private String wav(String name, int millis) throws IOException {
        // 8000 one-byte mono samples per second is 8 bytes per millisecond, so 100 ms gives 800
        // data bytes and an 844-byte file after the 44-byte header.
        int size = millis * 8;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVE".getBytes());
        // A 16-byte fmt chunk: PCM format 1, one channel, 8000 Hz, a byte rate of 8000 (rate times
        // one byte per sample), block align 1 and 8 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(size);
        // Names must differ within a test, because TemporaryFolder.newFile fails on a file that
        // already exists.
        File file = folder.newFile(name + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file.getAbsolutePath();
    }

    private static SoundItem clip(String path) {
        return new SoundItem(SoundItemType.CLIP, path, 0, 0);
    }

    private static SoundItem waitFor(double seconds) {
        // The wait length goes in the last argument, in seconds, with no path.
        return new SoundItem(SoundItemType.WAIT, null, 0, seconds);
    }

    private static SoundItem loop(int times) {
        // A loop puts its repeat count in the slot that a wait uses for seconds.
        return new SoundItem(SoundItemType.LOOP, null, 0, times);
    }

    private void play(int channel, int transaction, SoundItem... items) {
        play(channel, transaction, false, false, items);
    }

    private void play(int channel, int transaction, boolean clearQueue, boolean interrupt, SoundItem... items) {
        // The items are copied into an ArrayList, which gives the engine a growable list rather
        // than the fixed-size view that Arrays.asList returns; the remaining flags and numbers are
        // false and 0 in every call.
        sound.playTransaction(channel, transaction, new ArrayList<>(Arrays.asList(items)),
                clearQueue, interrupt, false, 0, false, 0);
    }

    /** The events so far, each with its time in looper milliseconds since the engine was set up. */
    private void expect(String... expected) {
        // Compares the whole list in order, so any extra, missing or reordered line fails the
        // test.
        assertEquals(Arrays.asList(expected), events);
    }

    /** The player that plays the transaction now, or played its last clip. */
    private Object player(int transaction) throws ReflectiveOperationException {
        // Reads the engine's private mServer, then the server's transactions map keyed by
        // transaction id, then that entry's player; an id absent from the map makes field throw
        // NullPointerException.
        Object server = field(sound, "mServer");
        return field(((Map<?, ?>) field(server, "transactions")).get(transaction), "player");
    }

    /** The volume of the player that plays the transaction now, as AudioServer set it. */
    private float volume(int transaction) throws ReflectiveOperationException {
        return (float) field(player(transaction), "volume");
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Timeline: clip a plays from 0 to 100 and the wait from 100 to 300, with no line for the wait
     * at index 1; clip b plays from 300 to 400; the loop ends at 500 = 400 + 2 × 50 and is
     * reported under its own index 3.
     */
    @Test
    public void playsClipsWaitsAndLoopInOrder() throws IOException {
        // the loop plays c twice, with no clip events inside it
        play(1, 10, clip(wav("a", 100)), waitFor(0.2), clip(wav("b", 100)), loop(2), clip(wav("c", 50)));
        Launch.run(1000);
        expect("0 started 10",
                "0 clipStarted 1/10/0",
                "100 clipFinished 1/10/0",
                "300 clipStarted 1/10/2",
                "400 clipFinished 1/10/2",
                "500 clipFinished 1/10/3",
                "500 finished 10");
    }

    /**
     * Transactions 1 and 2 queue on channel 1 while 3 runs on channel 2. At 150, 4 interrupts 2.
     * At 160, 5 and 6 queue behind 4, and the clearing play of 7 skips them, so 7 starts when 4
     * ends at 250.
     */
    @Test
    public void oneChannelQueuesInterruptsAndSkips() throws IOException {
        String a = wav("a", 100);
        play(1, 1, clip(a));
        play(1, 2, clip(a));
        play(2, 3, clip(a));
        Launch.run(150);
        play(1, 4, false, true, clip(a));
        Launch.run(10);
        play(1, 5, clip(a));
        play(1, 6, clip(a));
        play(1, 7, true, false, clip(a));
        Launch.run(300);
        // At each hand-over the next transaction starts before the previous one's finished line is
        // reported, as at 100 and 250.
        expect("0 started 1",
                "0 clipStarted 1/1/0",
                "0 started 3",
                "0 clipStarted 2/3/0",
                "100 clipFinished 1/1/0",
                "100 started 2",
                "100 clipStarted 1/2/0",
                "100 finished 1",
                "100 clipFinished 2/3/0",
                "100 finished 3",
                "150 started 4",
                "150 clipStarted 1/4/0",
                "150 stopped 2",
                "160 skipped 5",
                "160 skipped 6",
                "250 clipFinished 1/4/0",
                "250 started 7",
                "250 clipStarted 1/7/0",
                "250 finished 4",
                "350 clipFinished 1/7/0",
                "350 finished 7");
    }

    /**
     * Stops fall at these times: transaction 1 at 100, channel 1 with transaction 2 at 300, and at
     * 500 a 0.2 s fade over everything that ends at 700.
     */
    @Test
    public void stopsReportStoppedChannelStoppedAndAllStopped() throws IOException {
        String a = wav("a", 1000);
        play(1, 1, clip(a));
        Launch.run(100);
        sound.stopTransaction(1, false, 0);
        Launch.run(100);
        play(1, 2, clip(a));
        Launch.run(100);
        sound.stopChannel(1, false, 0);
        // Channel 9 never played, yet it still reports channelStopped, and its line comes before
        // channel 1's.
        sound.stopChannel(9, false, 0);
        Launch.run(100);
        play(1, 3, clip(a));
        play(2, 4, clip(a));
        Launch.run(100);
        sound.stop(true, 0.2);
        Launch.run(150);
        // An untimed marker at 650: the fade has not reported yet, so the stops must come after
        // it.
        events.add("fading");
        Launch.run(100);
        // A stop with nothing left playing still reports allStopped, with code 0.
        sound.stop(false, 0);
        Launch.run(10);
        expect("0 started 1",
                "0 clipStarted 1/1/0",
                "100 stopped 1",
                "200 started 2",
                "200 clipStarted 1/2/0",
                "300 channelStopped 9",
                "300 channelStopped 1",
                "300 stopped 2",
                "400 started 3",
                "400 clipStarted 1/3/0",
                "400 started 4",
                "400 clipStarted 2/4/0",
                "fading",
                "700 stopped 3",
                "700 allStopped 2",
                "700 stopped 4",
                "750 allStopped 0");
    }

    /**
     * The stop at 200 falls inside the wait, which runs from 100 to 600; the second clip never
     * starts, and no finished line follows in the remaining second.
     */
    @Test
    public void stopDuringWaitEndsTheTransaction() throws IOException {
        String a = wav("a", 100);
        play(1, 1, clip(a), waitFor(0.5), clip(a));
        Launch.run(200);
        sound.stopTransaction(1, false, 0);
        Launch.run(1000);
        expect("0 started 1",
                "0 clipStarted 1/1/0",
                "100 clipFinished 1/1/0",
                "200 stopped 1");
    }

    /**
     * The channel stop and the engine stop both start 1 s fades at 100 that would end at 1100. The
     * stops without fade at 200 end them at once, and the 2 s run afterwards shows each
     * transaction, the channel and the engine reporting only once.
     */
    @Test
    public void secondStopWithoutFadeDuringFadeReportsOnce() throws IOException {
        String a = wav("a", 2000);
        play(1, 1, clip(a));
        play(2, 2, clip(a));
        Launch.run(100);
        sound.stopChannel(1, true, 1.0);
        sound.stop(true, 1.0);
        Launch.run(100);
        sound.stopChannel(1, false, 0);
        sound.stop(false, 0);
        Launch.run(2000);
        expect("0 started 1",
                "0 clipStarted 1/1/0",
                "0 started 2",
                "0 clipStarted 2/2/0",
                "200 channelStopped 1",
                "200 stopped 1",
                "200 allStopped 2",
                "200 stopped 2");
    }

    /**
     * The pause at 50 comes with 50 ms of the first clip played, and the resume at 550 finishes it
     * at 600. The channel pause at 700 comes 100 ms into the wait, yet after the resume at 1200
     * the second clip starts at 1400, a full 0.2 s later.
     */
    @Test
    public void pauseAndResumeHoldClipsAndWaits() throws IOException {
        String a = wav("a", 100);
        play(1, 1, clip(a), waitFor(0.2), clip(a));
        Launch.run(50);
        sound.pauseTransaction(1);
        Launch.run(500);
        sound.resumeTransaction(1);
        Launch.run(150);
        sound.pauseChannel(1);
        Launch.run(500);
        sound.resumeChannel(1);
        Launch.run(400);
        // a paused channel with nothing playing holds a new transaction until it resumes
        sound.pauseChannel(1);
        play(1, 2, clip(a));
        Launch.run(100);
        sound.resumeChannel(1);
        Launch.run(200);
        // Transaction 2 was queued at 1600 and starts only with the resume at 1700.
        expect("0 started 1",
                "0 clipStarted 1/1/0",
                "600 clipFinished 1/1/0",
                "1400 clipStarted 1/1/2",
                "1500 clipFinished 1/1/2",
                "1500 finished 1",
                "1700 started 2",
                "1700 clipStarted 1/2/0",
                "1800 clipFinished 1/2/0",
                "1800 finished 2");
    }

    /**
     * pauseAll at 50 holds both clips for 500 ms, so each ends at 600; transaction 3, queued on
     * the paused channel 1, starts as 1 finishes.
     */
    @Test
    public void pauseAllHoldsEveryChannel() throws IOException {
        String a = wav("a", 100);
        play(1, 1, clip(a));
        play(2, 2, clip(a));
        Launch.run(50);
        sound.pauseAll();
        play(1, 3, clip(a));
        Launch.run(500);
        sound.resumeAll();
        Launch.run(500);
        expect("0 started 1",
                "0 clipStarted 1/1/0",
                "0 started 2",
                "0 clipStarted 2/2/0",
                "600 clipFinished 1/1/0",
                "600 started 3",
                "600 clipStarted 1/3/0",
                "600 finished 1",
                "600 clipFinished 2/2/0",
                "600 finished 2",
                "700 clipFinished 1/3/0",
                "700 finished 3");
    }

    /**
     * The 0.5 s fade starts at 100 and is paused at 200 with 400 ms left; resumed at 2200, it ends
     * at 2600.
     */
    @Test
    public void pauseHoldsAFadeOut() throws IOException {
        play(1, 1, clip(wav("a", 1000)));
        Launch.run(100);
        sound.stopTransaction(1, true, 0.5);
        Launch.run(100);
        sound.pauseTransaction(1);
        Launch.run(2000);
        // An untimed marker showing that no stop was reported while the transaction was paused.
        events.add("resume");
        sound.resumeTransaction(1);
        Launch.run(1000);
        expect("0 started 1",
                "0 clipStarted 1/1/0",
                "resume",
                "2600 stopped 1");
    }

    /**
     * The interrupting play stops transaction 1 at once, at 50, although the channel is paused,
     * but transaction 2 waits for the resume at 550.
     */
    @Test
    public void pausedChannelHoldsTheTransactionThatInterrupts() throws IOException {
        String a = wav("a", 100);
        play(1, 1, clip(a));
        Launch.run(50);
        sound.pauseChannel(1);
        play(1, 2, false, true, clip(a));
        Launch.run(500);
        sound.resumeChannel(1);
        Launch.run(200);
        expect("0 started 1",
                "0 clipStarted 1/1/0",
                "50 stopped 1",
                "550 started 2",
                "550 clipStarted 1/2/0",
                "650 clipFinished 1/2/0",
                "650 finished 2");
    }

    /**
     * Transaction 2 is paused while still queued, so the channel does not start it when 1 ends at
     * 100; it starts at 210, on its own resume.
     */
    @Test
    public void transactionPausedWhileQueuedStartsOnResume() throws IOException {
        String a = wav("a", 100);
        play(1, 1, clip(a));
        play(1, 2, clip(a));
        Launch.run(10);
        sound.pauseTransaction(2);
        Launch.run(200);
        sound.resumeTransaction(2);
        Launch.run(200);
        expect("0 started 1",
                "0 clipStarted 1/1/0",
                "100 clipFinished 1/1/0",
                "100 finished 1",
                "210 started 2",
                "210 clipStarted 1/2/0",
                "310 clipFinished 1/2/0",
                "310 finished 2");
    }

    @Test
    public void channelVolumeAppliesToPlayingAndLaterTransactions() throws Exception {
        String a = wav("a", 100);
        play(1, 1, clip(a));
        play(1, 2, clip(a));
        Launch.run(50);
        sound.setVolumeChannel(1, 0.5f);
        Launch.run(1);
        assertEquals(0.5f, volume(1), 0f);
        // Runs past 100, when transaction 2 starts, so the second check sees a transaction that
        // started after the volume was set.
        Launch.run(100);
        assertEquals(0.5f, volume(2), 0f);
    }

    /**
     * The missing first clip starts and finishes at 0. Transaction 1 then never starts its second
     * clip and reports no finished line, and the channel moves to transaction 2 at once. The error
     * line comes afterwards, and no missing line appears at all.
     */
    @Test
    public void missingClipReportsErrorAndChannelGoesOn() throws Exception {
        String a = wav("a", 100);
        play(1, 1, clip(a + ".missing"), clip(a));
        play(1, 2, clip(a));
        Launch.run(500);
        expect("0 started 1",
                "0 clipStarted 1/1/0",
                "0 clipFinished 1/1/0",
                "0 started 2",
                "0 clipStarted 1/2/0",
                "0 error 1",
                "100 clipFinished 1/2/0",
                "100 finished 2");
        // The message names the missing file; passing it as the assertion message shows it if the
        // check fails.
        assertTrue(errors.get(0), errors.get(0).contains("a.wav.missing"));
        // Transaction 1 stays in the server's map after the error, with its player released.
        assertTrue((boolean) field(player(1), "released"));
    }
}
