/*
 * Holds one camera found by the scan, with its DeviceId, advertised name and BLE address, all
 * fixed at construction.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.add;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;

import java.util.Objects;

public class BleDeviceCandidate {
    private final DeviceId deviceId;
    private final String name;
    private final String address;

    public BleDeviceCandidate(@NonNull DeviceId deviceId, @Nullable String name, @Nullable String address) {
        this.deviceId = deviceId;
        this.name = name;
        this.address = address;
    }

    /**
     * Equality and hashCode use only the address, so candidates with the same address but
     * different names or IDs are equal, and two with null addresses are equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if ((object == null) || (this.getClass() != object.getClass())) return false;
        final BleDeviceCandidate that = (BleDeviceCandidate)object;
        return Objects.equals(this.address, that.address);
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    @NonNull
    public DeviceId getDeviceId() {
        return this.deviceId;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(address);
    }
}
