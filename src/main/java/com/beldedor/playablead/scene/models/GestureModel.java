/*
 * Three ints describing one gesture in a touch area, packed into a Parcel so that the list inside
 * TouchableAreaModel can be rebuilt.
 */
package com.beldedor.playablead.scene.models;

import android.os.Parcel;
import android.os.Parcelable;

public class GestureModel implements Parcelable {
    public int type;
    public int direction;
    public int next;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The constructor reads type, direction, then next. Reordering either side silently
        // mixes up the ints.
        dest.writeInt(this.type);
        dest.writeInt(this.direction);
        dest.writeInt(this.next);
    }

    public GestureModel() {
    }

    /**
     * Only reached through CREATOR.createFromParcel, which TouchableAreaModel calls by way of
     * createTypedArrayList.
     */
    protected GestureModel(Parcel in) {
        this.type = in.readInt();
        this.direction = in.readInt();
        this.next = in.readInt();
    }

    /**
     * newArray lets Parcel build typed arrays of this class, and createFromParcel delegates to the
     * protected constructor.
     */
    public static final Parcelable.Creator<GestureModel> CREATOR = new Parcelable.Creator<GestureModel>() {

        @Override
        public GestureModel createFromParcel(Parcel source) {
            return new GestureModel(source);
        }

        @Override
        public GestureModel[] newArray(int size) {
            return new GestureModel[size];
        }
    };
}
