// Stand-in for ExoPlayer 2, which is not served: plays its sources one after the other.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ConcatenatingMediaSource implements MediaSource {

    private final MediaSource[] sources;

    public ConcatenatingMediaSource(MediaSource... sources) {
        this.sources = sources.clone();
    }

    @Override
    public Iterator<Uri> clipUris() {
        return new Clips() {
            private int next;

            @Override
            public boolean hasNext() {
                while (!current.hasNext() && next < sources.length) {
                    current = sources[next++].clipUris();
                }
                return current.hasNext();
            }
        };
    }

    /** The clips of other sources in turn: hasNext moves current on to the next one's clips. */
    abstract static class Clips implements Iterator<Uri> {
        Iterator<Uri> current = Collections.emptyIterator();

        @Override
        public Uri next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return current.next();
        }
    }
}
