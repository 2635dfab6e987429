/*
 * Stand-in for the repackaged video player that the SDK ships under this package (not served by
 * any registry). Only the members the SDK calls, under the names it calls them by.
 */
package com.beldedor.playablead.exoplayer2.source;

import android.net.Uri;

import com.beldedor.playablead.exoplayer2.b.a.d;
import com.beldedor.playablead.exoplayer2.f.h;

/**
 * One media file: one window.
 */
public class ExtractorMediaSource implements MediaSource {

    public ExtractorMediaSource(Uri uri, h dataSourceFactory, d extractorsFactory, Object eventHandler,
                                Object eventListener) {
    }

    @Override
    public int getWindowCount() {
        return 1;
    }
}
