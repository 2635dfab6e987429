package com.beldedor.playablead.trace;

import android.util.Log;

/**
 * The SDK's log. print writes only while the config's log level turns logging on; log with
 * always set writes in any case.
 */
public final class AdLogger {
    private static final String TAG = "PlayableAd";
    /**
     * Volatile so a change made on one thread reaches logging on others; off until set.
     */
    private static volatile boolean logEnabled;

    private AdLogger() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void print(String message) {
        log(message, false);
    }

    public static void log(String message, boolean always) {
        if (always || logEnabled) {
            Log.i(TAG, message);
        }
    }
}
