/*
 * Plays one transaction's list of audio items on Android through ExoPlayer, one item at a time.
 * Clip items each get a new SimpleExoPlayer, and non-clip items act as timed waits. Items from
 * loopIndex on are combined into one looping source that plays after the others. play() starts the
 * sequence and playClip() advances it, driven by player state callbacks posted to
 * server.mMainHandler and by CountDownTimers. pause(), resume(), stop() and the fade timers all
 * share `state`, `paused` and `timerId`; bumping timerId makes any pending timer callback return
 * without effect. The server and channel are told when the transaction starts, finishes, stops, is
 * skipped or fails, and play() or skip() must be the first action.
 */
package com.dalredor.exoplayer;

import android.net.Uri;
import android.os.CountDownTimer;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

////////////////////////////////////////////////////////////////////////////////
// AudioTransaction
////////////////////////////////////////////////////////////////////////////////
public class AudioTransaction implements Player.EventListener {
    ////////////////////////////////////////////////////////////////////////////

    enum State {
        /**
         * The only state in which play() and skip() are accepted; stop() throws here.
         */
        CREATED,
        /**
         * No player exists; resume() leaves this state by calling playClip().
         */
        PAUSED_BETWEEN_CLIPS,
        PLAYING,
        PAUSED,
        /**
         * player.stop() has been issued; the resulting STATE_IDLE callback runs playClip(), which
         * ends the transaction as stopped.
         */
        STOPPING,
        FADEOUT,
        PAUSED_FADEOUT,
        /**
         * A non-clip item's timer is running and there is no player.
         */
        WAITING,
        PAUSED_WAITING,
        FINISHED,
    }

    AudioServer server;
    AudioChannel channel;
    int id;                    // transaction ID
    List<AudioItem> clips;     // looping clips are moved out of this list by play()
    int loopIndex;             // first clip when looping
    int loopCount;             // how many times to loop, 0 = forever
    /**
     * Built by play() from the clips at loopIndex and after; playClip() hands it to a player once
     * and then clears it.
     */
    MediaSource loopingMediaSource;
    /**
     * Replaced for each clip; playClip() releases the old one first.
     */
    SimpleExoPlayer player;

    State state;
    int clipIndex;  // index of current clip
    float volume = 1.0f;
    /**
     * Kept apart from `state` because pause() may come while CREATED; play() then parks in
     * PAUSED_BETWEEN_CLIPS instead of starting.
     */
    boolean paused = false;
    long pauseTime;
    /**
     * Wall-clock ms when play() began, moved forward by each pause's length in resume(), so
     * chained item times track audible playback.
     */
    long startPlayTime;

    MediaSource playingMediaSource;
    long fadeinDuration;
    long fadeinRemaining;
    long fadeoutDuration;
    long fadeoutRemaining;
    /**
     * Each timer copies this value when it is created and ignores its callbacks once the field has
     * moved on.
     */
    int timerId = 0;

    ////////////////////////////////////////////////////////////////////////////
    // construct & get

    AudioTransaction(AudioServer server, int id, List<AudioItem> clips, int loopIndex, int loopCount) {
        this.server = server;
        this.id = id;
        this.clips = clips;
        this.loopIndex = loopIndex;
        this.loopCount = loopCount;
        loopingMediaSource = null;
        state = State.CREATED;

        // set start times
        boolean chainable = true;
        // Start times are chained only if every AudioItemClip has a nonzero duration; non-clip
        // items with duration 0 do not break chaining.
        for (AudioItem clip : clips) {
            if (clip instanceof AudioItemClip) {
                if (clip.duration == 0) {
                    chainable = false;
                }
            }
        }
        // Example: durations 2.0, 1.5, 3.0 give start times 0, 2.0, 3.5; if any clip has duration
        // 0, every start time is 0.
        double nextStartTime = 0;
        for (AudioItem clip : clips) {
            if (chainable) {
                clip.startTime = nextStartTime;
                nextStartTime += clip.duration;
            } else {
                clip.startTime = 0;
            }
        }
    }

    public int getId() {
        return id;
    }

    public AudioChannel getChannel() {
        return channel;
    }

    public void setChannel(AudioChannel channel) {
        this.channel = channel;
    }

