/*
 * Stand-in for the repackaged video player that the SDK ships under this package (not served by
 * any registry). Only the members the SDK calls, under the names it calls them by.
 */
package com.beldedor.playablead.exoplayer2.source;

/**
 * Its child played loopCount times.
 */
public class LoopingMediaSource implements MediaSource {
    private final MediaSource child;
    private final int loopCount;

    public LoopingMediaSource(MediaSource child, int loopCount) {
        this.child = child;
        this.loopCount = loopCount;
    }

    @Override
    public int getWindowCount() {
        return child.getWindowCount() * loopCount;
    }
}
