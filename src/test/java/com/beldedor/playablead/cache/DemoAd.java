/*
 * Builds the model of the stub server's first ad from stubs/stubserver/config.json. It copies the
 * config-level version, screen and video ratios onto the ad, and sets the given display mode and
 * placement id.
 */
package com.beldedor.playablead.cache;

import com.beldedor.playablead.scene.models.MetaDataModel;
import com.beldedor.playablead.scene.models.PlayableAdModel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The stub server's ad as the loader and manager hand it to the launcher.
 */
public final class DemoAd {

    /**
     * The path is relative to the working directory. A config that fails to parse or has no ads
     * makes this throw instead of returning a model.
     */
    public static PlayableAdModel model(String placementId, int displayMode) throws IOException {
        MetaDataModel metaData = AdJsonParser.parseMetaData(new String(
                Files.readAllBytes(Paths.get("stubs/stubserver/config.json")), StandardCharsets.UTF_8));
        PlayableAdModel adModel = metaData.adModels.get(0);
        adModel.version = metaData.version;
        adModel.screenHeightRatio = metaData.screenHeightRatio;
        adModel.screenWidthRatio = metaData.screenWidthRatio;
        adModel.videoRatio = metaData.videoRatio;
        adModel.displayMode = displayMode;
        adModel.placementId = placementId;
        return adModel;
    }
}
