/*
 * Stand-in for the maker's shared tool library (not served by any registry): resource ids by name.
 */
package com.beldedor.ads.tool;

import android.content.Context;

public final class Helper {

    private Helper() {
    }

    /**
     * The id of the app's resource of that type and name, or 0 when there is none.
     */
    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
