/*
 * Bundles the configuration for a batch of playable ads, including the ads themselves as full
 * PlayableAdModel objects, so the whole set can travel as one Parcel. Writing nests each ad
 * through its own writeToParcel, and reading rebuilds each ad through PlayableAdModel.CREATOR. Any
 * change to the ad's parcel layout therefore also changes the bytes of this parcel after the
 * timeout field.
 */
package com.beldedor.playablead.scene.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MetaDataModel implements Parcelable {
    public int version;
    public double screenHeightRatio;
    public double screenWidthRatio;
    public double videoRatio;
    public int priority;
    public int weight;
    public int retryCount;
    public int timeout;

    public List<PlayableAdModel> adModels;
    public String tag;
    public int logLevel;
    public int adType;
    public int code;
    public int productId;
    public int channelId;

    public MetaDataModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The eight scalars come first, then ads, tag and the config ints. The Parcel constructor
        // must keep this exact order.
        dest.writeInt(this.version);
        dest.writeDouble(this.screenHeightRatio);
        dest.writeDouble(this.screenWidthRatio);
        dest.writeDouble(this.videoRatio);
        dest.writeInt(this.priority);
        dest.writeInt(this.weight);
        dest.writeInt(this.retryCount);
        dest.writeInt(this.timeout);
        // writeTypedList writes a count and then each ad without class names, so the reader must
        // name the exact creator. A null list is written as a marker and comes back as null.
        dest.writeTypedList(this.adModels);
        dest.writeString(this.tag);
        dest.writeInt(this.logLevel);
        dest.writeInt(this.adType);
        dest.writeInt(this.code);
        dest.writeInt(this.productId);
        dest.writeInt(this.channelId);
    }

    protected MetaDataModel(Parcel in) {
        this.version = in.readInt();
        this.screenHeightRatio = in.readDouble();
        this.screenWidthRatio = in.readDouble();
        this.videoRatio = in.readDouble();
        this.priority = in.readInt();
        this.weight = in.readInt();
        this.retryCount = in.readInt();
        this.timeout = in.readInt();
        // Pairs with writeTypedList above. PlayableAdModel.CREATOR must read exactly what
        // PlayableAdModel writes, or every field after the list shifts.
        this.adModels = in.createTypedArrayList(PlayableAdModel.CREATOR);
        this.tag = in.readString();
        this.logLevel = in.readInt();
        this.adType = in.readInt();
        this.code = in.readInt();
        this.productId = in.readInt();
        this.channelId = in.readInt();
    }

    public static final Parcelable.Creator<MetaDataModel> CREATOR = new Parcelable.Creator<MetaDataModel>() {

        @Override
        public MetaDataModel createFromParcel(Parcel source) {
            return new MetaDataModel(source);
        }

        @Override
        public MetaDataModel[] newArray(int size) {
            return new MetaDataModel[size];
        }
    };
}
