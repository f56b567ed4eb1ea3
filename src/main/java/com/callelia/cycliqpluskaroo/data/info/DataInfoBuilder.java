/*
 * Keeps a changeable value and timestamp for one fixed DataType and copies them into a new
 * DataInfo on demand.
 */
package com.callelia.cycliqpluskaroo.data.info;

import android.os.Parcelable;

public class DataInfoBuilder {

    private final DataType type;
    private long timestamp;

    private Parcelable value;

    public DataInfoBuilder(DataType type) {
        this.type = type;
    }

    public DataInfoBuilder(DataType type, Parcelable value) {
        // This constructor leaves timestamp at 0, because only setValue stamps the time.
        this(type);
        this.value = value;
    }

    public DataInfo buildDataInfo() {
        return new DataInfo(this.type, this.timestamp, this.value);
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

    public void setValue(Parcelable value) {
        this.value = value;
        // Each set records the current wall-clock time in milliseconds, so buildDataInfo reports
        // when the value last changed.
        this.timestamp = System.currentTimeMillis();
    }
}
