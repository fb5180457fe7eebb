/*
 * Country record read from JSON that can also travel through a Parcel. The parcel constructor and
 * writeToParcel handle id, name and dialCode in the same order, and CREATOR rebuilds instances
 * from a parcel.
 */
package com.galnorel.samam.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of res/raw/countries.json.
 */
public class Country implements Parcelable {

    private String id;
    private String name;
    private String dialCode;

    /**
     * Read order must match writeToParcel (id, name, dialCode); a mismatch would silently swap
     * values.
     */
    protected Country(Parcel in) {
        id = in.readString();
        name = in.readString();
        dialCode = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(dialCode);
    }

    /**
     * Android looks up this static CREATOR field to unparcel the type.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