    public synchronized void setVolume(float volume) {
        // Fade timers multiply this value on every tick, so a change takes effect in a running
        // fade at its next tick.
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    private ExtractorMediaSource createSource(String filename) {
        String uri;
        if (!filename.startsWith("/")) {
            uri = "file:///android_asset/" + filename;
        } else {
            uri = "file://" + filename;
        }
        return new ExtractorMediaSource(Uri.parse(uri), server.dataSourceFactory, server.extractorsFactory, null, null);
    }

    ////////////////////////////////////////////////////////////////////////////
    // actions
    ////////////////////////////////////////////////////////////////////////////

    public void play(boolean fadein, double fadeinTime) {
        if (state != State.CREATED) {
            throw new IllegalStateException("State " + state + " in AudioTransaction.play()");
        }

        // Build list of clip sources for looping clips
        //
        // clips from loopIndex on are removed from clips
        // remaining clips are non-looping clips
        List<MediaSource> mediaSourceList = new ArrayList<>();
        // i never advances because remove() shifts the next item into slot i. With 5 items and
        // loopIndex 3, items 3 and 4 move out and clips keeps 3. If loopIndex is at or past the
        // end, there is no loop.
        int i = loopIndex;
        while (i < clips.size()) {
            if (clips.get(i) instanceof AudioItemClip) {
                mediaSourceList.add(createSource(((AudioItemClip) clips.get(i)).fileName));
                clips.remove(i);
            } else {
                // Items already removed before this throw stay removed.
                throw new IllegalStateException("Cannot wait inside loop");
            }
        }

        // set up loopingMediaSource
        MediaSource nonLoopingMediaSource = null;
        // One source is looped directly and several are concatenated; none leaves
        // loopingMediaSource null.
        if (mediaSourceList.size() == 1) {
            nonLoopingMediaSource = mediaSourceList.get(0);
        } else if (mediaSourceList.size() > 1) {
            nonLoopingMediaSource = new ConcatenatingMediaSource(mediaSourceList.toArray(new MediaSource[0]));
        }
        if (nonLoopingMediaSource != null) {
            // A positive count repeats the section that many times; the one-argument constructor
            // loops indefinitely.
            if (loopCount > 0) {
                loopingMediaSource = new LoopingMediaSource(nonLoopingMediaSource, loopCount);
            } else {
                loopingMediaSource = new LoopingMediaSource(nonLoopingMediaSource);
            }
        }

        // start play
        startPlayTime = new Date().getTime();
        clipIndex = 0;
        // A transaction paused before play() skips the fade-in; resume() later notifies the server
        // and calls playClip().
        if (paused) {
            pauseTime = startPlayTime;
            state = State.PAUSED_BETWEEN_CLIPS;
        } else {
            // start fade in
            if (fadein) {
                // Example: fadeinTime 1.5 gives 1500 ms; with 500 ms remaining, a tick sets
                // 1000/1500 of `volume`, about 67%.
                fadeinRemaining = fadeinDuration = Math.round(fadeinTime * 1000);
                final int _timerId = ++timerId;
                new CountDownTimer(fadeinDuration, 50) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (timerId != _timerId) return;
                        // The countdown keeps running while paused or fading out, but those ticks
                        // change nothing.
                        if (state != State.PLAYING) return;
                        fadeinRemaining = millisUntilFinished;
                        player.setVolume(volume * (fadeinDuration - millisUntilFinished) / fadeinDuration);
                    }

                    @Override
                    public void onFinish() {
                        if (timerId != _timerId) return;
                        if (state != State.PLAYING) return;
                        player.setVolume(volume);
                    }
                }.start();
            }
            server.onTransactionStarted(this);
            playClip();
        }
    }

    /**
     * Ends a transaction that never played; the server is told it was skipped rather than stopped.
     */
    synchronized public void skip() {
        if (state != State.CREATED) {
            throw new IllegalStateException("State " + state + " in AudioTransaction.skip()");
        }
        state = State.FINISHED;
        server.onTransactionSkipped(this);
    }

    /**
     * Returns true when the transaction ends at once or had already finished. It returns false
     * when it is already stopping, or when the end will arrive later through the player's idle
     * callback or the fade timer.
     */
    synchronized public boolean stop(boolean fade, double fadeoutSeconds) {
        if (state == State.CREATED) {
            throw new IllegalStateException("State " + state + " in AudioTransaction.stop()");
        }
        if (state == State.STOPPING) {
            return false;
        }
        // Already fading: a hard stop cuts the fade short, and a second fade request is ignored.
        if (state == State.FADEOUT || state == State.PAUSED_FADEOUT) {
            if (!fade) {
                state = State.STOPPING;
                player.stop();
            }
            return false;
        } else if (state == State.PLAYING || state == State.PAUSED) {
            if (fade) {
                // A fresh fade starts at full volume, so remaining equals duration.
                long fadeoutTimeMs = Math.round(fadeoutSeconds * 1000);
                startFadeout(fadeoutTimeMs, fadeoutTimeMs);
            } else {
                state = State.STOPPING;
                // The STATE_IDLE callback that follows posts playClip(), which sees STOPPING and
                // finishes the transaction.
                player.stop();
            }
            return false;
        } else if (state == State.PAUSED_BETWEEN_CLIPS || state == State.WAITING || state == State.PAUSED_WAITING) {
            // This cancels a pending wait timer, as pause() does.
            ++timerId;
            // There is no player here, so the transaction ends at once.
            state = State.FINISHED;
            channel.onFinished(this);
            server.onTransactionStopped(this);
        }
        return true;
    }

    /**
     * Volume falls linearly from volume*remaining/duration to 0 over `remaining` ms. Example:
     * duration 2000 paused with 800 left resumes at 40% of volume and reaches 0 after 800 ms.
     */
    private void startFadeout(final long fadeoutDuration, final long fadeoutRemaining) {
        state = State.FADEOUT;
        this.fadeoutDuration = fadeoutDuration;
        this.fadeoutRemaining = fadeoutRemaining;
        // The new id makes any earlier fade-out timer inert.
        final int _timerId = ++timerId;
        new CountDownTimer(fadeoutRemaining, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (timerId != _timerId) return;
                if (state != State.FADEOUT) return;
                AudioTransaction.this.fadeoutRemaining = millisUntilFinished;
                player.setVolume(volume * millisUntilFinished / fadeoutDuration);
            }

            @Override
            public void onFinish() {
                if (timerId != _timerId) return;
                if (state != State.FADEOUT) return;
                // The STOPPING path then finishes through onPlayerStateChanged and playClip().
                state = State.STOPPING;
                player.stop();
            }
        }.start();
    }

    synchronized public void pause() {
        // Repeated calls are ignored. pauseTime is recorded even when the state has nothing to
        // pause.
        if (paused) return;
        paused = true;
        pauseTime = new Date().getTime();
        if (state == State.CREATED || state == State.STOPPING || state == State.FINISHED) {  // nothing to pause
        } else if (state == State.FADEOUT) {
            player.setPlayWhenReady(false);
            state = State.PAUSED_FADEOUT;
        } else if (state == State.PLAYING) {
            player.setPlayWhenReady(false);
            state = State.PAUSED;
        } else if (state == State.WAITING) {
            // Cancels the wait timer; resume() recomputes how long is left.
            ++timerId;
            state = State.PAUSED_WAITING;
        } else {
            // PAUSED
            // PAUSED_WAITING
            // PAUSED_FADEOUT
            // PAUSED_BETWEEN_CLIPS
            throw new IllegalStateException("State " + state + " in AudioTransaction.pause()");
        }
    }

    synchronized public void resume() {
        if (!paused) return;
        paused = false;
        long timeDelta = new Date().getTime() - pauseTime;
        // Example: a 3000 ms pause moves startPlayTime 3000 ms later, so an item due 5 s into
        // playback still comes 5 s of play after the start.
        startPlayTime += timeDelta;
        if (state == State.CREATED || state == State.STOPPING || state == State.FINISHED) {  // nothing to resume
        } else if (state == State.PAUSED_FADEOUT) {
            player.setPlayWhenReady(true);
            // The saved duration and remaining time let the fade continue from the volume it had
            // reached.
            startFadeout(fadeoutDuration, fadeoutRemaining);
            state = State.FADEOUT;
        } else if (state == State.PAUSED) {
            player.setPlayWhenReady(true);
            state = State.PLAYING;
        } else if (state == State.PAUSED_WAITING) {
            // A chained item ends at (startTime+duration)*1000+startPlayTime. Example: startTime
            // 2.0, duration 1.5, now 2600 ms after the shifted startPlayTime gives 900 ms left. An
            // unchained wait restarts its full duration.
            AudioItem item = clips.get(clipIndex);
            long timeLeft;
            if (item.startTime > 0) {
                long playTime = new Date().getTime();
                long nextItemTime = Math.round((item.startTime + item.duration) * 1000) + startPlayTime;
                timeLeft = nextItemTime - playTime;
            } else {
                timeLeft = Math.round(item.duration * 1000);
            }
            // Already overdue: advance and play the next item at once.
            if (timeLeft <= 0) {
                ++clipIndex;
                state = State.WAITING;
                playClip();
                return;
            } else {
                state = State.WAITING;
                final int _timerId = ++timerId;
                // An interval equal to the total length means only onFinish does anything.
                new CountDownTimer(timeLeft, timeLeft) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if (timerId != _timerId) return;
                        ++clipIndex;
                        playClip();
                    }
                }.start();
            }
        } else if (state == State.PAUSED_BETWEEN_CLIPS) {
            // A transaction paused before play() is told of its start only now.
            if (clipIndex == 0) {
                server.onTransactionStarted(this);
            }
            // playClip() itself checks whether the index is past the last item, and whether to
            // play a clip or wait.
            playClip();
        } else {
            // PLAYING
            // FADEOUT
            // WAITING
            throw new IllegalStateException("State " + state + " in AudioTransaction.resume()");
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // play clips

    synchronized void playClip() {
        // Called after play(), resume(), the end of each clip, a wait timer's expiry and the idle
        // state that follows a stop. It always releases the previous player before deciding what
        // comes next.
        if (player != null) {
            player.release();
        }
        player = null;
        playingMediaSource = null;
        // A clip ending during a fade-out, or the idle state after a stop, ends the whole
        // transaction as stopped instead of advancing.
        if (state == State.STOPPING || state == State.FADEOUT || state == State.PAUSED_FADEOUT) {
            channel.onFinished(this);
            server.onTransactionStopped(this);
            state = State.FINISHED;
            return;
        }
        // When the looping player reaches its end, clipIndex has moved past the end again and
        // loopingMediaSource is null, so the transaction finishes.
        if (clipIndex >= clips.size()) {
            // end of non-looping clips
            // play loopingMediaSource
            if (loopingMediaSource != null) {
                playingMediaSource = loopingMediaSource;
                loopingMediaSource = null;
                player = ExoPlayerFactory.newSimpleInstance(server.context, new DefaultTrackSelector(), new DefaultLoadControl());
                player.addListener(this);
                player.setVolume(volume);
                player.prepare(playingMediaSource);
                player.setPlayWhenReady(true);
                state = State.PLAYING;
            } else {
                channel.onFinished(this);
                server.onTransactionFinished(this);
                state = State.FINISHED;
            }
        } else if (paused) {
            state = State.PAUSED_BETWEEN_CLIPS;
        } else {
            // play clip
            AudioItem item = clips.get(clipIndex);
            if (item instanceof AudioItemClip) {
                playingMediaSource = createSource(((AudioItemClip) item).fileName);
                player = ExoPlayerFactory.newSimpleInstance(server.context, new DefaultTrackSelector(), new DefaultLoadControl());
                player.addListener(this);
                player.setVolume(volume);
                player.prepare(playingMediaSource);
                // seekMs sets the starting offset within the clip.
                player.seekTo(item.seekMs);
                player.setPlayWhenReady(true);
                AudioServer.onClipStarted(channel.id, id, clipIndex);
                state = State.PLAYING;
            } else {
                long timeLeft;
                // Same timing rule as resume(): a chained wait ends at its scheduled time, which
                // absorbs any drift from the clip before it. Example: startTime 2.0, duration 1.0,
                // reached 2300 ms after startPlayTime gives 700 ms.
                if (item.startTime > 0) {
                    long playTime = new Date().getTime();
                    long nextItemTime = Math.round((item.startTime + item.duration) * 1000) + startPlayTime;
                    timeLeft = nextItemTime - playTime;
                } else {
                    timeLeft = Math.round(item.duration * 1000);
                }
                // The recursive call advances through overdue waits without starting a timer.
                if (timeLeft <= 0) {
                    ++clipIndex;
                    state = State.WAITING;
                    playClip();
                    return;
                } else {
                    state = State.WAITING;
                    final int _timerId = ++timerId;
                    new CountDownTimer(timeLeft, timeLeft) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            if (timerId != _timerId) return;
                            ++clipIndex;
                            playClip();
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Work is posted to server.mMainHandler, so playClip() and the notifications run after this
     * listener call returns. Errors from them go to AudioServerJS.onGeneralError.
     */
    @Override
    synchronized public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Idle matters only after stop(); other transitions to idle are ignored.
        if (playbackState == Player.STATE_IDLE) {
            if (state == State.STOPPING) {
                server.mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            playClip();
                        } catch (Throwable e) {
                            AudioServerJS.onGeneralError(e);
                        }
                    }
                });
            }
        } else if (playbackState == Player.STATE_ENDED) {
            // clipIndex is incremented at once, so the posted notification reports clipIndex - 1,
            // the clip that just ended.
            ++clipIndex;
            server.mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AudioServer.onClipFinished(channel.id, id, clipIndex - 1);
                        playClip();
                    } catch (Throwable e) {
                        AudioServerJS.onGeneralError(e);
                    }
                }
            });
        }
    }

    /**
     * Timeline, track, loading and parameter events need no handling; only state changes and
     * errors drive the transaction.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        // The failing clip is reported as finished, its player released, and the channel told
        // before the server receives the error; the transaction then ends FINISHED.
        server.mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioServer.onClipFinished(channel.id, id, clipIndex);
                    player.release();
                    channel.onFinished(AudioTransaction.this);
                    server.onTransactionError(AudioTransaction.this, error);
                    state = State.FINISHED;
                } catch (Throwable e) {
                    AudioServerJS.onGeneralError(e);
                }
            }
        });
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onSeekProcessed() {
    }
}
