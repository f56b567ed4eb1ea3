/*
 * Holds two fixed device profiles and picks one for a connected device. Each profile pairs a GATT
 * service UUID with its key characteristic UUIDs and names the characteristic that power-on and
 * the BT version read go to. `detect` chooses a profile by which service the given `BluetoothGatt`
 * reports.
 */
package com.callelia.cycliqpluskaroo.ble

import android.bluetooth.BluetoothGatt
import java.util.UUID

internal object DeviceProfiles {

    /**
     * This profile defines all four key characteristics, so power-on and the BT version read both
     * target KEY1.
     */
    val Fly12Sport = DeviceProfile(
        name               = "Fly12 Sport",
        serviceUuid        = UUID.fromString("F000DD08-0451-4000-B000-000000000000"),
        key1               = UUID.fromString("F000DD08-0451-4000-B000-000100000000"),
        key2               = UUID.fromString("F000DD08-0451-4000-B000-000200000000"),
        key4               = UUID.fromString("F000DD08-0451-4000-B000-000400000000"),
        key6               = UUID.fromString("F000DD08-0451-4000-B000-2A4600000000"),
        powerOnTarget      = CharTarget.KEY1,
        btvTarget          = CharTarget.KEY1,
    )

    /**
     * This profile has no key1 characteristic, so power-on and the BT version read both target
     * KEY2 instead.
     */
    val Fly6Pro = DeviceProfile(
        name               = "Fly6 Pro",
        serviceUuid        = UUID.fromString("F000DD09-0451-4000-B000-000000000000"),
        key1               = null,
        key2               = UUID.fromString("F000DD09-0451-4000-B000-000200000000"),
        key4               = UUID.fromString("F000DD09-0451-4000-B000-000400000000"),
        key6               = UUID.fromString("F000DD09-0451-4000-B000-2A4600000000"),
        powerOnTarget      = CharTarget.KEY2,
        btvTarget          = CharTarget.KEY2,
    )

    /**
     * Fly12 Sport is checked first, so a gatt exposing both services resolves to Fly12 Sport. The
     * result is null when neither service is found.
     */
    fun detect(gatt: BluetoothGatt): DeviceProfile? = when {
        gatt.getService(Fly12Sport.serviceUuid) != null -> Fly12Sport
        gatt.getService(Fly6Pro.serviceUuid)    != null -> Fly6Pro
        else                                            -> null
    }
}
