/*
 * Manages one placement's playable ad with two players: nextAd is the prepared ad waiting to be
 * shown and currentAd is the one playing. A load request sets loadPending and asks the loader,
 * which is given a main-looper handler; messages on that handler carry loaded or failed results,
 * and a loaded result builds and prepares a SceneAdPlayer. Only when a load was pending is a
 * loaded or loadFailed event dispatched through PlayableAdManager2 for this placement. Showing
 * moves nextAd into currentAd and asks the loader to preload the next ad, while stop releases both
 * players, detaches the handler and unregisters the placement.
 */
package com.beldedor.playablead.cache;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.scene.player.AdPlayer;
import com.beldedor.playablead.scene.player.SceneAdPlayer;
import com.beldedor.playablead.trace.AdLogger;
import com.beldedor.playablead.trace.TraceReporter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayableAdManager implements PlayableAdController {
    private ContextCache contextCache;
    private CallbackHandler handler;
    private TraceReporter traceHelper;

    private AdPlayer currentAd;
    private AdPlayer nextAd;
    private PlayableAdLoader loader;

    /**
     * True from load() until the next result arrives; a result that comes while it is false is a
     * preload and raises no event.
     */
    private boolean loadPending;
    /**
     * Key-value pairs from the ad's adInfo JSON, rebuilt on each loaded result; getExtras only
     * hands it out while an ad is ready.
     */
    private HashMap<String, Object> extras;

    public PlayableAdManager(ContextCache contextCache, TraceReporter traceHelper) {
        this.contextCache = contextCache;
        this.traceHelper = traceHelper;
        handler = new CallbackHandler(this);
        loader = new PlayableAdLoader(contextCache, handler, traceHelper);
        // Paired with unregister in stop(), both keyed by the placement id.
        AdRegistry.getInstance().register(traceHelper.getPlacementId());
    }

    @Override
    public void load() {
        // Already holding a prepared ad, so no new request or event is made.
        if (isReady()) {
            AdLogger.print("");
            return;
        }
        loadPending = true;
        if (loader != null) {
            loader.load();
        }
    }

    @Override
    public void stop() {
        if (currentAd != null) {
            currentAd.release();
        }
        if (nextAd != null) {
            nextAd.release();
        }
        // Clears the handler's weak reference, so any result that arrives later finds no manager
        // and is ignored.
        handler.release();
        loader.stop();
        AdRegistry.getInstance().unregister(traceHelper.getPlacementId());
    }

    @Override
    public synchronized void show() {
        // Does nothing unless an ad is ready, so nextAd is non-null below.
        if (isReady()) {
            traceHelper.reportShow();
            if (currentAd != null) {
                currentAd.release();
            }
            currentAd = nextAd;
            currentAd.play();
            nextAd = null;
            // loadPending stays false here, so the preloaded result replaces nextAd without
            // dispatching an event.
            loader.preloadNext();
        }

    }

    @Override
    public boolean isReady() {
        // Requires API level 16 (JELLY_BEAN) or higher and a prepared waiting player.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && nextAd != null && nextAd.isPrepared();
    }

    @Override
    public Map<String, Object> getExtras() {
        if (isReady()) {
            return extras;
        }
        return null;
    }

    private void handleLoaded(PlayableAdModel adModel) {
        if (adModel != null) {
            // Stamped on the model before it reaches the player.
            adModel.placementId = traceHelper.getPlacementId();
            adModel.affkey = traceHelper.getAffKey();

            // 组装参数
            extras = null;
            String jsonExtras = adModel.adInfo;
            if (!TextUtils.isEmpty(jsonExtras)) {
                try {
                    JSONObject extrasObj = new JSONObject(jsonExtras);
                    Iterator<String> keys = extrasObj.keys();

                    // 初始化参数集合
                    extras = new HashMap<String, Object>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = extrasObj.get(key);
                        extras.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A player still waiting is released before the new one replaces it.
            if (nextAd != null) {
                nextAd.release();
            }
            nextAd = new SceneAdPlayer(contextCache);
            nextAd.prepare(adModel);

            if (!loadPending) {
                // this is preload
                return;
            }
            loadPending = false;
            Bundle eventObj = new Bundle();
            eventObj.putString("eventAction", "com.beldedor.playableads.loaded");

            PlayableAdManager2.getInstance().dispatchEvent(traceHelper.getPlacementId(), eventObj);
        }
    }

    private void handleLoadFailed() {
        if (!loadPending) {
            // this is preload
            return;
        }
        loadPending = false;
        Bundle eventObj = new Bundle();
        eventObj.putString("eventAction", "com.beldedor.playableads.loadFailed");

        PlayableAdManager2.getInstance().dispatchEvent(traceHelper.getPlacementId(), eventObj);
    }

    /**
     * Runs on the main looper and holds the manager only weakly, so pending messages don't keep it
     * alive.
     */
    private final static class CallbackHandler extends Handler {
        private WeakReference<PlayableAdManager> outerRef;

        CallbackHandler(PlayableAdManager outer) {
            super(Looper.getMainLooper());
            if (outerRef != null && outerRef.get() != null) {
                outerRef.clear();
            }
            outerRef = new WeakReference<PlayableAdManager>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (outerRef != null) {
                PlayableAdManager outer = outerRef.get();
                // A manager already collected or released leaves outer null and the message is
                // dropped.
                switch (msg.what) {
                    // ad loaded, msg.obj carries the model
                    case 257: {
                        if (outer != null) {
                            PlayableAdModel adModel = (PlayableAdModel) msg.obj;

                            outer.handleLoaded(adModel);
                        }
                    }
                    break;

                    // ad load failed
                    case 258: {
                        if (outer != null) {
                            outer.handleLoadFailed();
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        }

        public void release() {
            outerRef.clear();
        }
    }

}
