/*
 * Checks how AdJsonParser.parseMetaData maps the ad config JSON onto MetaDataModel,
 * PlayableAdModel and SceneModel fields. It also checks that a value of the wrong type makes the
 * whole parse return null.
 */
package com.beldedor.playablead.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldedor.playablead.scene.models.MetaDataModel;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.scene.models.SceneModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdJsonParserTest {

    @Test
    public void configBecomesTheModelsTheLoaderAndLayerRead() {
        // Config keys differ from model fields: log_level becomes logLevel, ver becomes version,
        // screenRadioH and W become the screen ratios, resourceUrl becomes cacheKey, redirectUrl
        // becomes landingUrl, impressionLogUrl becomes trackingUrls, and minTimes, maxTimes and
        // rewardTimes become delay, duration and reward.
        MetaDataModel meta = AdJsonParser.parseMetaData("{\"log_level\":2,\"adType\":1,\"ver\":2,"
                + "\"screenRadioH\":0.9,\"screenRadioW\":0.8,\"videoRadio\":0.5,\"code\":7,\"productId\":3,"
                + "\"channelId\":4,\"ads\":[{\"adId\":9,\"name\":\"a.zip\",\"resourceUrl\":\"http://r/a.zip\","
                + "\"redirectUrl\":\"http://store\",\"impressionLogUrl\":[\"http://t/s\"],\"clickLogUrl\":\"bad\","
                + "\"minTimes\":5,\"maxTimes\":30,\"rewardTimes\":15,\"ttl\":60,\"adInfo\":{\"k\":1},"
                + "\"backgroundMusic\":{\"source\":\"m.wav\",\"loop\":1,\"sourceId\":2},"
                + "\"banner\":{\"images\":[{\"identity\":1,\"name\":\"n\",\"image\":\"b.png\",\"h\":0.1}]},"
                + "\"scenes\":[{\"identity\":1,\"nextScene\":2,\"video\":\"v1\",\"isBgmPlaying\":true,"
                + "\"touchableArea\":[{\"identity\":3,\"h\":0.2,\"gestures\":[{\"type\":1,\"nextScene\":-4}]}]},"
                + "{\"identity\":2,\"nextScene\":-3,\"loop\":true,\"video\":\"v2\",\"audio\":\"s.wav\","
                + "\"isBannerShowing\":true,\"images\":[]}]}]}");

        assertEquals(2, meta.logLevel);
        assertEquals(2, meta.version);
        assertEquals(0.9, meta.screenHeightRatio, 0);
        assertEquals(0.8, meta.screenWidthRatio, 0);
        assertEquals(0.5, meta.videoRatio, 0);
        assertEquals(7, meta.code);
        PlayableAdModel ad = meta.adModels.get(0);
        assertEquals(9, ad.adId);
        assertEquals("http://r/a.zip", ad.cacheKey);
        assertEquals("http://store", ad.landingUrl);
        assertEquals(List.of("http://t/s"), ad.trackingUrls);
        // clickLogUrl given as a plain string rather than a list comes out null, and the rest of
        // the ad still parses.
        assertNull(ad.clickUrls);
        assertEquals(5, ad.delay);
        assertEquals(30, ad.duration);
        assertEquals(15, ad.reward);
        assertEquals(60, ad.ttl);
        // The adInfo object is kept as its JSON text, not as parsed fields.
        assertEquals("{\"k\":1}", ad.adInfo);
        assertEquals("m.wav", ad.audio.path);
        assertEquals(1, ad.audio.loop);
        assertEquals("b.png", ad.banner.drawnItems.get(0).name);
        assertEquals(0.1, ad.banner.drawnItems.get(0).height, 0);
        // A banner with no touchableArea key leaves touchableAreas null.
        assertNull(ad.banner.touchableAreas);
        SceneModel first = ad.scenes.get(0);
        assertEquals(1, first.id);
        assertEquals(2, first.next);
        assertEquals("v1", first.video);
        assertTrue(first.backgroundAudioOn);
        // isBannerShowing is absent from the first scene, so showBanner defaults to false.
        assertFalse(first.showBanner);
        assertEquals(3, first.touchableAreas.get(0).index);
        assertEquals(0.2, first.touchableAreas.get(0).height, 0);
        // A negative next-scene value in a gesture is kept as given, -4 here.
        assertEquals(-4, first.touchableAreas.get(0).gestures.get(0).next);
        SceneModel second = ad.scenes.get(1);
        assertTrue(second.loop);
        assertEquals("s.wav", second.audio);
        assertTrue(second.showBanner);
        // An empty images array gives an empty list, unlike an absent key, which gives null.
        assertEquals(List.of(), second.drawnItems);
    }

    @Test
    public void malformedValueGivesNoMetaData() {
        // adType holds a string where a number is expected, so parseMetaData returns null instead
        // of a partial model.
        assertNull(AdJsonParser.parseMetaData(
                "{\"log_level\":2,\"adType\":\"wide\",\"ver\":2,\"ads\":[{\"name\":\"a.zip\"}]}"));
    }
}
