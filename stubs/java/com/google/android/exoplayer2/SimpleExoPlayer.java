// Stand-in for ExoPlayer 2, which is not served: a player that produces no sound but keeps time.
// It opens each clip of the prepared source (file:///android_asset/... through the AssetManager,
// file://... or a plain path), reads its duration from the WAV header, and ends each clip after
// that duration by postDelayed on the creating thread's looper, so a paused Robolectric looper
// drives it. A clip it cannot open or read becomes a posted onPlayerError.
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Events are posted and delivered on the looper, never inside a call: STATE_READY once the first
 * clip has opened after prepare, STATE_ENDED after the last clip, exactly one STATE_IDLE after
 * stop() (none if the player is already idle, as after an error), onPlayerError for a clip that
 * cannot be played (the player is then idle). Nothing is delivered after release().
 */
public class SimpleExoPlayer implements Player {

    /** Prepared, the first clip not yet opened. */
    private static final int STATE_BUFFERING = 2;
    /** A clip is open; it plays while playWhenReady is set. */
    private static final int STATE_READY = 3;

    private static final String ASSET_PATH = "/android_asset/";

    private final Context context;
    private final Handler handler;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable clipEnd = this::onClipEnd;

    private volatile boolean released;
    /** Bumped by prepare, stop and release, so posted events of an earlier run are dropped. */
    private int generation;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1.0f;

    private Iterator<Uri> clips;
    private long durationMs;
    /** Position in the open clip when the clock last stood still. */
    private long positionMs;
    /** Uptime when the clock was last started, or -1 while it stands still. */
    private long runningSinceMs = -1;

    SimpleExoPlayer(Context context) {
        this.context = context;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Kept as the player's volume; the stand-in plays no sound.
     */
    public synchronized void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * Starts from the first clip of the source at position 0. Its clips are opened one at a time,
     * when they are reached.
     */
    public synchronized void prepare(MediaSource source) {
        if (released) {
            return;
        }
        final int gen = restart();
        clips = source.clipUris();
        playbackState = STATE_BUFFERING;
        handler.post(() -> openNextClip(gen));
    }

    /**
     * Moves the position in the current clip, clamped to its duration (a seek before the clip
     * has opened applies once it opens).
     */
    public synchronized void seekTo(long positionMs) {
        if (released) {
            return;
        }
        pauseClock();
        this.positionMs = Math.max(0, positionMs);
        if (playbackState == STATE_READY) {
            this.positionMs = Math.min(this.positionMs, durationMs);
        }
        startClock();
    }

    /**
     * false pauses the remaining time of the clip; true resumes it.
     */
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        if (!playWhenReady) {
            pauseClock();
        }
        this.playWhenReady = playWhenReady;
        startClock();
    }

    /**
     * Drops the source and any pending event, and posts one STATE_IDLE unless already idle.
     */
    public synchronized void stop() {
        if (released || playbackState == STATE_IDLE) {
            return;
        }
        final int gen = restart();
        playbackState = STATE_IDLE;
        final boolean pwr = playWhenReady;
        handler.post(() -> deliverState(gen, pwr, STATE_IDLE));
    }

    /**
     * Silent: pending events are dropped and no listener hears from this player again.
     */
    public synchronized void release() {
        released = true;
        restart();
        playbackState = STATE_IDLE;
        listeners.clear();
    }

    ////////////////////////////////////////////////////////////////////////////
    // playing

    /** Forgets the current run: pending events, the source and the clock. */
    private int restart() {
        handler.removeCallbacksAndMessages(null);
        clips = null;
        durationMs = 0;
        positionMs = 0;
        runningSinceMs = -1;
        return ++generation;
    }

    private void startClock() {
        if (playbackState == STATE_READY && playWhenReady && runningSinceMs < 0) {
            runningSinceMs = SystemClock.uptimeMillis();
            handler.postDelayed(clipEnd, durationMs - positionMs);
        }
    }

