package com.beldedor.playablead.app;

/**
 * The app's callbacks for one placement, registered with PlayableAdManager2.registerListener.
 */
public interface PlayableAdListener {

    void onAdLoaded();

    /**
     * A load that finds no ad calls neither this nor onAdLoaded.
     */
    void onAdLoadFailed();

    void onAdDisplayed();

    void onAdClicked();

    void onAdClosed();
}
