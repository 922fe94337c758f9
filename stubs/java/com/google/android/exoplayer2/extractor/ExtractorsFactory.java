// Stand-in for ExoPlayer 2, which is not served: a placeholder type that ExtractorMediaSource
// accepts and ignores (the player reads WAV headers itself).
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
