package com.callelia.cycliqpluskaroo.data.info;

/**
 * Enumeration for each type of data
 *
 * @see DataInfo
 */
public enum DataType {
    /**
     * Flags are what DataInfo writes to a parcel, so changing one changes how existing parcels
     * decode. Flags 2 to 4 are unused and OTHER is 255.
     */
    UNKNOWN(0, false),
    BATTERY(1, false),
    MANUFACTURER_INFO(5, false),
    /**
     * SIGNAL is the only type marked as an event.
     */
    SIGNAL(6, true),
    RECORDING(7, false),
    LIGHT(8, false),
    LIGHT_PATTERN(9, false),
    DEVICE_STATE(10, false),
    OTHER(0xFF, false);

    private final int flag;
    private final boolean event;

    DataType(int flag, boolean event) {
        this.flag = flag;
        this.event = event;
    }

    /**
     * Returns the DataType from flag
     *
     * @return the DataType or {@link #UNKNOWN} if none is available
     */
    public static DataType fromFlag(int flag) {
        // A linear scan that returns the first match. Both flag 0 and any unlisted flag give
        // UNKNOWN.
        for (DataType type : values()) {
            if (type.flag == flag) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public int getFlag() {
        return flag;
    }

    /**
     * Whether or not this DataType is an event.
     * Events are data that are only available at a time,
     * as opposed to status data, which are valued at any time
     *
     * @return true if this DataType is an event
     */
    public boolean isEvent() {
        return event;
    }
}
