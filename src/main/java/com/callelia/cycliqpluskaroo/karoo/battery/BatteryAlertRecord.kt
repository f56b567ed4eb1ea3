package com.callelia.cycliqpluskaroo.karoo.battery

import com.callelia.cycliqpluskaroo.data.device.BatteryInfo
import com.callelia.cycliqpluskaroo.data.device.DeviceId

/**
 * Trivial container holding per-device battery alert state.
 */
class BatteryAlertRecord(
    val deviceId: DeviceId,
    var batteryInfo: BatteryInfo? = null,
    var alert: BatteryAlertType? = null,
    var alertedInRide: Boolean = false
)
