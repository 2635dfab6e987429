/*
 * Parcelable description of one item drawn on a scene or banner: its layer, its position and size
 * as doubles, its type, its name and its scale type.
 */
package com.beldedor.playablead.scene.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DrawnModel implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is layer, x, y, w, height, type, name, scaleType, and the Parcel constructor
        // reads the same sequence. Swapping two of the doubles would pass unnoticed and produce
        // wrong geometry.
        dest.writeInt(this.layer);
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
        dest.writeDouble(this.w);
        dest.writeDouble(this.height);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeInt(this.scaleType);
    }

    public DrawnModel() {
    }

    protected DrawnModel(Parcel in) {
        this.layer = in.readInt();
        this.x = in.readDouble();
        this.y = in.readDouble();
        this.w = in.readDouble();
        this.height = in.readDouble();
        this.type = in.readString();
        this.name = in.readString();
        this.scaleType = in.readInt();
    }

    public static final Parcelable.Creator<DrawnModel> CREATOR = new Parcelable.Creator<DrawnModel>() {

        @Override
        public DrawnModel createFromParcel(Parcel source) {
            return new DrawnModel(source);
        }

        @Override
        public DrawnModel[] newArray(int size) {
            return new DrawnModel[size];
        }
    };

    /**
     * These fields sit after CREATOR, but Java field order plays no part in the parcel layout;
     * only the order of the write and read calls does.
     */
    public int layer;
    public double x;
    public double y;
    public double w;
    public double height;
    public String type;
    public String name;
    public int scaleType;
}
