/*
 * Stand-in for the repackaged video player that the SDK ships under this package (not served by
 * any registry). Only the members the SDK calls, under the names it calls them by.
 */
package com.beldedor.playablead.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.beldedor.playablead.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays no picture: while it plays it moves through the source's windows on the main looper, one
 * fixed span per window. Each window change and each seek is a position discontinuity, told on
 * the main looper after the call that caused it; the end of the last window is state 4.
 */
public class SimpleExoPlayer implements ExoPlayer {
    public static final long WINDOW_MS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable windowEnd = new Runnable() {
        @Override
        public void run() {
            onWindowEnd();
        }
    };

    private boolean playWhenReady;
    private int state = 1;
    private int windowCount;
    private int window;
    // Position in the current window when it last stopped moving, and the clock when it resumed.
    private long position;
    private long resumedAt;

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource source) {
        windowCount = source.getWindowCount();
        window = 0;
        position = 0;
        // Goes straight to ready (3), or ended (4) with no windows; unlike the real player, it
        // never reports buffering (2).
        setState(windowCount > 0 ? 3 : 4);
        schedule();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        position = getCurrentPosition();
        resumedAt = SystemClock.uptimeMillis();
        this.playWhenReady = playWhenReady;
        schedule();
    }

    public void seekTo(int windowIndex, long positionMs) {
        window = windowIndex;
        position = positionMs < 0 ? 0 : positionMs;
        resumedAt = SystemClock.uptimeMillis();
        if (state == 4) {
            state = 3;
        }
        schedule();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPositionDiscontinuity();
                }
            }
        });
    }

    public long getCurrentPosition() {
        if (!moving()) {
            return position;
        }
        return Math.min(WINDOW_MS, position + SystemClock.uptimeMillis() - resumedAt);
    }

    public long getDuration() {
        // Fixed for every window, unlike the real player, which reports the media's own length.
        return WINDOW_MS;
    }

    public void release() {
        handler.removeCallbacks(windowEnd);
        listeners.clear();
        playWhenReady = false;
        state = 1;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean E() {
        return playWhenReady;
    }

    @Override
    public int D() {
        return state;
    }

    @Override
    public int F() {
        return window;
    }

    private boolean moving() {
        return playWhenReady && state == 3;
    }

    private void schedule() {
        handler.removeCallbacks(windowEnd);
        if (moving()) {
            handler.postDelayed(windowEnd, WINDOW_MS - position);
        }
    }

    private void onWindowEnd() {
        if (window + 1 >= windowCount) {
            position = WINDOW_MS;
            setState(4);
            return;
        }
        window++;
        position = 0;
        resumedAt = SystemClock.uptimeMillis();
        schedule();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
    }

    private void setState(int state) {
        this.state = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
