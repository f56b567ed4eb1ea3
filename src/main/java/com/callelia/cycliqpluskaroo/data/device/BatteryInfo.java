/*
 * Holds one integer battery value and carries it between Android components as a Parcelable that
 * writes and reads a single int. Equality and the hash rest on that int alone.
 */
package com.callelia.cycliqpluskaroo.data.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class BatteryInfo implements Parcelable {

    private int value;

    public BatteryInfo(int value) {
        this.value = value;
    }

    /**
     * Delegates to readFromParcel, which is why value is not final.
     */
    private BatteryInfo(Parcel p) {
        readFromParcel(p);
    }

    public int getValue() {
        return value;
    }

    public static final Creator<BatteryInfo> CREATOR = new Creator<BatteryInfo>() {

        @Override
        public BatteryInfo createFromParcel(Parcel p) {
            return new BatteryInfo(p);
        }

        @Override
        public BatteryInfo[] newArray(int size) {
            return new BatteryInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(value);
    }

    /**
     * Refills an existing instance from the parcel. It must read exactly the one int that
     * writeToParcel writes, or any later reads from the same parcel fall out of step.
     */
    public void readFromParcel(Parcel p) {
        this.value = p.readInt();
    }

    @NonNull
    @Override
    public String toString() {
        return "BatteryInfo{" +
                "value=" + value +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BatteryInfo that = (BatteryInfo) o;
        return value == that.value;
    }

    @Override
    public int hashCode() {
        // The hash is value itself, which stays consistent with equals because equality compares
        // only value.
        return value;
    }
}
