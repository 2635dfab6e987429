/*
 * Starts the playable activity for whichever ad model was set last, sending the model as a parcel
 * inside the intent, and checks that model's unpacked files on disk. setModel supplies the model
 * that both launch and isDownloaded read.
 */
package com.beldedor.playablead.scene.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.beldedor.playablead.cache.ContextCache;
import com.beldedor.playablead.cache.StoragePaths;
import com.beldedor.playablead.util.HashUtil;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.scene.view.BeldedorPlayableActivity;

import java.io.File;

/**
 * Opens BeldedorPlayableActivity for the current model and reports whether that model's unpacked
 * resources are already on disk.
 */
public class DefaultPlayableLauncher implements PlayableLauncher {

    private PlayableAdModel model;
    private ContextCache contextCache;

    public DefaultPlayableLauncher(ContextCache contextCache) {
        this.contextCache = contextCache;
    }

    @Override
    public void setModel(PlayableAdModel model) {
        this.model = model;
    }

    public String getName() {
        return model == null ? "" : model.name;
    }


    @Override
    public void launch() {
        // A null context skips launching without any error or callback.
        Context context = contextCache.getContext();
        if (context != null) {
            Bundle bundle = new Bundle();
            // The receiving activity has to unwrap two keys: the bundle under playableModelBundle,
            // then the model under playableModel.
            bundle.putParcelable("playableModel", model);

            Intent intent = new Intent(context, BeldedorPlayableActivity.class);
            intent.putExtra("playableModelBundle", bundle);
            // Android requires this flag when the context is not an Activity, since such a context
            // has no task to start into.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // Only an Activity context can suppress the opening animation, and zero resources mean
            // no transition.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    public void onDismiss() {

    }

    // True when the unpacked resources exist, no temp download is pending and the model has scenes.
    @Override
    public boolean isDownloaded() {
        String name = getName();
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        // Both paths hang off the resource directory keyed by an MD5 of cacheKey plus name. For a
        // model named demo, a leftover temp/demo file below that directory makes the method return
        // false.
        File zipFile = new File(StoragePaths.getResourcePath(contextCache.getContext(), HashUtil.md5(model.cacheKey + model.name)) + File.separator + "temp" + File.separator + name);
        File fileDir = new File(StoragePaths.getResourcePath(contextCache.getContext(), HashUtil.md5(model.cacheKey + model.name)));

        return fileDir.exists() && !zipFile.exists() && model != null && model.scenes != null && model.scenes.size() > 0;
    }
}
