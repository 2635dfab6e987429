/*
 * Turns an ad-list JSON string into the model tree used for playback: one MetaDataModel with
 * top-level settings and a list of PlayableAdModel, each with an optional banner, background audio
 * and scenes. parseMetaData walks the outer object and each ad, and hands the scene, image and
 * touchable-area arrays to the private helpers, which build new lists and pass any JSONException
 * up to its single catch. Every field is read only when its key is present, so absent keys leave
 * the model defaults in place. Several keys map to differently named fields, such as resourceUrl
 * to cacheKey and redirectUrl to landingUrl.
 */
package com.beldedor.playablead.cache;

import com.beldedor.playablead.scene.models.AudioModel;
import com.beldedor.playablead.scene.models.BannerModel;
import com.beldedor.playablead.scene.models.DrawnModel;
import com.beldedor.playablead.scene.models.GestureModel;
import com.beldedor.playablead.scene.models.MetaDataModel;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.scene.models.SceneModel;
import com.beldedor.playablead.scene.models.TouchableAreaModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; every method is static.
 */
class AdJsonParser {
    /**
     * 解析出广告元数据结构
     * */
    public static MetaDataModel parseMetaData(String json) {
        // If the JSON is malformed, null is returned rather than the partly filled MetaDataModel.
        MetaDataModel metaData = null;
        try {
            metaData = new MetaDataModel();

            // 解析最外层字段
            JSONObject jsonObj = new JSONObject(json);
            if (jsonObj.has("log_level")) {
                // getInt also accepts numeric strings and drops any fraction, so both "3" and 3.9
                // give 3; a non-numeric value throws and voids the whole result.
                metaData.logLevel = jsonObj.getInt("log_level");
            }
            if (jsonObj.has("adType")) {
                metaData.adType = jsonObj.getInt("adType");
            }
            // The keys spell ratio as Radio: screenRadioH fills screenHeightRatio and screenRadioW
            // fills screenWidthRatio.
            if (jsonObj.has("screenRadioH")) {
                metaData.screenHeightRatio = jsonObj.getDouble("screenRadioH");
            }
            if (jsonObj.has("screenRadioW")) {
                metaData.screenWidthRatio = jsonObj.getDouble("screenRadioW");
            }
            if (jsonObj.has("videoRadio")) {
                metaData.videoRatio = jsonObj.getDouble("videoRadio");
            }
            if (jsonObj.has("code")) {
                metaData.code = jsonObj.getInt("code");
            }
            if (jsonObj.has("productId")) {
                metaData.productId = jsonObj.getInt("productId");
            }
            if (jsonObj.has("channelId")) {
                metaData.channelId = jsonObj.getInt("channelId");
            }
            if (jsonObj.has("ver")) {
                metaData.version = jsonObj.getInt("ver");
            }
            // Stays null, not empty, when ads is missing or is an empty array, so users of
            // adModels must allow a null list.
            List<PlayableAdModel> listModel = null;
            if (jsonObj.has("ads")) {
                JSONArray jsonAds = jsonObj.getJSONArray("ads");
                if (jsonAds != null && jsonAds.length() > 0) {
                    for (int i = 0; i < jsonAds.length(); i++) {
                        // Each ads entry must be a JSON object; any other element throws.
                        JSONObject jsonAd = jsonAds.getJSONObject(i);

                        PlayableAdModel adModel = new PlayableAdModel();
                        // Any JSONException in one ad abandons the remaining ads and the
                        // metadata as a whole.
                        if (jsonAd.has("orientation")) {
                            // orientation is read as an int; its values are not checked here.
                            adModel.orientation = jsonAd.getInt("orientation");
                        }
                        if (jsonAd.has("storeId")) {
                            // storeId is read as text, so a numeric id like 123 becomes "123".
                            adModel.storeId = jsonAd.getString("storeId");
                        }
                        if (jsonAd.has("adId")) {
                            // adId, by contrast, must be numeric or a numeric string.
                            adModel.adId = jsonAd.getInt("adId");
                        }
                        if (jsonAd.has("adInfo")) {
                            JSONObject adInfo = jsonAd.getJSONObject("adInfo");
                            // Kept as JSON text; PlayableAdManager.handleLoaded parses it back
                            // into its extras map.
                            adModel.adInfo = adInfo.toString();

                        }
                        if (jsonAd.has("name")) {
                            adModel.name = jsonAd.getString("name");
                        }
                        if (jsonAd.has("resourceUrl")) {
                            adModel.cacheKey = jsonAd.getString("resourceUrl");
                        }
                        if (jsonAd.has("resourceSize")) {
                            // On Android, getString turns a number into text, so a resourceSize of
                            // 2048 is stored as "2048".
                            adModel.resourceSize = jsonAd.getString("resourceSize");
                        }
                        if (jsonAd.has("packageName")) {
                            adModel.packageName = jsonAd.getString("packageName");
                        }
                        if (jsonAd.has("platform")) {
                            adModel.platform = jsonAd.getString("platform");
                        }
                        if (jsonAd.has("redirectUrl")) {
                            adModel.landingUrl = jsonAd.getString("redirectUrl");
                        }
                        // The instanceof check skips a value that is not an array, such as a
                        // single string, instead of throwing as getJSONArray would.
                        if (jsonAd.has("impressionLogUrl") && jsonAd.get("impressionLogUrl") instanceof JSONArray) {
                            JSONArray urls = jsonAd.getJSONArray("impressionLogUrl");
                            // An empty array leaves trackingUrls at its default rather than
                            // setting an empty list.
                            if (urls != null && urls.length() > 0) {
                                List<String> logUrls = new ArrayList<String>();
                                for (int index = 0; index < urls.length(); index++) {
                                    // Non-string elements are stored as their text form.
                                    logUrls.add(urls.getString(index));
                                }
                                adModel.trackingUrls = logUrls;
                            }
                        }
                        // Same rules as impressionLogUrl: non-array values are skipped and an
                        // empty array sets nothing.
                        if (jsonAd.has("clickLogUrl") && jsonAd.get("clickLogUrl") instanceof JSONArray) {
                            JSONArray urls = jsonAd.getJSONArray("clickLogUrl");
                            if (urls != null && urls.length() > 0) {
                                List<String> logUrls = new ArrayList<String>();
                                for (int index = 0; index < urls.length(); index++) {
                                    logUrls.add(urls.getString(index));
                                }
                                adModel.clickUrls = logUrls;
                            }
                        }
                        if (jsonAd.has("minTimes")) {
                            // minTimes fills delay and maxTimes fills duration; the values are
                            // stored as given, with no unit conversion.
                            adModel.delay = jsonAd.getInt("minTimes");
                        }
                        if (jsonAd.has("maxTimes")) {
                            adModel.duration = jsonAd.getInt("maxTimes");
                        }
                        if (jsonAd.has("rewardTimes")) {
                            // rewardTimes fills reward and ttl fills ttl, both through getInt with
                            // its truncation.
                            adModel.reward = jsonAd.getInt("rewardTimes");
                        }
                        if (jsonAd.has("ttl")) {
                            adModel.ttl = jsonAd.getInt("ttl");
                        }
                        if (jsonAd.has("banner")) {
                            // A banner key always yields a BannerModel, empty if it has neither
                            // images nor touchableArea.
                            BannerModel bannerModel = new BannerModel();
                            // Unlike the log URL keys, banner, backgroundMusic and scenes are not
                            // type-checked, so a wrong type here throws.
                            JSONObject bannerJson = jsonAd.getJSONObject("banner");

                            if (bannerJson.has("images")) {
                                bannerModel.drawnItems = parseDrawns(bannerJson.getJSONArray("images"));
                            }
                            if (bannerJson.has("touchableArea")) {
                                bannerModel.touchableAreas = parseTouchableAreas(bannerJson.getJSONArray("touchableArea"));
                            }
                            adModel.banner = bannerModel;
                        }


                        if (jsonAd.has("backgroundMusic")) {
                            JSONObject jsonMusic = jsonAd.getJSONObject("backgroundMusic");
                            if (jsonMusic != null) {
                                AudioModel musicModel = new AudioModel();
                                if (jsonMusic.has("loop")) {
                                    // Music loop is read as an int, while a scene's loop is read
                                    // as a boolean.
                                    musicModel.loop = jsonMusic.getInt("loop");
                                }
                                if (jsonMusic.has("source")) {
                                    musicModel.path = jsonMusic.getString("source");
                                }
                                if (jsonMusic.has("sourceId")) {
                                    musicModel.sourceId = jsonMusic.getInt("sourceId");
                                }
                                adModel.audio = musicModel;
                            }
                        }
                        if (jsonAd.has("scenes")) {
                            // A scenes key always yields a list, empty when the array is empty.
                            adModel.scenes = parseScenes(jsonAd.getJSONArray("scenes"));
                        }
                        if (listModel == null) {
                            listModel = new ArrayList<PlayableAdModel>();
                        }
                        listModel.add(adModel);
                    }
                }
            }
            metaData.adModels = listModel;
        } catch (JSONException e) {
            e.printStackTrace();
            metaData = null;
        }
        return metaData;
    }

