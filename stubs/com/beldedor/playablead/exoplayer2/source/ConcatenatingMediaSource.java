/*
 * Stand-in for the repackaged video player that the SDK ships under this package (not served by
 * any registry). Only the members the SDK calls, under the names it calls them by.
 */
package com.beldedor.playablead.exoplayer2.source;

/**
 * Its sources one after another.
 */
public class ConcatenatingMediaSource implements MediaSource {
    private final MediaSource[] sources;

    public ConcatenatingMediaSource(MediaSource... sources) {
        this.sources = sources;
    }

    @Override
    public int getWindowCount() {
        int count = 0;
        for (MediaSource source : sources) {
            count += source.getWindowCount();
        }
        return count;
    }
}
