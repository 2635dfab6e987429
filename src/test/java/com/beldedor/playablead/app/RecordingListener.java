/*
 * Appends a short name per callback to the list the test supplies, so a test can assert the exact
 * order of events. The reason passed to onAdDontReward is dropped. Callbacks append from whichever
 * thread calls them, so callers pass a synchronized list when threads mix.
 */
package com.beldedor.playablead.app;

import java.util.List;

/**
 * Writes each listener event, by name, into the list it is given.
 */
public final class RecordingListener implements BeldedorPlayableRewardAdListener {
    private final List<String> events;

    public RecordingListener(List<String> events) {
        this.events = events;
    }

    public void onAdLoaded() { events.add("loaded"); }
    public void onAdLoadFailed() { events.add("loadFailed"); }
    public void onAdDisplayed() { events.add("displayed"); }
    public void onAdClicked() { events.add("clicked"); }
    public void onAdClosed() { events.add("closed"); }
    public void onAdReward() { events.add("reward"); }
    public void onAdDontReward(String reason) { events.add("noReward"); }
}
