/*
 * Holds one Android Context through a weak reference, so caching it never keeps it from being
 * collected; setContext replaces it and clear drops it.
 */
package com.beldedor.playablead.cache;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class ContextCache {
    private WeakReference<Context> contextRef;

    public void setContext(Context context) {
        if (contextRef != null) {
            contextRef.clear();
        }
        contextRef = new WeakReference<>(context);
    }

    public Context getContext() {
        // Null when never set, cleared, or collected.
        if (contextRef == null || contextRef.get() == null) {
            return null;
        }
        return contextRef.get();
    }

    public void clear() {
        if (contextRef != null) {
            contextRef.clear();
        }
        contextRef = null;
    }
}
