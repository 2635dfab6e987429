/*
 * Drives PlayableAdManager against the stub ad server under Robolectric. Each test loads through a
 * fresh manager, then waits on events a RecordingListener collects or on the server's config hit
 * count. It checks the ready state, the files on disk and the started screen. serve rewrites the
 * served ad per test, and bucket recomputes the directory a resource unpacks into.
 */
package com.beldedor.playablead.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.beldedor.playablead.app.RecordingListener;
import com.beldedor.playablead.network.AdResource;
import com.beldedor.playablead.scene.launch.DefaultPlayableLauncher;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.scene.view.BeldedorPlayableActivity;
import com.beldedor.playablead.trace.TraceReporter;
import com.beldedor.playablead.util.HashUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class PlayableAdManagerTest {
    private static final String PLACEMENT = "placement";
    private static final String PLAIN_URL = "http://cdn.playable.example/ads/tower.zip";
    /**
     * One context cache shared by every manager and launcher a test creates.
     */
    private final ContextCache cache = new ContextCache();
    /**
     * Every manager made through newManager is kept here so tearDown stops each one.
     */
    private final List<PlayableAdManager> managers = new ArrayList<>();
    private StubAdServer server;
    private Application app;
    /**
     * Synchronized because the test thread reads the list while listener callbacks append to it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start(new File("stubs/stubserver"));
        server.useAsProxy();
        app = RuntimeEnvironment.getApplication();
        cache.setContext(app);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() {
        for (PlayableAdManager manager : managers) {
            manager.stop();
        }
        // The singleton is released and the placement unregistered so no listener or reporter
        // carries over into the next test.
        PlayableAdManager2.getInstance().release();
        PlayableAdManager2.getInstance().unregister(PLACEMENT);
        server.stop();
    }

    @Test
    public void loadEndsInLoadedWithTheAdsExtrasAndUnpackedResource() throws Exception {
        // A bucket directory made before the load; the last assertion expects the load to have
        // removed it.
        File stray = new File(StoragePaths.getResourcePath(app, "stray-bucket"));
        stray.mkdirs();
        // A launcher given the same model reports not downloaded before the load and downloaded
        // after it, though nothing is done to it in between.
        DefaultPlayableLauncher launcher = new DefaultPlayableLauncher(cache);
        launcher.setModel(DemoAd.model(PLACEMENT, 1));
        assertFalse(launcher.isDownloaded());

        PlayableAdManager manager = newManager();
        manager.load();
        waitFor("loaded");

        assertTrue(manager.isReady());
        assertEquals("Tower Builder", manager.getExtras().get("title"));
        assertEquals("puzzle", manager.getExtras().get("category"));
        // The bucket's files are present and the temporary download under temp is gone once the
        // resource is unpacked.
        File bucket = bucket(PLAIN_URL);
        assertTrue(new File(bucket, "title.png").isFile());
        assertTrue(new File(bucket, "end.html").isFile());
        assertFalse(new File(bucket, "temp/tower.zip").exists());
        assertTrue(launcher.isDownloaded());
        assertFalse(stray.exists());
    }

    @Test
    public void encryptedResourceLoadsTheSameWay() throws Exception {
        String url = "http://cdn.playable.example/ads/encrypted/tower.zip";
        // The resource at this URL is served in the encrypted form, yet loads to the same files,
        // and no decrypt directory is left in its bucket.
        serve(ad -> ad.put("resourceUrl", url));
        PlayableAdManager manager = newManager();
        manager.load();
        waitFor("loaded");

        assertTrue(manager.isReady());
        assertTrue(new File(bucket(url), "title.png").isFile());
        assertFalse(new File(bucket(url), "decrypt").exists());
    }

    @Test
    public void unreachableServerOrMissingResourceFailsTheLoad() throws Exception {
        // A resource URL the server does not serve makes the first load fail. Stopping the server
        // makes the second load fail at the config request itself.
        serve(ad -> ad.put("resourceUrl", "http://cdn.playable.example/gone/tower.zip"));
        PlayableAdManager manager = newManager();
        manager.load();
        waitFor("loadFailed");
        assertFalse(manager.isReady());

        server.stop();
        // Cleared so waitFor cannot match the first load's loadFailed.
        events.clear();
        manager.load();
        waitFor("loadFailed");
        assertFalse(manager.isReady());
    }

    @Test
    public void noAdOrAnInstalledAppLoadsNothingAndTellsNothing() throws Exception {
        // An empty ad name; settle(1) waits for the single config request, then the test expects
        // no event and no bucket.
        serve(ad -> ad.put("name", ""));
        PlayableAdManager manager = newManager();
        manager.load();
        settle(1);

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.tower";
        // With this package installed and the name restored, the second load also ends with
        // nothing ready, no event and no bucket.
        shadowOf(app.getPackageManager()).installPackage(installed);
        serve(ad -> ad.put("name", "tower.zip"));
        manager.load();
        settle(2);

        assertFalse(manager.isReady());
        assertEquals(List.of(), events);
        assertFalse(bucket(PLAIN_URL).exists());
    }

    @Test
    public void showOpensTheScreenOnTheModelAndPreloadsTheNextAd() throws Exception {
        PlayableAdManager manager = newManager();
        manager.load();
        waitFor("loaded");
        // The served config changes before show, so the next ad that show loads has no adInfo,
        // which is why getExtras is null afterwards.
        serve(ad -> ad.remove("adInfo"));

        manager.show();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The shown model travels in the intent as the parcelable "playableModel" inside the
        // bundle extra "playableModelBundle".
        PlayableAdModel shown = intent.getBundleExtra("playableModelBundle").getParcelable("playableModel");
        assertEquals(PLACEMENT, shown.placementId);
        assertEquals("tower.zip", shown.name);
        // Showing uses up the ready ad; the loop below waits up to 10 seconds for the next one.
        assertFalse(manager.isReady());
        long end = System.currentTimeMillis() + 10000;
        while (!manager.isReady() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(manager.isReady());
        assertNull(manager.getExtras());
        // Two config requests: the first load and the one that followed show.
        assertEquals(2, server.hits("/video_ads"));

        Robolectric.buildActivity(BeldedorPlayableActivity.class, intent).setup().pause().stop().destroy();
        // Only the first load reports loaded; the second ready ad adds no event. The screen's
        // lifecycle adds displayed and closed.
        assertEquals(List.of("loaded", "displayed", "closed"), events);
    }

    @Test
    public void readyResourcePastItsTtlIsReloaded() throws Exception {
        // The ad's ttl is 30.
        serve(ad -> ad.put("ttl", 30));
        PlayableAdManager manager = newManager();
        manager.load();
        waitFor("loaded");
        assertEquals(1, server.hits("/video_ads"));

        // After 25 seconds no second config request has been made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        settle(1);
        assertEquals(1, server.hits("/video_ads"));
        // The loader checks every 10 seconds: one check falls past the ttl within these 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        settle(2);
        // The reload made after the ttl passed adds no second loaded event.
        assertEquals(List.of("loaded"), events);
    }

    @Test
    public void downloadOfTheWrongSizeOrNotAZipIsDeletedAndFails() throws Exception {
        final List<String> results = new ArrayList<>();
        ResourceLoadListener listener = new ResourceLoadListener() {
            public void onSuccess(String bucket) { results.add("success"); }
            public void onFailure() { results.add("failure"); }
        };
        File download = new File(app.getCacheDir(), "tower.zip");
        // The download is always 3 bytes. Size "4" fails on length; size "3" matches but the bytes
        // are not a zip. Both must end in failure with the file deleted.
        for (String size : new String[] {"4", "3"}) {
            Files.write(download.toPath(), new byte[] {'a', 'b', 'c'});
            AdResource resource = new AdResource();
            resource.name = "tower.zip";
            resource.filePath = download.getPath();
            resource.fileSize = size;
            resource.hashName = "bucket";
            // Called directly, without a manager; the download is already gone when the call
            // returns.
            PlayableAdManager2.getInstance().prepareAdResource(app, PLACEMENT, resource, listener);
            assertFalse(download.exists());
        }

        assertEquals(List.of("failure", "failure"), results);
        // Neither attempt leaves the target bucket behind.
        assertFalse(new File(StoragePaths.getResourcePath(app, "bucket")).exists());
    }

    @Test
    public void stopReleasesTheLoader() throws Exception {
        PlayableAdManager manager = newManager();
        // stop comes before load, so after a 500 ms grace the server has seen no config request
        // and no event arrived.
        manager.stop();
        manager.load();
        Thread.sleep(500);

        assertEquals(0, server.hits("/video_ads"));
        assertEquals(List.of(), events);
    }

    private PlayableAdManager newManager() {
        TraceReporter reporter = new TraceReporter("app-key", PLACEMENT);
        PlayableAdManager manager = new PlayableAdManager(cache, reporter);
        PlayableAdManager2.getInstance().registerListener(PLACEMENT, new RecordingListener(events));
        PlayableAdManager2.getInstance().registerTraceReporter(PLACEMENT, reporter);
        managers.add(manager);
        return manager;
    }

    /** Serves the stub config with its ad changed. */
    private void serve(AdChange change) throws Exception {
        // Only the first ad of the served config is changed, then the whole config is written back
        // to the server.
        JSONObject config = new JSONObject(server.getConfig());
        change.apply(config.getJSONArray("ads").getJSONObject(0));
        server.setConfig(config.toString());
    }

    private interface AdChange {
        void apply(JSONObject ad) throws Exception;
    }

    private File bucket(String resourceUrl) {
        // The bucket is named by the MD5 of the resource URL followed by "tower.zip", for example
        // PLAIN_URL + "tower.zip" for the plain ad.
        return new File(StoragePaths.getResourcePath(app, HashUtil.md5(resourceUrl + "tower.zip")));
    }

    /** Waits until the config requests reached the count and the loader has had time to act. */
    private void settle(int configRequests) throws InterruptedException {
        // Waits up to 10 seconds, then asserts the exact count, so an extra request also fails the
        // test.
        long end = System.currentTimeMillis() + 10000;
        while (server.hits("/video_ads") < configRequests && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(configRequests, server.hits("/video_ads"));
        // The sleep lets the request thread finish handling its answer before the main looper is
        // idled to run what it posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper every 20 ms until the event appears, failing after 10 seconds with
        // the events seen so far.
        while (!events.contains(event)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + event + " in " + events);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
