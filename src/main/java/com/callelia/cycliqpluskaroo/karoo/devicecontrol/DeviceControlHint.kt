/*
 * Glance composable that shows one bold, centred line telling the user to open the app to add
 * devices. The text is 36sp, black by day and white by night.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.color.ColorProvider
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle

/**
 * Hint shown when there are no devices to control.
 */
@Composable
fun ColumnScope.DeviceControlHint() {
    // It is an extension on ColumnScope, so it can only be called inside a Glance Column.
    Text(
        text = "Open CalleliaPlus Karoo to add devices",
        style = TextStyle(
            color = ColorProvider(day = Color.Black, night = Color.White),
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        ),
    )
}
