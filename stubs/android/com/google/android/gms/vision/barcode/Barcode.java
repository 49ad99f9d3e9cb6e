// Stand-in for com.google.android.gms.vision.barcode.Barcode of Google Play services' vision
// library (play-services-vision), which no package registry serves: written only from how this
// app uses it, a Parcelable carrying the read value in displayValue.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in);
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };

    /** The barcode's value as text. */
    public String displayValue;

    public Barcode() {
    }

    protected Barcode(Parcel in) {
        displayValue = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only displayValue is parcelled here; the real Barcode also carries rawValue, format and
        // its other fields.
        dest.writeString(displayValue);
    }
}
