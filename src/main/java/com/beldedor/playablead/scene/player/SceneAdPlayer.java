package com.beldedor.playablead.scene.player;

import com.beldedor.playablead.cache.ContextCache;
import com.beldedor.playablead.scene.launch.DefaultPlayableLauncher;
import com.beldedor.playablead.scene.launch.PlayableLauncher;
import com.beldedor.playablead.scene.models.PlayableAdModel;

/**
 * Plays an ad by opening its scenes through the launcher; prepared while the ad's unpacked
 * resources are on disk.
 */
public class SceneAdPlayer implements AdPlayer {

    private final PlayableLauncher launcher;

    public SceneAdPlayer(ContextCache contextCache) {
        launcher = new DefaultPlayableLauncher(contextCache);
    }

    @Override
    public void prepare(PlayableAdModel adModel) {
        launcher.setModel(adModel);
    }

    @Override
    public void play() {
        launcher.launch();
    }

    /**
     * All the player's state is in the launcher, so release only hands dismissal to it.
     */
    @Override
    public void release() {
        launcher.onDismiss();
    }

    @Override
    public boolean isPrepared() {
        // Not set by prepare: asks the launcher about the model's resources on disk each time.
        return launcher.isDownloaded();
    }
}
