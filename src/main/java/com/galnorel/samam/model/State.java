/*
 * City or state record parcelled in the order id, name, countryId. id travels through the parcel
 * but has no getter; only name and countryId are read out.
 */
package com.galnorel.samam.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of res/raw/cities.json: a city or state of the country countryId.
 */
public class State implements Parcelable {

    private String id;
    private String name;
    private String countryId;

    /**
     * Read order must match writeToParcel: id, name, countryId.
     */
    protected State(Parcel in) {
        id = in.readString();
        name = in.readString();
        countryId = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getCountryId() {
        return countryId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(countryId);
    }

    /**
     * Android looks up this static CREATOR field to rebuild State from a parcel.
     */
    public static final Creator<State> CREATOR = new Creator<State>() {
        @Override
        public State createFromParcel(Parcel in) {
            return new State(in);
        }

        @Override
        public State[] newArray(int size) {
            return new State[size];
        }
    };
}