    /**
     * 解析出场景
     * */
    private static List<SceneModel> parseScenes(JSONArray jsonScenes) throws JSONException {
        List<SceneModel> scenes = new ArrayList<SceneModel>();
        if (jsonScenes != null && jsonScenes.length() > 0) {
            for (int i = 0; i < jsonScenes.length(); i++) {
                JSONObject jsonScene = jsonScenes.getJSONObject(i);
                SceneModel scene = new SceneModel();
                if (jsonScene.has("identity")) {
                    scene.id = jsonScene.getInt("identity");
                }
                if (jsonScene.has("nextScene")) {
                    scene.next = jsonScene.getInt("nextScene");
                }
                if (jsonScene.has("loop")) {
                    // getBoolean takes true, false or the strings "true" and "false" in any case;
                    // a 0 or 1 throws and voids the whole parse.
                    scene.loop = jsonScene.getBoolean("loop");
                }
                if (jsonScene.has("video")) {
                    scene.video = jsonScene.getString("video");
                }
                if (jsonScene.has("audio")) {
                    scene.audio = jsonScene.getString("audio");
                }
                if (jsonScene.has("isBgmPlaying")) {
                    scene.backgroundAudioOn = jsonScene.getBoolean("isBgmPlaying");
                }
                if (jsonScene.has("isBannerShowing")) {
                    scene.showBanner = jsonScene.getBoolean("isBannerShowing");
                }
                if (jsonScene.has("touchableArea")) {
                    // Touchable areas and images use the same helpers as the banner, so both
                    // shapes must match.
                    scene.touchableAreas = parseTouchableAreas(jsonScene.getJSONArray("touchableArea"));
                }
                if (jsonScene.has("images")) {
                    scene.drawnItems = parseDrawns(jsonScene.getJSONArray("images"));
                }
                // Every entry is kept, even one with none of the known keys, giving a SceneModel
                // at its defaults.
                scenes.add(scene);
            }
        }
        return scenes;
    }

