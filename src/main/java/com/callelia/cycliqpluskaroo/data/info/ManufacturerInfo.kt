package com.callelia.cycliqpluskaroo.data.info

import android.os.Parcel
import android.os.Parcelable

/**
 * What a device reports about itself. The firmware revision is the DSP version (shown as the
 * software version), the bootloader revision the BT version (shown as the hardware version).
 */
data class ManufacturerInfo(
    val deviceId: String,
    val firmwareRevision: String?,
    val manufacturer: Manufacturer,
    val modelNumber: String?,
    val serialNumber: String?,
    val bootloaderRevision: String?,
) : Parcelable {

    val softwareVersion: String? get() = firmwareRevision

    val hardwareVersion: String? get() = bootloaderRevision

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(deviceId)
        dest.writeString(firmwareRevision)
        dest.writeInt(manufacturer.ordinal)
        dest.writeString(modelNumber)
        dest.writeString(serialNumber)
        dest.writeString(bootloaderRevision)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ManufacturerInfo> {
            override fun createFromParcel(source: Parcel) = ManufacturerInfo(
                source.readString().orEmpty(),
                source.readString(),
                Manufacturer.values()[source.readInt()],
                source.readString(),
                source.readString(),
                source.readString(),
            )

            override fun newArray(size: Int) = arrayOfNulls<ManufacturerInfo>(size)
        }
    }
}
