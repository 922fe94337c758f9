// Stand-in for ExoPlayer 2, which is not served: a placeholder type, only named in
// Player.EventListener.onTracksChanged.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
