/*
 * Stand-in for the repackaged video player that the SDK ships under this package (not served by
 * any registry). Only the members the SDK calls, under the names it calls them by.
 */
package com.beldedor.playablead.exoplayer2;

import com.beldedor.playablead.exoplayer2.source.TrackGroupArray;
import com.beldedor.playablead.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Playback states, as D() gives them: 1 idle, 2 buffering, 3 ready, 4 ended.
 */
public interface ExoPlayer {

    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    /** Whether it plays when ready. */
    boolean E();

    /** The playback state. */
    int D();

    /** The current window index. */
    int F();
}
