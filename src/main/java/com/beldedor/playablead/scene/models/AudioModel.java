/*
 * Plain holder for an ad's audio track settings that Android can pass between components as a
 * Parcel, with each field written and read back in one fixed sequence.
 */
package com.beldedor.playablead.scene.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioModel implements Parcelable {
    public String path;
    public int duration;
    public int volume;
    public int loop;
    public int sourceId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads fields in this exact order (path, duration, volume, loop, sourceId). Both
        // sides must change together.
        dest.writeString(this.path);
        dest.writeInt(this.duration);
        dest.writeInt(this.volume);
        dest.writeInt(this.loop);
        dest.writeInt(this.sourceId);
    }

    public AudioModel() {
    }

    /**
     * Reached through CREATOR and reads one string, then four ints, matching writeToParcel.
     */
    protected AudioModel(Parcel in) {
        this.path = in.readString();
        this.duration = in.readInt();
        this.volume = in.readInt();
        this.loop = in.readInt();
        this.sourceId = in.readInt();
    }

    /**
     * The Parcelable contract requires this static field under exactly this name, so that Android
     * can rebuild instances and arrays.
     */
    public static final Parcelable.Creator<AudioModel> CREATOR = new Parcelable.Creator<AudioModel>() {

        @Override
        public AudioModel createFromParcel(Parcel source) {
            return new AudioModel(source);
        }

        @Override
        public AudioModel[] newArray(int size) {
            return new AudioModel[size];
        }
    };
}
