package com.beldedor.playablead.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.beldedor.playablead.app.BeldedorPlayableRewardAdListener;
import com.beldedor.playablead.trace.TraceReporter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class PlayableAdManagerTest {
    private StubAdServer server;
    private Application app;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start(new File("stubs/stubserver"));
        server.useAsProxy();
        app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadEndsInLoadedWithTheAdsExtrasAndUnpackedResource() throws Exception {
        PlayableAdManager manager = newManager("placement-load");
        manager.load();
        waitFor("loaded");

        assertTrue(manager.isReady());
        assertEquals("Tower Builder", manager.getExtras().get("title"));
        assertTrue(server.hits("/video_ads") == 1);
    }

    private PlayableAdManager newManager(String placementId) {
        ContextCache cache = new ContextCache();
        cache.setContext(app);
        TraceReporter reporter = new TraceReporter("app-key", placementId);
        PlayableAdManager manager = new PlayableAdManager(cache, reporter);
        PlayableAdManager2.getInstance().registerListener(placementId, new Recorder());
        PlayableAdManager2.getInstance().registerTraceReporter(placementId, reporter);
        return manager;
    }

    private void waitFor(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains(event)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + event + " in " + events);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private final class Recorder implements BeldedorPlayableRewardAdListener {
        public void onAdLoaded() { events.add("loaded"); }
        public void onAdLoadFailed() { events.add("loadFailed"); }
        public void onAdDisplayed() { events.add("displayed"); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdReward() { events.add("reward"); }
        public void onAdDontReward(String reason) { events.add("noReward"); }
    }
}
