/*
 * Carries one placement's app key and id and turns each ad event into a single
 * BeldedorAnalysis.onEvent call. The call is keyed by the placement id, with a fixed event name
 * and a detail string that most events leave null. The app key is only held for getAffKey and does
 * not go into the reports.
 */
package com.beldedor.playablead.trace;

import com.beldedor.channel.BeldedorAnalysis;

/**
 * Built by the app for one placement: holds its app key and placement id, and reports each of
 * the ad's events to the analytics service.
 */
public class TraceReporter {
    private final String affKey;
    private final String placementId;

    public TraceReporter(String affKey, String placementId) {
        this.affKey = affKey;
        this.placementId = placementId;
    }

    public String getAffKey() {
        return affKey;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void onRequestStart() {
        report("request_start", null);
    }

    /**
     * The detail joins the three values with slashes. For example, code 7, ad id 9 and name a.zip
     * give "7/9/a.zip", and a null id or name appears as "null".
     */
    public void onConfigLoaded(int code, String adId, String name) {
        report("config_loaded", code + "/" + adId + "/" + name);
    }

    public void onNetworkError(String message) {
        report("network_error", message);
    }

    public void reportShow() {
        report("show", null);
    }

    public void onPlaying() {
        report("playing", null);
    }

    public void onPaused() {
        report("paused", null);
    }

    public void onResumed() {
        report("resumed", null);
    }

    public void onFinished() {
        report("finished", null);
    }

    public void onClick(String status) {
        report("click", status);
    }

    public void onReward() {
        report("reward", null);
    }

    public void onNoReward() {
        report("no_reward", null);
    }

    public void onClose() {
        report("close", null);
    }

    /**
     * Every public event method funnels through here, so the placement id is the only key the
     * analytics call receives.
     */
    private void report(String event, String detail) {
        BeldedorAnalysis.onEvent(placementId, event, detail);
    }
}
