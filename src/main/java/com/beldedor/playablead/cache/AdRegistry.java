/*
 * Keeps a process-wide set of placement ids, adding on register and removing on unregister. The
 * set is synchronized so calls from several threads don't corrupt it, and a duplicate add or a
 * missing remove leaves it unchanged.
 */
package com.beldedor.playablead.cache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The placement ids that have a live PlayableAdManager.
 */
final class AdRegistry {

    private static final AdRegistry instance = new AdRegistry();

    private final Set<String> placementIds = Collections.synchronizedSet(new HashSet<String>());

    static AdRegistry getInstance() {
        return instance;
    }

    void register(String placementId) {
        placementIds.add(placementId);
    }

    void unregister(String placementId) {
        placementIds.remove(placementId);
    }
}
