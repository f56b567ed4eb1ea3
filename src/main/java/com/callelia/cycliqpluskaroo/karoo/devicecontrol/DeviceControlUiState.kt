package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import com.callelia.cycliqpluskaroo.data.device.DeviceId

/**
 * What the device-controls field shows: a tile per configured device and the selected one.
 */
data class DeviceControlUiState(
    val tiles: List<DeviceTileState>,
    val selectedDeviceId: DeviceId?,
)
