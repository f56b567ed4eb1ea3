/*
 * Identifies a device in one of two ways: by a numeric triple of device number, type value and
 * transmission type, or by a BLE address kept as a uid override. getUid, equals and hashCode each
 * branch on whether that override is set. Every constructor derives the DeviceType from the type
 * value. Instances are immutable and travel through a Parcel.
 */
package com.callelia.cycliqpluskaroo.data.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class DeviceId implements Parcelable {

    private final int deviceNumber;
    private final int deviceTypeValue;
    private final int transmissionType;

    /**
     * Non-null only for ids built by fromBle. When set, it replaces the triple in getUid, equals
     * and hashCode.
     */
    private final String uidOverride;
    private final DeviceType deviceType;

    public DeviceId(int deviceNumber, int deviceTypeValue, int transmissionType) {
        this(deviceNumber, deviceTypeValue, transmissionType, null);
    }

    /**
     * Device number and transmission type are fixed at 0, so two BLE ids differ only by address
     * and type value.
     */
    public static DeviceId fromBle(String address, int deviceTypeValue) {
        return new DeviceId(0, deviceTypeValue, 0, address);
    }

    /**
     * Parses the form getUid builds for a triple: "123-7-5" splits into three parts and yields
     * 123, 7, 5. Any other part count throws IllegalArgumentException, and a non-numeric part
     * throws NumberFormatException. A negative number adds an extra minus, so "-1-7-5" splits into
     * four parts and is rejected.
     */
    public DeviceId(String uid) {
        String[] parts = uid.split("-");
        if (parts.length != 3)
            throw new IllegalArgumentException("Invalid device uid: " + uid);

        this.deviceNumber = Integer.parseInt(parts[0]);
        this.deviceTypeValue = Integer.parseInt(parts[1]);
        this.transmissionType = Integer.parseInt(parts[2]);
        this.uidOverride = null;
        this.deviceType = DeviceType.fromDeviceTypeValue(deviceTypeValue);
    }

    private DeviceId(int deviceNumber, int deviceTypeValue, int transmissionType, String uidOverride) {
        this.deviceNumber = deviceNumber;
        this.deviceTypeValue = deviceTypeValue;
        this.transmissionType = transmissionType;
        this.uidOverride = uidOverride;
        this.deviceType = DeviceType.fromDeviceTypeValue(deviceTypeValue);
    }

    private DeviceId(Parcel p) {
        deviceNumber = p.readInt();
        deviceTypeValue = p.readInt();
        transmissionType = p.readInt();
        // readString gives back the null that writeString stored for triple-based ids, so the
        // absence of an override survives the round trip.
        uidOverride = p.readString();

        deviceType = DeviceType.fromDeviceTypeValue(deviceTypeValue);
    }

    public static final Creator<DeviceId> CREATOR = new Creator<DeviceId>() {

        @Override
        public DeviceId createFromParcel(Parcel p) {
            return new DeviceId(p);
        }

        @Override
        public DeviceId[] newArray(int size) {
            return new DeviceId[size];
        }
    };

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public int getDeviceTypeValue() {
        return deviceTypeValue;
    }

    public int getTransmissionType() {
        return transmissionType;
    }

    @NonNull
    public String getUid() {
        // A BLE id returns its address unchanged. The triple 123, 7, 5 returns "123-7-5".
        if (uidOverride != null)
            return uidOverride;

        return deviceNumber + "-" + deviceTypeValue + "-" + transmissionType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(deviceNumber);
        p.writeInt(deviceTypeValue);
        p.writeInt(transmissionType);
        p.writeString(uidOverride);
    }

    @NonNull
    @Override
    public String toString() {
        return "DeviceId{" +
                "deviceNumber=" + deviceNumber +
                ", deviceTypeValue=" + deviceTypeValue +
                ", transmissionType=" + transmissionType +
                ", deviceType=" + deviceType +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceId deviceId = (DeviceId) o;

        // Triple ids compare all three numbers, and a triple id never equals a BLE id. Two BLE ids
        // match when their addresses agree ignoring case and their type values are equal.
        if (uidOverride == null && deviceId.uidOverride == null) {
            if (deviceNumber != deviceId.deviceNumber) return false;
            if (deviceTypeValue != deviceId.deviceTypeValue) return false;
            return transmissionType == deviceId.transmissionType;
        } else {
            if (uidOverride == null || deviceId.uidOverride == null)
                return false;

            if (!uidOverride.equalsIgnoreCase(deviceId.uidOverride)) return false;
            return deviceTypeValue == deviceId.deviceTypeValue;
        }
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Lower-casing the address mirrors the case-insensitive comparison in equals, so ids that
        // equals treats as the same also share a hash.
        if (uidOverride != null) {
            result = 31 * result + uidOverride.toLowerCase().hashCode();
            result = 31 * result + deviceTypeValue;
        } else {
            result = 31 * result + deviceNumber;
            result = 31 * result + deviceTypeValue;
            result = 31 * result + transmissionType;
        }

        return result;
    }
}
