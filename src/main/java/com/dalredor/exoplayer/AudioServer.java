/*
 * Turns SoundItem lists into AudioTransaction objects, runs them on numbered AudioChannels created
 * on first use, and reports progress through AudioServerJS. Control calls look a transaction or
 * channel up by id and do nothing for unknown ids, except stopChannel, which reports at once.
 * Stops that cannot finish synchronously are remembered in two id sets; the stopped, finished and
 * error callbacks clear them and emit the deferred channelStopped or allStopped status. Most
 * methods synchronize on the server, so control calls and callbacks do not interleave on the maps
 * and sets.
 */
package com.dalredor.exoplayer;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.dalredor.coffee.SoundItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AudioServer {

    protected Context context;
    protected DataSource.Factory dataSourceFactory;
    protected ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
    final Handler mMainHandler;
    /**
     * Transactions by id, registered in playTransaction so stop, pause and resume calls reach them
     * whether queued or playing.
     */
    Map<Integer, AudioTransaction> transactions;
    Map<Integer, AudioChannel> channels;
    /**
     * Channels whose stopChannel call got false from AudioChannel.stop; each waits for one
     * transaction callback to report channelStopped.
     */
    Set<Integer> waitingForChannelStop;
    /**
     * Channels still pending from the last stop-all; allStopped is sent when this set empties.
     */
    Set<Integer> waitingForChannelStopInStopAll;


    public AudioServer(Context context, Handler mainHandler) {
        dataSourceFactory = new DefaultDataSourceFactory(context, "null");
        this.context = context;
        this.mMainHandler = mainHandler;
        transactions = new HashMap<>();
        channels = new HashMap<>();
        waitingForChannelStop = new HashSet<>();
        waitingForChannelStopInStopAll = new HashSet<>();
    }

    /**
     * Creates channels lazily, so any id is accepted.
     */
    synchronized AudioChannel getChannel(int channelId) {
        if (!channels.containsKey(channelId)) {
            channels.put(channelId, new AudioChannel(this, channelId));
        }
        return channels.get(channelId);
    }

    public synchronized void playTransaction(int channelId, int transactionId, ArrayList<SoundItem> queue, boolean clearQueue, boolean interrupt, boolean fadeOut, double fadeOutDuration, boolean fadeIn, double fadeInDuration) {

        List<AudioItem> sounds = new ArrayList<>();

        /*
        Loop count, taken from the duration of the LOOP item
         */
        int loopCount = 0;
        /*
        Index of where to loop
         */
        int loopFrom = -1;

        for(int i = 0; i < queue.size(); i++)
        {
            SoundItem soundItem = queue.get(i);

            switch(soundItem.getType())
            {
                // LOOP adds nothing to sounds; the int cast truncates its duration, so 2.9 gives a
                // loop count of 2.
                case LOOP:
                    // set loopFrom
                    loopCount = (int) soundItem.getDuration();
                    loopFrom = i;
                    break;
                case CLIP:
                    // Seek arrives in seconds and is stored in milliseconds: 1.25 becomes 1250.
                    sounds.add(new AudioItemClip(
                        soundItem.getFileName(),
                        (long) (soundItem.getSeek() * 1000.0),
                        soundItem.getDuration()));
                    break;
                // The throw happens before any transaction is created or registered, so a rejected
                // list leaves no state behind.
                case WAIT:
                    // Waits are not allowed after a loop marker
                    if(loopFrom > -1) throw new IllegalArgumentException("Cannot wait inside a loop");
                    sounds.add(new AudioItemWait(soundItem.getDuration()));
                    break;
            }
        }

        // With a single marker its queue index equals the number of steps added before it, since
        // each earlier CLIP or WAIT added one: [CLIP, WAIT, LOOP, CLIP] gives 2. With no marker
        // the whole list counts as before the loop.
        int lengthBeforeLoop = loopFrom == -1 ? sounds.size() : loopFrom;
        // Create the transaction and play it on the channel
        AudioTransaction transaction = new AudioTransaction(this, transactionId, sounds, lengthBeforeLoop, loopCount);
        // Registered before play so stopTransaction and the pause calls can reach it even while it
        // waits in the channel queue.
        transactions.put(transactionId, transaction);
        getChannel(channelId).play(transaction, clearQueue, interrupt, fadeOut, fadeOutDuration, fadeIn, fadeInDuration);
    }

    public synchronized void stopTransaction(int transactionId, boolean fadeOut, double fadeOutDuration) {
        if (transactions.containsKey(transactionId)) {
            transactions.get(transactionId).stop(fadeOut, fadeOutDuration);
        }
    }

    public synchronized void stopChannel(int channelId, boolean fadeOut, double fadeOutDuration) {
        if (channels.containsKey(channelId)) {
            // False means the stop has not completed; channelStopped is sent later by
            // onTransactionStopped, onTransactionFinished or onTransactionError.
            if (!channels.get(channelId).stop(fadeOut, fadeOutDuration)) {
                waitingForChannelStop.add(channelId);
            } else {
                AudioServerJS.onStatusChanged(channelId, "channelStopped");
            }
        } else {
            // An unknown channel has nothing to stop, so channelStopped is reported at once.
            AudioServerJS.onStatusChanged(channelId, "channelStopped");
        }
    }

    /**
     * Stops every channel; allStopped is sent here with id 0 only if all of them stopped
     * synchronously, which includes having no channels.
     */
    public synchronized void stop(boolean fadeOut, double fadeOutDuration) {
        boolean finished = true;
        for (AudioChannel c: channels.values()) {
            if (!c.stop(fadeOut, fadeOutDuration)) {
                waitingForChannelStopInStopAll.add(c.id);
                finished = false;
            }
        }
        if (finished) {
            AudioServerJS.onStatusChanged(0, "allStopped");
        }
    }

    public synchronized void pauseTransaction(int transactionId) {
        if (transactions.containsKey(transactionId)) {
            transactions.get(transactionId).pause();
        }
    }

    public synchronized void resumeTransaction(int transactionId) {
        if (transactions.containsKey(transactionId)) {
            transactions.get(transactionId).resume();
        }
    }

    public synchronized void pauseChannel(int channelId) {
        if (channels.containsKey(channelId)) {
            channels.get(channelId).pause();
        }
    }

    public synchronized void resumeChannel(int channelId) {
        if (channels.containsKey(channelId)) {
            channels.get(channelId).resume();
        }
    }

    /**
     * Pauses only channels that exist now; a channel created later starts unpaused.
     */
    public synchronized void pauseAll() {
        for (AudioChannel c: channels.values()) {
            c.pause();
        }
    }

    public synchronized void resumeAll() {
        for (AudioChannel c: channels.values()) {
            c.resume();
        }
    }

    /**
     * Uses getChannel rather than a lookup, so the volume is kept for a channel that has not
     * played yet.
     */
    public synchronized void setVolumeChannel(int channelId, float volume) {
        getChannel(channelId).setVolume(volume);
    }

    synchronized void onTransactionStarted(AudioTransaction transaction) {
        AudioServerJS.onStatusChanged(transaction.getId(), "started");
    }

    /**
     * The same waiting-set handling runs in onTransactionStopped and onTransactionFinished: an
     * error on a channel being stopped counts as the stop completing, then the error itself is
     * reported.
     */
    synchronized void onTransactionError(AudioTransaction transaction, ExoPlaybackException e) {
        int channelId = transaction.getChannel().id;
        if (waitingForChannelStop.contains(channelId)) {
            AudioServerJS.onStatusChanged(channelId, "channelStopped");
            waitingForChannelStop.remove(channelId);
        }
        if (waitingForChannelStopInStopAll.contains(channelId)) {
            waitingForChannelStopInStopAll.remove(channelId);
            // Only the last pending channel triggers allStopped, and it passes that channel's id
            // rather than the 0 used by stop.
            if (waitingForChannelStopInStopAll.size() == 0) {
                AudioServerJS.onStatusChanged(channelId, "allStopped");
            }
        }
        AudioServerJS.onError(transaction.getId(), e);
    }

    synchronized void onTransactionStopped(AudioTransaction transaction) {
        int channelId = transaction.getChannel().id;
        if (waitingForChannelStop.contains(channelId)) {
            AudioServerJS.onStatusChanged(channelId, "channelStopped");
            waitingForChannelStop.remove(channelId);
        }
        if (waitingForChannelStopInStopAll.contains(channelId)) {
            waitingForChannelStopInStopAll.remove(channelId);
            if (waitingForChannelStopInStopAll.size() == 0) {
                AudioServerJS.onStatusChanged(channelId, "allStopped");
            }
        }
        AudioServerJS.onStatusChanged(transaction.getId(), "stopped");
    }

    synchronized void onTransactionFinished(AudioTransaction transaction) {
        int channelId = transaction.getChannel().id;
        if (waitingForChannelStop.contains(channelId)) {
            AudioServerJS.onStatusChanged(channelId, "channelStopped");
            waitingForChannelStop.remove(channelId);
        }
        if (waitingForChannelStopInStopAll.contains(channelId)) {
            waitingForChannelStopInStopAll.remove(channelId);
            if (waitingForChannelStopInStopAll.size() == 0) {
                AudioServerJS.onStatusChanged(channelId, "allStopped");
            }
        }
        AudioServerJS.onStatusChanged(transaction.getId(), "finished");
    }

    /**
     * Leaves the waiting sets untouched; in AudioChannel, skip is only called on queued
     * transactions, which no channel stop waits for.
     */
    synchronized void onTransactionSkipped(AudioTransaction transaction) {
        AudioServerJS.onStatusChanged(transaction.getId(), "skipped");
    }

    /**
     * Static and unsynchronized, since it only forwards to AudioServerJS and reads no server
     * state.
     */
    static void onClipStarted(int channelId, int transactionId, int clipIndex) {
        AudioServerJS.onClipStarted(channelId, transactionId, clipIndex);
    }

    static void onClipFinished(int channelId, int transactionId, int clipIndex) {
        AudioServerJS.onClipFinished(channelId, transactionId, clipIndex);
    }
}
