/*
 * One step of a playable ad, flattened into a Parcel: its video, timing, loop and autoplay flags,
 * touch areas, drawn overlays, the id of the next scene and its audio settings. Booleans travel as
 * single bytes. The two nested lists use different list formats, and the reader must match each
 * one.
 */
package com.beldedor.playablead.scene.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SceneModel implements Parcelable {
    public int id;
    public int durationMs;
    public boolean loop;
    public String video;
    public String sceneType;
    public boolean clickable;
    public boolean autoplay;
    public List<TouchableAreaModel> touchableAreas;
    public List<DrawnModel> drawnItems;
    public int next;
    public String audio;
    public boolean backgroundAudioOn;
    public boolean showBanner;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.durationMs);
        // Booleans become byte 1 or 0, and the constructor turns any non-zero byte back into true.
        dest.writeByte(this.loop ? (byte) 1 : (byte) 0);
        dest.writeString(this.video);
        dest.writeString(this.sceneType);
        dest.writeByte(this.clickable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.autoplay ? (byte) 1 : (byte) 0);
        // touchableAreas go through writeList, which tags each element with its class, while
        // drawnItems use writeTypedList with no tags. Swapping the two read calls would misparse
        // the parcel.
        dest.writeList(this.touchableAreas);
        dest.writeTypedList(this.drawnItems);
        dest.writeInt(this.next);
        dest.writeString(this.audio);
        dest.writeByte(this.backgroundAudioOn ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showBanner ? (byte) 1 : (byte) 0);
    }

    public SceneModel() {
    }

    protected SceneModel(Parcel in) {
        this.id = in.readInt();
        this.durationMs = in.readInt();
        this.loop = in.readByte() != 0;
        this.video = in.readString();
        this.sceneType = in.readString();
        this.clickable = in.readByte() != 0;
        this.autoplay = in.readByte() != 0;
        // readList fills a list it is given and needs TouchableAreaModel's class loader to resolve
        // the class names that writeList stored.
        this.touchableAreas = new ArrayList<TouchableAreaModel>();
        in.readList(this.touchableAreas, TouchableAreaModel.class.getClassLoader());
        this.drawnItems = in.createTypedArrayList(DrawnModel.CREATOR);
        this.next = in.readInt();
        this.audio = in.readString();
        this.backgroundAudioOn = in.readByte() != 0;
        this.showBanner = in.readByte() != 0;
    }

    public static final Parcelable.Creator<SceneModel> CREATOR = new Parcelable.Creator<SceneModel>() {

        @Override
        public SceneModel createFromParcel(Parcel source) {
            return new SceneModel(source);
        }

        @Override
        public SceneModel[] newArray(int size) {
            return new SceneModel[size];
        }
    };
}
