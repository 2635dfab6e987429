/*
 * Complete description of one playable ad, passed between components as a Parcel: layout ratios,
 * the banner, audio and scene tree, store and tracking data, and timing values. The launcher puts
 * it into the intent for the playable activity. It also checks the ad's name, cacheKey and scenes
 * to decide whether the resources are unpacked. Nested models are written in two ways: banner and
 * audio as self-describing parcelables, and scenes as a typed list. The reading constructor
 * mirrors each choice at the same position.
 */
package com.beldedor.playablead.scene.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PlayableAdModel implements Parcelable {
    public int version;
    public double screenHeightRatio;
    public double screenWidthRatio;
    public double videoRatio;
    public BannerModel banner;
    public AudioModel audio;
    /**
     * The launcher requires a non-null, non-empty list before it reports the resources as
     * downloaded.
     */
    public List<SceneModel> scenes;

    public int displayMode;
    public String url;
    public String packageName;
    public String iconUrl;
    public String bannerUrl;
    /**
     * The launcher joins this with name and hashes the result with MD5 to locate the ad's resource
     * directory.
     */
    public String cacheKey;
    public int orientation;
    /**
     * An empty or null name makes the launcher report the ad as not downloaded.
     */
    public String name;
    public String description;
    public List<String> trackingUrls;
    public List<String> clickUrls;

    public int delay;
    public int duration;
    public int reward;
    public int adPriority;
    public String affkey;
    public String category;
    public String landingUrl;
    public int adId;
    public String adInfo;
    public String placementId;
    public String storeId;
    public String platform;
    public String resourceSize;
    public String resourceExt;
    public int ttl;

    public PlayableAdModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.version);
        dest.writeDouble(this.screenHeightRatio);
        dest.writeDouble(this.screenWidthRatio);
        dest.writeDouble(this.videoRatio);
        // writeParcelable writes the class name first and accepts null, so the constructor reads
        // banner and audio back with readParcelable and a class loader that can resolve them.
        dest.writeParcelable(this.banner, flags);
        dest.writeParcelable(this.audio, flags);
        // This is a typed list without class names, so the constructor must rebuild it with
        // SceneModel.CREATOR at this same position.
        dest.writeTypedList(this.scenes);
        dest.writeInt(this.displayMode);
        dest.writeString(this.url);
        dest.writeString(this.packageName);
        dest.writeString(this.iconUrl);
        dest.writeString(this.bannerUrl);
        dest.writeString(this.cacheKey);
        dest.writeInt(this.orientation);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeStringList(this.trackingUrls);
        dest.writeStringList(this.clickUrls);
        dest.writeInt(this.delay);
        dest.writeInt(this.duration);
        dest.writeInt(this.reward);
        dest.writeInt(this.adPriority);
        dest.writeString(this.affkey);
        dest.writeString(this.category);
        dest.writeString(this.landingUrl);
        dest.writeInt(this.adId);
        dest.writeString(this.adInfo);
        dest.writeString(this.placementId);
        dest.writeString(this.storeId);
        dest.writeString(this.platform);
        dest.writeString(this.resourceSize);
        dest.writeString(this.resourceExt);
        dest.writeInt(this.ttl);
    }

    /**
     * Reads strictly in writeToParcel order: ints, doubles, nested models, strings and lists. One
     * missing or extra call shifts every later field, and reading a string where an int was
     * written corrupts the rest of the parcel.
     */
    protected PlayableAdModel(Parcel in) {
        this.version = in.readInt();
        this.screenHeightRatio = in.readDouble();
        this.screenWidthRatio = in.readDouble();
        this.videoRatio = in.readDouble();
        this.banner = in.readParcelable(BannerModel.class.getClassLoader());
        this.audio = in.readParcelable(AudioModel.class.getClassLoader());
        this.scenes = in.createTypedArrayList(SceneModel.CREATOR);
        this.displayMode = in.readInt();
        this.url = in.readString();
        this.packageName = in.readString();
        this.iconUrl = in.readString();
        this.bannerUrl = in.readString();
        this.cacheKey = in.readString();
        this.orientation = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.trackingUrls = in.createStringArrayList();
        this.clickUrls = in.createStringArrayList();
        this.delay = in.readInt();
        this.duration = in.readInt();
        this.reward = in.readInt();
        this.adPriority = in.readInt();
        this.affkey = in.readString();
        this.category = in.readString();
        this.landingUrl = in.readString();
        this.adId = in.readInt();
        this.adInfo = in.readString();
        this.placementId = in.readString();
        this.storeId = in.readString();
        this.platform = in.readString();
        this.resourceSize = in.readString();
        this.resourceExt = in.readString();
        this.ttl = in.readInt();
    }

    public static final Parcelable.Creator<PlayableAdModel> CREATOR = new Parcelable.Creator<PlayableAdModel>() {

        @Override
        public PlayableAdModel createFromParcel(Parcel source) {
            return new PlayableAdModel(source);
        }

        @Override
        public PlayableAdModel[] newArray(int size) {
            return new PlayableAdModel[size];
        }
    };
}
