// Stand-in for ExoPlayer 2, which is not served: plays its source a given number of times, or
// forever.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.util.Iterator;

public final class LoopingMediaSource implements MediaSource {

    private final MediaSource source;
    /** How many times the source plays; 0 means forever. */
    private final int loopCount;

    /**
     * Loops forever, until the player is stopped or released.
     */
    public LoopingMediaSource(MediaSource source) {
        this(source, 0);
    }

    /**
     * Plays the source loopCount times one after the other.
     */
    public LoopingMediaSource(MediaSource source, int loopCount) {
        this.source = source;
        this.loopCount = loopCount;
    }

    @Override
    public Iterator<Uri> clipUris() {
        return new ConcatenatingMediaSource.Clips() {
            private int passes;

            @Override
            public boolean hasNext() {
                // One new pass at most per call, so a source without clips ends the loop rather
                // than spinning.
                if (!current.hasNext() && (loopCount == 0 || passes < loopCount)) {
                    current = source.clipUris();
                    passes++;
                }
                return current.hasNext();
            }
        };
    }
}
