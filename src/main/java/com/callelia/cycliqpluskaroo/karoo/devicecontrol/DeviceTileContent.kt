package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.fillMaxSize

/**
 * Renders a single [DeviceTile] with selection + flash state applied.
 */
@Composable
private fun ColumnScope.DeviceTileContent(
    tile: DeviceTileState,
    state: DeviceControlUiState,
    isNightMode: Boolean,
    flashOn: Boolean,
) {
    // When selectedDeviceId is null, no tile matches, so all tiles render unselected. The same
    // flashOn value applies to every tile.
    DeviceTile(
        tile = tile,
        isSelected = tile.deviceId == state.selectedDeviceId,
        modifier = GlanceModifier.fillMaxSize(),
        isNightMode = isNightMode,
        isFlashing = flashOn,
    )
}
