/*
 * Runs one playable ad end to end under Robolectric against the stub ad server. It points the SDK
 * at the server, fakes a battery level and media durations, and builds a manager, listener and
 * trace reporter for one placement. It then loads until ready and shows the ad. Finally it drives
 * the recorded ad screen through time and a back key press before tearing everything down. Load
 * and show go through PlayableAdManager, while the listener and reporter reach the SDK through the
 * PlayableAdManager2 singleton, keyed by the same placement id.
 */
package com.beldedor.playablead.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.beldedor.playablead.app.BeldedorPlayableRewardAdListener;
import com.beldedor.playablead.cache.ContextCache;
import com.beldedor.playablead.cache.PlayableAdManager;
import com.beldedor.playablead.cache.PlayableAdManager2;
import com.beldedor.playablead.scene.view.BeldedorPlayableActivity;
import com.beldedor.playablead.trace.TraceReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import stubserver.StubAdServer;

/**
 * An app that shows one playable ad from the stub ad server. Robolectric plays Android's part:
 * the battery broadcast, the audio decoder, starting the activity the SDK asks for, time passing
 * and the user's back key. Run it with
 * mvn -q test -Dtest=PlayableAdExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PlayableAdExample {
    /**
     * Key under which the listener and reporter are registered, and the placement id the reporter
     * carries.
     */
    private static final String PLACEMENT = "example-placement";

    @Test
    public void showOneAd() throws Exception {
        // The server serves config and resources from files under stubs/stubserver, and is set as
        // proxy before the manager makes any request.
        StubAdServer server = StubAdServer.start(new File("stubs/stubserver"));
        server.useAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        // Battery reads as 80 out of 100; a sticky broadcast is still delivered to receivers
        // registered after it was sent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Every media source reports a 600000 ms duration with no preparation delay, so players
        // can prepare without real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));

        ContextCache contextCache = new ContextCache();
        contextCache.setContext(app);
        TraceReporter reporter = new TraceReporter("example-app-key", PLACEMENT);
        PlayableAdManager manager = new PlayableAdManager(contextCache, reporter);
        PlayableAdManager2.getInstance().registerListener(PLACEMENT, new PrintingListener());
        PlayableAdManager2.getInstance().registerTraceReporter(PLACEMENT, reporter);

        // The loop idles the main looper so anything posted to it runs, and sleeps so the request
        // threads can progress. After 15 seconds it stops waiting and prints whatever state was
        // reached.
        manager.load();
        long end = System.currentTimeMillis() + 15000;
        while (!manager.isReady() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("ready: " + manager.isReady() + ", extras: " + manager.getExtras());
        // Under Robolectric the activity start is only recorded, so the next statement builds the
        // screen from the recorded intent and runs it up to resumed.
        manager.show();

        ActivityController<BeldedorPlayableActivity> screen =
                Robolectric.buildActivity(BeldedorPlayableActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Moves the main looper's clock forward 31 seconds so delayed work the screen posted gets
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Activity activity = screen.get();
        // A back press is sent as a down and an up event, as a real key produces.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        System.out.println("finishing: " + activity.isFinishing());
        // Drives the screen the rest of its lifecycle before the manager is stopped and the
        // placement unregistered.
        screen.pause().stop().destroy();

        manager.stop();
        PlayableAdManager2.getInstance().unregister(PLACEMENT);
        server.stop();
    }

    /**
     * Prints each callback's name, plus the reason when no reward is given.
     */
    private static final class PrintingListener implements BeldedorPlayableRewardAdListener {
        @Override
        public void onAdLoaded() {
            System.out.println("onAdLoaded");
        }

        @Override
        public void onAdLoadFailed() {
            System.out.println("onAdLoadFailed");
        }

        @Override
        public void onAdDisplayed() {
            System.out.println("onAdDisplayed");
        }

        @Override
        public void onAdClicked() {
            System.out.println("onAdClicked");
        }

        @Override
        public void onAdClosed() {
            System.out.println("onAdClosed");
        }

        @Override
        public void onAdReward() {
            System.out.println("onAdReward");
        }

        @Override
        public void onAdDontReward(String reason) {
            System.out.println("onAdDontReward: " + reason);
        }
    }
}
