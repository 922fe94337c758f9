/*
 * Serializes audio transactions on one channel: one is current at a time, later ones wait in a
 * first-in-first-out queue, and onFinished hands the channel to the next. A paused flag makes new
 * and finishing transactions queue instead of starting, and resume starts the queue head. The
 * channel volume is applied to each transaction as it becomes current. AudioServer drives every
 * method and uses the result of stop to decide whether to wait for a transaction callback.
 */
package com.dalredor.exoplayer;

import java.util.ArrayList;
import java.util.List;

public class AudioChannel {

    AudioServer server;
    int id;
    /**
     * The current transaction, or null when idle; onFinished only advances the queue for this
     * exact instance.
     */
    AudioTransaction playingTransaction;
    List<AudioTransaction> queue = new ArrayList<>();
    /**
     * Set even when nothing plays, so play queues new work until resume.
     */
    boolean paused;
    float volume = 1.0f;

    AudioChannel(AudioServer server, int id) {
        this.server = server;
        this.id = id;
    }

    /**
     * Clearing or interrupting skips and drops every queued transaction. The new one is always
     * queued behind a playing one, and onFinished starts it once the current transaction ends,
     * or resume if the channel is paused. With interrupt, the current one is also told to stop.
     */
    synchronized void play(AudioTransaction transaction, boolean clearQueue, boolean interrupt, boolean fadeOut, double fadeOutDuration, boolean fadeIn, double fadeInDuration) {
        transaction.setChannel(this);
        if (clearQueue || interrupt) {
            for (AudioTransaction t: queue) {
                t.skip();
            }
            queue.clear();
        }
        if (playingTransaction != null) {
            queue.add(transaction);
            if (interrupt) {
                playingTransaction.stop(fadeOut, fadeOutDuration);
            }
        } else {
            // Idle and unpaused: start at once with the channel volume and the requested fade-in;
            // transactions started from the queue never fade in.
            if (!paused) {
                playingTransaction = transaction;
                playingTransaction.setVolume(volume);
                playingTransaction.play(fadeIn, fadeInDuration);
            } else {
                queue.add(transaction);
            }
        }
    }

    /**
     * Returns the current transaction's stop result, or true at once when idle; AudioServer treats
     * false as a stop still pending.
     */
    synchronized boolean stop(boolean fadeOut, double fadeOutDuration) {
        for (AudioTransaction t: queue) {
            t.skip();
        }
        queue.clear();
        if (playingTransaction != null) {
            return playingTransaction.stop(fadeOut, fadeOutDuration);
        } else {
            // not playing anything
            return true;
        }
    }

    synchronized void pause() {
        if (paused) {
            return;
        }
        if (playingTransaction != null) {
            playingTransaction.pause();
        }
        paused = true;
    }

    synchronized void resume() {
        if (!paused) {
            return;
        }
        if (playingTransaction != null) {
            playingTransaction.resume();
        } else {
            if (queue.size() > 0) {
                // Reached when play or onFinished queued work while paused; the head starts
                // without a fade.
                playingTransaction = queue.remove(0);
                playingTransaction.setVolume(volume);
                playingTransaction.play(false, 0);
            }
        }
        paused = false;
    }

    synchronized void setVolume(float volume) {
        this.volume = volume;
        if (playingTransaction != null) {
            playingTransaction.setVolume(volume);
        }
    }

    synchronized void onFinished(AudioTransaction transaction) {
        // Late callbacks from a transaction that is no longer current are ignored, so they cannot
        // advance the queue twice.
        if (transaction != playingTransaction) {
            return;
        }
        if (queue.size() > 0 && !paused) {
            playingTransaction = queue.remove(0);
            playingTransaction.setVolume(volume);
            playingTransaction.play(false, 0);
        } else {
            playingTransaction = null;
        }
    }
}
