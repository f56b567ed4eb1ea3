package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.device.DeviceConnectionState
import com.callelia.cycliqpluskaroo.data.device.DeviceId

/**
 * State model for one device tile.
 */
data class DeviceTileState(
    val deviceId: DeviceId,
    val name: String,
    val connectionState: DeviceConnectionState,
    val connectionStatus: ConnectionStatus,
    val initReady: Boolean,
    val batteryPercent: Int?,
    val recording: Boolean?,
    val lightMode: Int?,
    val lightOn: Boolean?
)
