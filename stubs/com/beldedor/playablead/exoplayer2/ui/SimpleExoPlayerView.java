/*
 * Stand-in for the repackaged video player that the SDK ships under this package (not served by
 * any registry). Only the members the SDK calls, under the names it calls them by.
 */
package com.beldedor.playablead.exoplayer2.ui;

import android.content.Context;
import android.view.View;

import com.beldedor.playablead.exoplayer2.SimpleExoPlayer;

/**
 * The surface the video shows on: here a plain view that only holds its player.
 */
public class SimpleExoPlayerView extends View {
    private SimpleExoPlayer player;

    public SimpleExoPlayerView(Context context) {
        super(context);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }
}
