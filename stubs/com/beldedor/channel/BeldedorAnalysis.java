/*
 * Stand-in for the maker's analytics service (a remote service, not rebuilt): it only logs what
 * the SDK reports to it.
 */
package com.beldedor.channel;

import android.content.Context;
import android.util.Log;

public final class BeldedorAnalysis {
    private static final String TAG = "BeldedorAnalysis";

    private BeldedorAnalysis() {
    }

    public static void init(Context context, String productId, String channelId) {
        Log.i(TAG, "init product " + productId + " channel " + channelId);
    }

    public static void onEvent(String placementId, String event, String detail) {
        Log.i(TAG, placementId + " " + event + (detail == null ? "" : " " + detail));
    }
}