    /**
     * 解析出场景中要绘制的内容集合
     * */
    private static List<DrawnModel> parseDrawns(JSONArray jsonDrawns) throws JSONException {
        List<DrawnModel> models = new ArrayList<DrawnModel>();
        if (jsonDrawns != null && jsonDrawns.length() > 0) {
            for (int index = 0; index < jsonDrawns.length(); index++) {
                DrawnModel drawn = new DrawnModel();
                JSONObject drawnObj = jsonDrawns.getJSONObject(index);

                if (drawnObj.has("identity")) {
                    // The identity key fills layer here, whereas scenes use it as id and touchable
                    // areas as index.
                    drawn.layer = drawnObj.getInt("identity");
                }
                // w fills w while h fills height; all four geometry keys are read as doubles, so
                // an integer 100 becomes 100.0.
                if (drawnObj.has("w")) {
                    drawn.w = drawnObj.getDouble("w");
                }
                if (drawnObj.has("h")) {
                    drawn.height = drawnObj.getDouble("h");
                }
                if (drawnObj.has("y")) {
                    drawn.y = drawnObj.getDouble("y");
                }
                if (drawnObj.has("x")) {
                    drawn.x = drawnObj.getDouble("x");
                }
                if (drawnObj.has("name")) {
                    drawn.name = drawnObj.getString("name");
                }
                // Read after name, so when both keys exist image wins: {name: a, image: b} leaves
                // name as b.
                if (drawnObj.has("image")) {
                    drawn.name = drawnObj.getString("image");
                }
                if (drawnObj.has("scaleType")) {
                    drawn.scaleType = drawnObj.getInt("scaleType");
                }
                if (drawnObj.has("type")) {
                    // type is a string here but an int for gestures.
                    drawn.type = drawnObj.getString("type");
                }
                models.add(drawn);
            }
        }
        return models;
    }

    /**
     * 解析出场景中可以点击的区域集合
     * */
    private static List<TouchableAreaModel> parseTouchableAreas(JSONArray jsonAreas) throws JSONException {
        List<TouchableAreaModel> models = new ArrayList<TouchableAreaModel>();
        if (jsonAreas != null && jsonAreas.length() > 0) {
            for (int index = 0; index < jsonAreas.length(); index++) {
                TouchableAreaModel touchable = new TouchableAreaModel();
                JSONObject touchableObj = jsonAreas.getJSONObject(index);

                if (touchableObj.has("identity")) {
                    touchable.index = touchableObj.getInt("identity");
                }
                if (touchableObj.has("w")) {
                    touchable.w = touchableObj.getDouble("w");
                }
                if (touchableObj.has("h")) {
                    touchable.height = touchableObj.getDouble("h");
                }
                if (touchableObj.has("y")) {
                    touchable.y = touchableObj.getDouble("y");
                }
                if (touchableObj.has("x")) {
                    touchable.x = touchableObj.getDouble("x");
                }

                // A gestures key always gives a list, so an empty array yields an empty list,
                // while a missing key leaves gestures at its default.
                if (touchableObj.has("gestures")) {
                    List<GestureModel> gestures = new ArrayList<GestureModel>();
                    JSONArray gestureArray = touchableObj.getJSONArray("gestures");
                    if (gestureArray != null && gestureArray.length() > 0) {
                        for (int gestureIndex = 0; gestureIndex < gestureArray.length(); gestureIndex++) {
                            JSONObject gestureObj = gestureArray.getJSONObject(gestureIndex);
                            GestureModel gesture = new GestureModel();

                            if (gestureObj.has("nextScene")) {
                                // Each gesture names the scene it leads to through nextScene, the
                                // same key scenes use for next.
                                gesture.next = gestureObj.getInt("nextScene");
                            }
                            if (gestureObj.has("type")) {
                                gesture.type = gestureObj.getInt("type");
                            }
                            gestures.add(gesture);
                        }
                    }
                    // Gestures are kept in JSON order; each one reads only nextScene and type.
                    touchable.gestures = gestures;
                }
                models.add(touchable);
            }
        }
        return models;
    }

}
