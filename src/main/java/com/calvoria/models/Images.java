/*
 * Carries one gallery picture's name, timestamp, and medium and large image references between
 * components through a Parcel. writeToParcel and the Parcel constructor must keep the same
 * four-string order.
 */
package com.calvoria.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A gallery picture in two sizes, with its name and date.
 */
public class Images implements Parcelable {
    private String name;
    private String timestamp;
    private String medium;
    private String large;

    /**
     * Reads fields in exactly the order writeToParcel writes them: name, timestamp, medium, large.
     * Reordering either side would swap the values.
     */
    protected Images(Parcel in) {
        name = in.readString();
        timestamp = in.readString();
        medium = in.readString();
        large = in.readString();
    }

    /**
     * The platform uses this Creator to rebuild Images objects, and arrays of them, from a Parcel.
     */
    public static final Creator<Images> CREATOR = new Creator<Images>() {
        @Override
        public Images createFromParcel(Parcel in) {
            return new Images(in);
        }

        @Override
        public Images[] newArray(int size) {
            return new Images[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(timestamp);
        dest.writeString(medium);
        dest.writeString(large);
    }

    public String getName() {
        return name;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getMedium() {
        return medium;
    }

    public String getLarge() {
        return large;
    }
}
