// Stand-in for ExoPlayer 2, which is not served: only the Factory type that ExtractorMediaSource
// accepts and ignores (the player opens clips itself).
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
