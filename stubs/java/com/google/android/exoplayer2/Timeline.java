// Stand-in for ExoPlayer 2, which is not served: a placeholder type, only named in
// Player.EventListener.onTimelineChanged.
package com.google.android.exoplayer2;

public final class Timeline {
}
