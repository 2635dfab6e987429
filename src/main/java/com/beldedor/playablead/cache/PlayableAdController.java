/*
 * Lifecycle contract for one playable ad: load, readiness, show, stop, extras.
 */
package com.beldedor.playablead.cache;

import java.util.Map;

public interface PlayableAdController {

    void load();

    void stop();

    void show();

    boolean isReady();

    Map<String, Object> getExtras();
}
