/*
 * Carries a banner's drawn items and touch areas across a Parcel, rebuilding both lists in the
 * order they were written.
 */
package com.beldedor.playablead.scene.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BannerModel implements Parcelable {
    public List<DrawnModel> drawnItems;
    public List<TouchableAreaModel> touchableAreas;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList stores each element together with its class name, so the reader needs a class
        // loader that can find DrawnModel and TouchableAreaModel.
        dest.writeList(this.drawnItems);
        dest.writeList(this.touchableAreas);
    }

    public BannerModel() {
    }

    protected BannerModel(Parcel in) {
        // The lists are created before readList because that call fills an existing list instead
        // of returning a new one.
        this.drawnItems = new ArrayList<DrawnModel>();
        in.readList(this.drawnItems, DrawnModel.class.getClassLoader());
        this.touchableAreas = new ArrayList<TouchableAreaModel>();
        in.readList(this.touchableAreas, TouchableAreaModel.class.getClassLoader());
    }

    public static final Parcelable.Creator<BannerModel> CREATOR = new Parcelable.Creator<BannerModel>() {

        @Override
        public BannerModel createFromParcel(Parcel source) {
            return new BannerModel(source);
        }

        @Override
        public BannerModel[] newArray(int size) {
            return new BannerModel[size];
        }
    };
}
