// Stand-in for ExoPlayer 2, which is not served: the error that SimpleExoPlayer posts to
// onPlayerError when a clip is missing or cannot be read.
package com.google.android.exoplayer2;

/**
 * A playback error. Its message names the clip and why it could not be played.
 */
public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
