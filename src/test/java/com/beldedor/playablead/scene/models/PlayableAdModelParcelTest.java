/*
 * Checks that a playable-ad model survives being written to and read back from an Android Parcel,
 * under Robolectric. The model comes from the demo ad with a few fields given extra values. The
 * checks cover every top-level field, the audio, the banner's first drawn item and gesture, each
 * scene's main fields with its first drawn item and touch area, and two nested gesture values.
 */
package com.beldedor.playablead.scene.models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.beldedor.playablead.cache.DemoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayableAdModelParcelTest {

    @Test
    public void modelWithScenesBannerAndAudioSurvivesAParcel() throws Exception {
        // Giving these fields distinct values means a field that the parcel code dropped, or read
        // in the wrong order, shows up as a mismatch.
        PlayableAdModel sent = DemoAd.model("placement", 1);
        sent.affkey = "app-key";
        sent.adInfo = "{\"title\":\"Tower Builder\"}";
        sent.resourceSize = "6135";
        sent.resourceExt = "zip";
        // A value three levels down, inside the first scene's first area and first gesture, is
        // checked at the end to prove nested lists keep their contents.
        sent.scenes.get(0).touchableAreas.get(0).gestures.get(0).direction = 3;

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(sent, 0);
        // The read must start from the beginning of the written data, so the position is rewound
        // first.
        parcel.setDataPosition(0);
        PlayableAdModel got = parcel.readParcelable(PlayableAdModel.class.getClassLoader());
        parcel.recycle();

        // Putting all fields in one list per side makes a failure print both full lists, so a
        // shifted field is easy to spot.
        assertEquals(Arrays.asList(sent.version, sent.screenHeightRatio, sent.screenWidthRatio, sent.videoRatio, sent.displayMode,
                        sent.packageName, sent.cacheKey, sent.orientation, sent.name, sent.trackingUrls,
                        sent.clickUrls, sent.delay, sent.duration, sent.reward, sent.affkey, sent.landingUrl,
                        sent.adId, sent.adInfo, sent.placementId, sent.storeId, sent.platform,
                        sent.resourceSize, sent.resourceExt, sent.ttl),
                Arrays.asList(got.version, got.screenHeightRatio, got.screenWidthRatio, got.videoRatio, got.displayMode,
                        got.packageName, got.cacheKey, got.orientation, got.name, got.trackingUrls,
                        got.clickUrls, got.delay, got.duration, got.reward, got.affkey, got.landingUrl,
                        got.adId, got.adInfo, got.placementId, got.storeId, got.platform,
                        got.resourceSize, got.resourceExt, got.ttl));
        assertEquals(Arrays.asList(sent.audio.path, sent.audio.loop, sent.audio.sourceId),
                Arrays.asList(got.audio.path, got.audio.loop, got.audio.sourceId));
        assertEquals("banner.png", got.banner.drawnItems.get(0).name);
        assertEquals(0.1, got.banner.drawnItems.get(0).height, 0);
        // The banner's gesture must come back with next still at -1.
        assertEquals(-1, got.banner.touchableAreas.get(0).gestures.get(0).next);
        assertEquals(sent.scenes.size(), got.scenes.size());
        for (int i = 0; i < sent.scenes.size(); i++) {
            SceneModel s = sent.scenes.get(i);
            SceneModel g = got.scenes.get(i);
            // Scenes are compared in order, so a reordered list fails as well as a changed field.
            assertEquals(Arrays.asList(s.id, s.next, s.loop, s.video, s.audio, s.backgroundAudioOn, s.showBanner,
                            s.drawnItems.get(0).name, s.drawnItems.get(0).type, s.drawnItems.get(0).layer,
                            s.touchableAreas.get(0).index, s.touchableAreas.get(0).w),
                    Arrays.asList(g.id, g.next, g.loop, g.video, g.audio, g.backgroundAudioOn, g.showBanner,
                            g.drawnItems.get(0).name, g.drawnItems.get(0).type, g.drawnItems.get(0).layer,
                            g.touchableAreas.get(0).index, g.touchableAreas.get(0).w));
        }
        // The second gesture of the second scene's first area is expected to read back with type 2
        // and next -1.
        GestureModel gesture = got.scenes.get(1).touchableAreas.get(0).gestures.get(1);
        assertEquals(Arrays.asList(2, -1), Arrays.asList(gesture.type, gesture.next));
        assertEquals(3, got.scenes.get(0).touchableAreas.get(0).gestures.get(0).direction);
    }
}
