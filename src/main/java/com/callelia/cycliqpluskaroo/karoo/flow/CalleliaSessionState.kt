/*
 * Holds session flags for notifications, both per device and for the whole session.
 */
package com.callelia.cycliqpluskaroo.karoo.flow

import com.callelia.cycliqpluskaroo.data.device.DeviceId

internal class CalleliaSessionState {
    private val flagsByDevice = mutableMapOf<DeviceId, CalleliaDeviceSessionFlags>()

    var lowBatteryNotifiedInSession: Boolean = false

    fun flagsFor(deviceId: DeviceId): CalleliaDeviceSessionFlags {
        // Creates a device's flags on first request, then returns that same object.
        return flagsByDevice.getOrPut(deviceId) { CalleliaDeviceSessionFlags() }
    }
}
