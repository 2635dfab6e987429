package com.beldedor.playablead.app;

/**
 * A listener that also hears whether the user played long enough to earn the reward.
 */
public interface BeldedorPlayableRewardAdListener extends PlayableAdListener {

    void onAdReward();

    /**
     * Heard when the reward was not earned, with the reason as text.
     */
    void onAdDontReward(String reason);
}
