/*
 * Pairs a DataType with a timestamp and a Parcelable payload and passes all three through a
 * Parcel. They are written and read in the same order: the type flag as an int, the timestamp as a
 * long, then the payload.
 */
package com.callelia.cycliqpluskaroo.data.info;

import android.os.Parcel;
import android.os.Parcelable;

public class DataInfo implements Parcelable {

    public final static Creator<DataInfo> CREATOR = new Creator<DataInfo>() {
        @Override
        public DataInfo createFromParcel(Parcel source) {
            return new DataInfo(source);
        }

        @Override
        public DataInfo[] newArray(int size) {
            return new DataInfo[size];
        }
    };

    private DataType type;
    private long timestamp;

    private Parcelable value;

    private DataInfo(Parcel source) {
        readFromParcel(source);
    }

    public DataInfo(DataType type, long timestamp, Parcelable value) {
        this.type = type;
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public DataType getType() {
        return type;
    }

    public Parcelable getValue() {
        return value;
    }

    public void readFromParcel(Parcel source) {
        // A flag that matches no DataType decodes as UNKNOWN instead of failing.
        type = DataType.fromFlag(source.readInt());
        timestamp = source.readLong();
        // The payload's class is resolved with this class's loader, so that loader must be able to
        // load it.
        value = source.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type must be non-null here, otherwise getFlag throws NullPointerException.
        dest.writeInt(type.getFlag());
        dest.writeLong(timestamp);
        dest.writeParcelable(value, flags);
    }
}
