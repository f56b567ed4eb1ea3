/*
 * Maps the known light types to their integer type values, with UNKNOWN as the catch-all.
 */
package com.callelia.cycliqpluskaroo.data.device;

public enum DeviceType {

    FLY12_SPORT(0xDD08),
    FLY6_PRO(0xDD09),
    UNKNOWN(0xFFFF);

    private final int value;

    DeviceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The camera-lights the app controls: every type but UNKNOWN. */
    public boolean isFlyLight() {
        return this == FLY12_SPORT || this == FLY6_PRO;
    }

    /**
     * Linear search over values(). Any unmatched int returns UNKNOWN, so callers never receive
     * null.
     */
    public static DeviceType fromDeviceTypeValue(int deviceTypeValue) {
        for (DeviceType type : values()) {
            if (type.value == deviceTypeValue)
                return type;
        }

        return UNKNOWN;
    }
}
