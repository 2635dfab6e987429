/*
 * One rectangular touch region, given as an index plus x, y, w and height doubles, together with
 * the gestures it accepts, flattened into a Parcel.
 */
package com.beldedor.playablead.scene.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TouchableAreaModel implements Parcelable {
    public int index;
    public double x;
    public double y;
    public double w;
    public double height;
    public List<GestureModel> gestures;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The index int comes first and the four doubles follow in x, y, w, height order, matching
        // the constructor.
        dest.writeInt(this.index);
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
        dest.writeDouble(this.w);
        dest.writeDouble(this.height);
        // Gestures go as a typed list, so only GestureModel.CREATOR can read them back. The
        // constructor calls createTypedArrayList with it as the last read.
        dest.writeTypedList(this.gestures);
    }

    public TouchableAreaModel() {
    }

    protected TouchableAreaModel(Parcel in) {
        this.index = in.readInt();
        this.x = in.readDouble();
        this.y = in.readDouble();
        this.w = in.readDouble();
        this.height = in.readDouble();
        this.gestures = in.createTypedArrayList(GestureModel.CREATOR);
    }

    public static final Parcelable.Creator<TouchableAreaModel> CREATOR = new Parcelable.Creator<TouchableAreaModel>() {

        @Override
        public TouchableAreaModel createFromParcel(Parcel source) {
            return new TouchableAreaModel(source);
        }

        @Override
        public TouchableAreaModel[] newArray(int size) {
            return new TouchableAreaModel[size];
        }
    };
}
