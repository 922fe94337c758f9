// Stand-in for ExoPlayer 2, which is not served: a source is the list of clips it plays, in order.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.util.Iterator;

public interface MediaSource {

    /**
     * The stand-in's own hook, not an ExoPlayer member: the clips of one play-through of this
     * source, in order, as SimpleExoPlayer opens them. A source that loops forever gives an
     * iterator that never ends.
     */
    Iterator<Uri> clipUris();
}
