// Stand-in for ExoPlayer 2, which is not served: the two playback states and the listener that
// com.dalredor.exoplayer uses.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    /** Not prepared, stopped, or failed. */
    int STATE_IDLE = 1;
    /** The whole media source has played. */
    int STATE_ENDED = 4;

    /**
     * Player events. SimpleExoPlayer calls them on the looper of the thread that created it,
     * never inside a call to the player. The stand-in calls onPlayerStateChanged and
     * onPlayerError only.
     */
    interface EventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onTimelineChanged(Timeline timeline, Object manifest, int reason);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity(int reason);

        void onRepeatModeChanged(int repeatMode);

        void onShuffleModeEnabledChanged(boolean shuffleModeEnabled);

        void onSeekProcessed();
    }
}
