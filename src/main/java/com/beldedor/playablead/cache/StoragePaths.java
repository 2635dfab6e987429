/*
 * Builds directory paths for cached ad files under the app's external storage folder, each level
 * appending to the one before: base dir, then resources dir, then a file within it.
 */
package com.beldedor.playablead.cache;

import android.content.Context;
import android.text.TextUtils;

import com.beldedor.playablead.util.FileUtils;

import java.io.File;

public class StoragePaths {
    public static boolean useGlobalServer = true;

    /**
     * FileUtils picks the external dir; a null or empty result makes this return null, and
     * getResourceDir follows suit.
     */
    public static String getBaseDir(Context context) {
        String externalDir = FileUtils.getExternalDir(context);
        if (!TextUtils.isEmpty(externalDir)) {
            // Example: with an external dir of /sdcard/x this returns /sdcard/x/BeldedorPlayableAd.
            externalDir += File.separator + "BeldedorPlayableAd";
            return externalDir;
        }
        return null;
    }

    public static String getResourceDir(Context context) {
        String baseDir = getBaseDir(context);
        if (!TextUtils.isEmpty(baseDir)) {
            // The folder name is appended again, giving
            // /sdcard/x/BeldedorPlayableAd/BeldedorPlayableAd/resources.
            baseDir += File.separator + "BeldedorPlayableAd" + File.separator + "resources";
            return baseDir;
        }
        return null;
    }

    public static String getResourcePath(Context context, String fileNameInCache) {
        String resourcesDir = getResourceDir(context);
        return resourcesDir + File.separator + fileNameInCache;
    }

}
