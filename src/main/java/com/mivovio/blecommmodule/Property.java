/*
 * Lists GATT characteristic property kinds and makes them Parcelable by writing each constant's
 * ordinal as an int and reading it back as an index into values().
 */
package com.mivovio.blecommmodule;

import android.os.Parcel;
import android.os.Parcelable;

public enum Property implements Parcelable {
    /**
     * Parcels store ordinals, so reordering or inserting constants changes what stored ints decode
     * to, and an int outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    BROADCAST, READ, WRITE, WRITE_NO_RESPONSE, NOTIFY, INDICATE, SIGNED_WRITE, EXTENDED_PROPS;

    public static final Creator<Property> CREATOR = new Creator<Property>() {
        @Override
        public Property[] newArray(int size) {
            return new Property[size];
        }

        @Override
        public Property createFromParcel(Parcel source) {
            return values()[source.readInt()];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
