/*
 * Runs BeldedorPlayableActivity under Robolectric against a stub ad server and checks its views,
 * listener events and tracking hits. Each test first calls open, which copies the stub resources
 * into the ad's cache directory, registers a recording listener and trace reporter, launches
 * through DefaultPlayableLauncher, builds the activity from the intent that launch recorded, and
 * finds the scene layer. Time moves only when a test idles the main looper, so countdowns and
 * videos advance by the seconds given. Helpers find views by class and drawable resource and send
 * down-up touch pairs to the scene's touch area.
 */
package com.beldedor.playablead.scene.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldedor.playablead.app.RecordingListener;
import com.beldedor.playablead.cache.ContextCache;
import com.beldedor.playablead.cache.DemoAd;
import com.beldedor.playablead.cache.PlayableAdManager2;
import com.beldedor.playablead.cache.StoragePaths;
import com.beldedor.playablead.scene.launch.DefaultPlayableLauncher;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.trace.TraceReporter;
import com.beldedor.playablead.util.HashUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class BeldedorPlayableActivityTest {
    /**
     * The URI the landing gesture is expected to open; a browser is registered for a view intent
     * of it, and started activities are compared with it.
     */
    private static final String STORE = "http://store.playable.example/app/com.example.tower";
    private StubAdServer server;
    private Application app;
    /**
     * Filled in call order by both the recording listener and the reporter's onClick, so each
     * expected list is the order of callbacks.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by open and used to drive the activity's lifecycle and read its started intents.
     */
    private ActivityController<BeldedorPlayableActivity> controller;
    /**
     * Set by open from the playable_scene_layer id; most view lookups start here.
     */
    private PlayableSceneLayer layer;

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown, so the hit counts that waitForHits reads
        // start at zero.
        server = StubAdServer.start(new File("stubs/stubserver"));
        server.useAsProxy();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensOnTheFirstSceneAndReportsDisplayAndStart() throws Exception {
        // In mode 1 the scene container holds two children, an image with a drawable and the touch
        // area, while the banner stays hidden and only displayed has fired.
        open(1);

        ViewGroup scene = sceneContainer();
        assertEquals(2, scene.getChildCount());
        assertNotNull(((ImageView) scene.getChildAt(0)).getDrawable());
        assertEquals(View.GONE, bannerImage().getVisibility());
        assertEquals(List.of("displayed"), events);
        // The hit reaches the server off the main thread, so it is polled for.
        waitForHits("/track/start", 1);
    }

    @Test
    public void lastSceneWithoutImagesStillOpens() throws Exception {
        PlayableAdModel model = DemoAd.model("activity-1", 1);
        // The third scene loses its image list entirely; the activity must still open and show the
        // first scene's two children.
        model.scenes.get(2).drawnItems = null;
        open(model);

        assertEquals(2, sceneContainer().getChildCount());
        assertEquals(List.of("displayed"), events);
    }

    @Test
    public void countdownGivesWayToTheCloseButton() throws Exception {
        open(1);
        TextView label = find(TextView.class, null);
        // The countdown starts at 4 and hides the close button until it runs out after four
        // simulated seconds.
        assertEquals("4", label.getText().toString());
        assertEquals(View.GONE, find(ImageView.class, "playable_ad_close").getVisibility());

        idle(4);
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(View.VISIBLE, find(ImageView.class, "playable_ad_close").getVisibility());
    }

    @Test
    public void videoEndAndTouchAreaMoveThroughTheScenesToTheLast() throws Exception {
        open(1);
        // After three seconds the banner is shown but the layer is not yet on the last scene; the
        // tap then moves it there.
        idle(3);
        assertEquals(View.VISIBLE, bannerImage().getVisibility());
        assertFalse(layer.isLastScene());

        tap(touchArea());
        assertTrue(layer.isLastScene());
        assertEquals(View.GONE, find(TextView.class, null).getVisibility());
        // On the last scene the countdown and the close button stay hidden even 40 seconds later,
        // and no new event fires.
        idle(40);
        assertEquals(View.GONE, find(ImageView.class, "playable_ad_close").getVisibility());
        assertEquals(List.of("displayed"), events);

        // The last scene loads an end page in a WebView; handing the click link to its client
        // stands in for a tap on the page and yields interstitial then clicked.
        WebView page = find(WebView.class, null);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/end.html"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "beldedor://playablead/click");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("displayed", "interstitial", "clicked"), events);
    }

    @Test
    public void landingGestureOpensTheStoreAndTracksTheClickOnce() throws Exception {
        open(1);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering a browser for the store URI gives the view intent an activity to resolve to,
        // so both starts are recorded.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        idle(3);

        // Two downward swipes each start the store, yet the listener reports clicked once and the
        // server counts one click hit.
        swipe(touchArea(), 0, 100);
        swipe(touchArea(), 0, 100);

        assertEquals(Uri.parse(STORE), shadowOf(controller.get()).getNextStartedActivity().getData());
        assertEquals(Uri.parse(STORE), shadowOf(controller.get()).getNextStartedActivity().getData());
        assertEquals(List.of("displayed", "playing", "clicked"), events);
        waitForHits("/track/click", 1);
        // The extra wait gives a late second hit time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(1, server.hits("/track/click"));
    }

    @Test
    public void privacyGestureShowsThePanelThatConfirmHides() throws Exception {
        open(1);
        // A rightward swipe on the first scene's area opens the privacy panel.
        swipe(touchArea(), 100, 0);

        // The panel has no lookup of its own, so it is reached as the parent of its content text.
        TextView content = layer.findViewById(res("id", "content"));
        assertTrue(content.getText().toString().contains("Privacy Policy"));
        View panel = (View) content.getParent();
        assertEquals(View.VISIBLE, panel.getVisibility());
        layer.findViewById(res("id", "confirm")).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void earlyCloseAsksFirstAndThenEndsWithoutReward() throws Exception {
        // At five seconds the close button is visible but the reward time is not reached, so a
        // click opens a confirm prompt instead of closing.
        open(1);
        idle(5);
        find(ImageView.class, "playable_ad_close").performClick();
        View cancel = layer.findViewById(res("id", "cancel"));
        View panel = (View) cancel.getParent();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Cancel hides the prompt and keeps the activity running.
        cancel.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(controller.get().isFinishing());

        find(ImageView.class, "playable_ad_close").performClick();
        layer.findViewById(res("id", "close")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming finishes the activity; it is then taken through destroy before the events are
        // checked for noReward followed by closed.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of("displayed", "noReward", "closed"), events);
    }

    @Test
    public void closeAfterTheRewardTimeEndsWithReward() throws Exception {
        open(1);
        // Sixteen seconds passes the reward time, so a close click finishes at once and reports
        // reward with no prompt.
        idle(16);
        find(ImageView.class, "playable_ad_close").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.get().isFinishing());
        assertEquals(List.of("displayed", "reward"), events);
    }

    @Test
    public void closeGestureOnTheLastSceneEndsWithRewardAndBackWaitsForIt() throws Exception {
        open(1);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // On the first scene onKeyUp returns true for back, so back is held; once the tap reaches
        // the last scene it returns false, and a second tap there closes with reward.
        assertTrue(controller.get().onKeyUp(KeyEvent.KEYCODE_BACK, back));
        idle(3);
        tap(touchArea());
        assertFalse(controller.get().onKeyUp(KeyEvent.KEYCODE_BACK, back));

        tap(touchArea());
        assertTrue(controller.get().isFinishing());
        assertEquals(List.of("displayed", "reward"), events);
    }

    @Test
    public void closeInModeTwoFinishesWithoutRewardEvents() throws Exception {
        // In mode 2 a close click at five seconds finishes at once and reports neither reward nor
        // noReward.
        open(2);
        idle(5);
        find(ImageView.class, "playable_ad_close").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of("displayed", "closed"), events);
    }

    @Test
    public void muteButtonTogglesTheMusicStreamAndItsIcon() throws Exception {
        open(1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // After opening the music stream reads 0; the mute icon's click raises it to 5 and swaps
        // in the soundon icon, whose click brings both back.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        find(ImageView.class, "playable_ad_mute").performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        find(ImageView.class, "playable_ad_soundon").performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // find throws when no view matches, so this line asserts that the mute icon is back.
        find(ImageView.class, "playable_ad_mute");
    }

    @Test
    public void musicThatFailsToPrepareIsDroppedAndPauseAndResumeGoOn() throws Exception {
        PlayableAdModel model = DemoAd.model("activity-1", 1);
        // The same directory open copies into: the resource path for the md5 of cacheKey followed
        // by name.
        String dir = StoragePaths.getResourcePath(app, HashUtil.md5(model.cacheKey + model.name));
        // Making bgm.wav fail to prepare drives the path where background music is dropped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(dir + File.separator + "bgm.wav"), new IOException("corrupt"));
        open(model);
        TextView label = find(TextView.class, null);

        controller.pause();
        controller.resume();
        idle(1);
        // After pause, resume and one simulated second the countdown reads 2, so it kept running
        // without the music.
        assertEquals("2", label.getText().toString());
    }

    @Test
    public void pauseStopsVideoAndCountdownUntilResume() throws Exception {
        open(1);
        TextView label = find(TextView.class, null);
        controller.pause();
        // While paused, ten simulated seconds change neither the countdown nor the banner; after
        // resume, three seconds bring the label from 4 to 1 and show the banner.
        idle(10);
        assertEquals("4", label.getText().toString());
        assertEquals(View.GONE, bannerImage().getVisibility());

        controller.resume();
        idle(3);
        assertEquals(View.VISIBLE, bannerImage().getVisibility());
        assertEquals("1", label.getText().toString());
    }

    private void open(int displayMode) throws Exception {
        // The placement id is activity- followed by the mode, and the demo ad gets that mode.
        open(DemoAd.model("activity-" + displayMode, displayMode));
    }

    private void open(PlayableAdModel model) throws Exception {
        String placementId = model.placementId;
        // Files go where the activity looks for this ad's resources: the resource path for the md5
        // of cacheKey followed by name.
        File dir = new File(StoragePaths.getResourcePath(app, HashUtil.md5(model.cacheKey + model.name)));
        dir.mkdirs();
        // Every file of the stub resource folder is copied flat into that directory.
        for (File file : new File("stubs/stubserver/resource").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        // The device's decoder; clips long enough that none loops within a test.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Listener and reporter are registered under the model's placement before launch, so the
        // displayed event is already recorded.
        PlayableAdManager2.getInstance().registerListener(placementId, new RecordingListener(events));
        PlayableAdManager2.getInstance().registerTraceReporter(placementId, new TraceReporter("app-key", placementId) {
            @Override
            public void onClick(String status) {
                // Click statuses from the reporter go into the same list as listener events,
                // interleaved in call order.
                events.add(status);
            }
        });
        ContextCache cache = new ContextCache();
        cache.setContext(app);
        DefaultPlayableLauncher launcher = new DefaultPlayableLauncher(cache);
        launcher.setModel(model);
        launcher.launch();
        // Robolectric records started activities rather than running them, so the recorded intent
        // is taken back and used to build the activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup runs create, start, post-create, resume and visible; the idle then runs work those
        // steps posted.
        controller = Robolectric.buildActivity(BeldedorPlayableActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        layer = controller.get().findViewById(app.getResources().getIdentifier("playable_scene_layer", "id", app.getPackageName()));
    }

    private ViewGroup sceneContainer() {
        for (int i = 0; i < layer.getChildCount(); i++) {
            View child = layer.getChildAt(i);
            // An exact class match, not instanceof, so only a plain RelativeLayout counts as the
            // scene container.
            if (child.getClass() == android.widget.RelativeLayout.class) {
                return (ViewGroup) child;
            }
        }
        throw new AssertionError("no scene container");
    }

    private void idle(int seconds) {
        // Advances the main looper's clock by whole seconds, running every timed callback due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private View touchArea() {
        ViewGroup scene = sceneContainer();
        // The touch area is taken as the scene container's last child.
        return scene.getChildAt(scene.getChildCount() - 1);
    }

    private void tap(View view) {
        swipe(view, 0, 0);
    }

    private void swipe(View view, float dx, float dy) {
        // Down at (10,10) and up at the offset point; dx and dy of 0 make a tap. The looper then
        // runs whatever the gesture posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int res(String type, String name) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** The layer's, or else its parent's, first view of the type whose image is that drawable. */
    private <T extends View> T find(Class<T> type, String drawable) {
        // Views missing from the layer are looked for one level up, among the layer's siblings.
        T view = find(layer, type, drawable);
        if (view == null) {
            view = find((ViewGroup) layer.getParent(), type, drawable);
        }
        if (view == null) {
            throw new AssertionError("no " + type.getSimpleName() + " " + drawable);
        }
        return view;
    }

    private <T extends View> T find(ViewGroup parent, Class<T> type, String drawable) {
        // Searches direct children only, never nested groups.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // With a drawable name the child is cast to ImageView, so that form suits only image
            // types, and it matches only when the drawable came from that resource.
            if (type.isInstance(child) && (drawable == null || ((ImageView) child).getDrawable() != null
                    && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == res("drawable", drawable))) {
                return type.cast(child);
            }
        }
        return null;
    }

    /** The banner's image: the layer's own image that no resource made. */
    private ImageView bannerImage() {
        for (int i = 0; i < layer.getChildCount(); i++) {
            View child = layer.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() != null
                    && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() <= 0) {
                return (ImageView) child;
            }
        }
        throw new AssertionError("no banner image");
    }

    private void waitForHits(String path, int count) throws InterruptedException {
        // Polls every 20 ms for up to ten seconds, then asserts the exact count, so too many hits
        // fail as well as too few.
        long end = System.currentTimeMillis() + 10000;
        while (server.hits(path) < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(count, server.hits(path));
    }
}
