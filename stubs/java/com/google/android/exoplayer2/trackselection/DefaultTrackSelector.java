// Stand-in for ExoPlayer 2, which is not served: a placeholder that ExoPlayerFactory accepts and
// ignores.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {
}
