package com.callelia.cycliqpluskaroo.karoo.device

import com.callelia.cycliqpluskaroo.data.device.DeviceId

/**
 * Tracks which DeviceId has been reported as connected.
 */
class KarooSensorDeviceTracking {
    private val deviceMap = mutableMapOf<DeviceId, Boolean>()

    fun deviceConnect(deviceId: DeviceId) {
        deviceMap[deviceId] = true
    }

    /**
     * Returns true when deviceConnect has been called for that device at any point.
     */
    fun isDeviceConnected(deviceId: DeviceId): Boolean {
        // A missing id gives null, which compares as false instead of throwing.
        return deviceMap[deviceId] == true
    }
}
