/*
 * Maps a device type to its battery poll interval: five minutes for FLY6_PRO, one minute for
 * FLY12_SPORT, and null for every other type.
 */
package com.callelia.cycliqpluskaroo.ble

import com.callelia.cycliqpluskaroo.data.device.DeviceType

internal object BatteryPollPolicy {
    private const val FLY6_PRO_POLL_MS = 5L * 60L * 1000L
    private const val FLY12_SPORT_POLL_MS = 60L * 1000L

    fun pollIntervalMs(deviceType: DeviceType): Long? = when (deviceType) {
        DeviceType.FLY6_PRO -> FLY6_PRO_POLL_MS
        DeviceType.FLY12_SPORT -> FLY12_SPORT_POLL_MS
        else -> null
    }

}
