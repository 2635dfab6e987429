package com.beldedor.playablead.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own SharedPreferences, read and written by the type of the value given.
 */
public final class PrefsStore {
    private static final String NAME = "beldedor_playable_ad";

    private PrefsStore() {
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Only a Long is stored as a long; anything else, Integer included, is stored as its text,
        // and null as "null".
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply writes to disk in the background; a read straight after already sees the value.
        editor.apply();
    }

    /**
     * Reads the key as the type of defaultValue, which comes back when the key is unset.
     */
    public static Object get(Context context, String key, Object defaultValue) {
        // The type comes from defaultValue: a null default reads a string, and a key stored as a
        // long read with a String default throws ClassCastException.
        if (defaultValue instanceof Long) {
            return prefs(context).getLong(key, (Long) defaultValue);
        }
        return prefs(context).getString(key, (String) defaultValue);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
