package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.fillMaxSize

/**
 * Bottom body area: row of action buttons for the target tile (selected tile,
 * or the tile resolved by [resolveTargetTile]).
 */
@Composable
internal fun ColumnScope.DeviceControlBody(
    state: DeviceControlUiState,
    rowHeight: Dp,
) {
    // The target tile may be resolved even when nothing is selected, while hasSelectedTile
    // reflects only an explicit selection.
    val targetTile = resolveTargetTile(state)
    DeviceControlButtons(
        tiles = state.tiles,
        targetTile = targetTile,
        hasSelectedTile = state.selectedDeviceId != null,
        rowHeight = rowHeight,
        modifier = GlanceModifier.fillMaxSize(),
    )
}
