package com.beldedor.playablead.scene.player;

import com.beldedor.playablead.scene.models.PlayableAdModel;

/**
 * One loaded ad as the manager holds it: prepared with its model, then played once.
 */
public interface AdPlayer {

    /**
     * Takes the model to play; isPrepared says whether play can show it.
     */
    void prepare(PlayableAdModel adModel);

    void play();

    void release();

    boolean isPrepared();
}
