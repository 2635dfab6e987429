package com.beldedor.playablead.scene.launch;

import com.beldedor.playablead.scene.models.PlayableAdModel;

/**
 * Opens the screen that plays an ad's model.
 */
public interface PlayableLauncher {

    void setModel(PlayableAdModel model);

    void launch();

    void onDismiss();

    /**
     * SceneAdPlayer answers isPrepared with this.
     */
    boolean isDownloaded();
}
