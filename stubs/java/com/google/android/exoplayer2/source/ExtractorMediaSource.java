// Stand-in for ExoPlayer 2, which is not served: one clip, named by its Uri
// (file:///android_asset/..., file://... or a plain path).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Collections;
import java.util.Iterator;

public final class ExtractorMediaSource implements MediaSource {

    /** Placeholder: the stand-in reports no loading events. */
    public interface EventListener {
    }

    private final Uri uri;

    /**
     * The clip is opened only when a player plays it, so a missing file is reported by the player.
     * The factories, handler and listener are ignored.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
    }

    @Override
    public Iterator<Uri> clipUris() {
        return Collections.singletonList(uri).iterator();
    }
}
