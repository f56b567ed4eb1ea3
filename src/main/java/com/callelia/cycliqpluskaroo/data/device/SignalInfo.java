/*
 * Holds a raw signal reading as an int, parcels it as one int, and maps it to a SignalStrength
 * band. Equality and hashing depend only on that int.
 */
package com.callelia.cycliqpluskaroo.data.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class SignalInfo implements Parcelable {

    public final static Creator<SignalInfo> CREATOR = new Creator<SignalInfo>() {
        @Override
        public SignalInfo createFromParcel(Parcel source) {
            return new SignalInfo(source);
        }

        @Override
        public SignalInfo[] newArray(int size) {
            return new SignalInfo[size];
        }
    };

    private final int value;

    private SignalInfo(Parcel source) {
        value = source.readInt();
    }

    public SignalInfo(int value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SignalInfo signalInfo = (SignalInfo) o;

        return value == signalInfo.value;
    }

    public SignalStrength getSignalStrength() {
        // The bands are strict lower bounds checked from the top: -59 is EXCELLENT, -60 falls to
        // GOOD, -70 to FAIR, and -80 or lower, such as -95, is POOR.
        if (value > -60) return SignalStrength.EXCELLENT;
        if (value > -70) return SignalStrength.GOOD;
        if (value > -80) return SignalStrength.FAIR;
        return SignalStrength.POOR;
    }

    public int getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Returning the raw value keeps hashCode consistent with equals, since two instances are
        // equal exactly when their values match.
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        // Includes the derived band so the output shows both the raw reading and its
        // classification.
        return "SignalInfo{" +
                "value=" + value +
                ", strength=" + getSignalStrength() +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }
}