    private void pauseClock() {
        if (runningSinceMs >= 0) {
            positionMs = Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - runningSinceMs);
            runningSinceMs = -1;
            handler.removeCallbacks(clipEnd);
        }
    }

    private void onClipEnd() {
        int gen;
        synchronized (this) {
            if (released || runningSinceMs < 0) {
                return;
            }
            long position = positionMs + SystemClock.uptimeMillis() - runningSinceMs;
            if (position < durationMs) {
                handler.postDelayed(clipEnd, durationMs - position);
                return;
            }
            runningSinceMs = -1;
            positionMs = 0;
            gen = generation;
        }
        openNextClip(gen);
    }

    /**
     * Opens the next clip and starts its clock, or ends the source, or fails. Runs on the looper;
     * listeners are called outside the lock.
     */
    private void openNextClip(int gen) {
        ExoPlaybackException error = null;
        int reportState = 0;
        boolean pwr;
        synchronized (this) {
            if (released || gen != generation) {
                return;
            }
            if (!clips.hasNext()) {
                playbackState = STATE_ENDED;
                reportState = STATE_ENDED;
            } else {
                Uri uri = clips.next();
                try {
                    durationMs = readDurationMs(uri);
                    positionMs = Math.min(positionMs, durationMs);
                    if (playbackState != STATE_READY) {
                        playbackState = STATE_READY;
                        reportState = STATE_READY;
                    }
                    startClock();
                } catch (IOException | RuntimeException e) {
                    restart();
                    playbackState = STATE_IDLE;
                    error = new ExoPlaybackException("Cannot play " + uri + ": " + e.getMessage(), e);
                }
            }
            pwr = playWhenReady;
        }
        for (Player.EventListener listener : listeners) {
            if (released) {
                return;
            }
            if (error != null) {
                listener.onPlayerError(error);
            } else if (reportState != 0) {
                listener.onPlayerStateChanged(pwr, reportState);
            }
        }
    }

    private void deliverState(int gen, boolean pwr, int state) {
        synchronized (this) {
            if (released || gen != generation) {
                return;
            }
        }
        for (Player.EventListener listener : listeners) {
            if (released) {
                return;
            }
            listener.onPlayerStateChanged(pwr, state);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // clips

    private long readDurationMs(Uri uri) throws IOException {
        String path = uri.getPath();
        if (path == null || (uri.getScheme() != null && !"file".equals(uri.getScheme()))) {
            throw new IOException("unsupported uri");
        }
        InputStream in;
        if (path.startsWith(ASSET_PATH)) {
            in = context.getAssets().open(path.substring(ASSET_PATH.length()));
        } else {
            in = new FileInputStream(path);
        }
        try {
            return readWavDurationMs(new DataInputStream(new BufferedInputStream(in)));
        } finally {
            in.close();
        }
    }

    /**
     * The duration of a RIFF WAVE stream: the data chunk's size over the fmt chunk's byte rate.
     */
    private static long readWavDurationMs(DataInputStream in) throws IOException {
        if (!"RIFF".equals(readId(in))) {
            throw new IOException("not a WAV file");
        }
        readUInt32(in);
        if (!"WAVE".equals(readId(in))) {
            throw new IOException("not a WAV file");
        }
        long byteRate = 0;
        while (true) {
            String id;
            try {
                id = readId(in);
            } catch (EOFException e) {
                throw new IOException("no data chunk");
            }
            long size = readUInt32(in);
            if ("data".equals(id)) {
                if (byteRate == 0) {
                    throw new IOException("no fmt chunk before the data chunk");
                }
                return size * 1000 / byteRate;
            }
            if ("fmt ".equals(id)) {
                if (size < 16) {
                    throw new IOException("short fmt chunk");
                }
                // format, channels and sample rate come before the byte rate
                skip(in, 8);
                byteRate = readUInt32(in);
                skip(in, size - 12);
            } else {
                skip(in, size);
            }
            // chunks are padded to an even size
            skip(in, size % 2);
        }
    }

    private static String readId(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, "US-ASCII");
    }

    private static long readUInt32(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt()) & 0xffffffffL;
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
