// Stand-in for ExoPlayer 2, which is not served: a placeholder that ExtractorMediaSource accepts
// and ignores.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
