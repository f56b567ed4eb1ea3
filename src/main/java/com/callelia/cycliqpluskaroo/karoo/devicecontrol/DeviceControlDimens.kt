/*
 * Holds the dp and sp sizes for the device control tile. Several values alias others: ROW_SPACING
 * also sets TEXT_SPACER and ICON_TEXT_SPACER, and ROOT_PADDING also sets LINE_SPACER and
 * BUTTON_INNER_PADDING.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Visual sizing for the device control tile.
 */
internal object DeviceControlDimens {
    val ROOT_PADDING = 6.dp
    val TILE_PADDING = 7.dp
    val ROW_SPACING = 2.dp
    val NAME_TEXT = 26.sp
    val SUBTEXT = 19.sp
    val TEXT_SPACER = ROW_SPACING
    val LINE_SPACER = ROOT_PADDING
    val ICON_TEXT_SPACER = TEXT_SPACER
    val BATTERY_ICON = 39.dp
    val STATUS_ICON = 33.dp
    val BUTTON_ROW_PADDING = 0.dp
    val BUTTON_CELL_PADDING = BUTTON_ROW_PADDING
    val BUTTON_SIZE = 56.dp
    val BUTTON_ICON = 55.dp
    val BUTTON_INNER_PADDING = LINE_SPACER
    val BUTTON_RADIUS = 8.dp
    val BUTTON_BORDER = 4.dp
}
