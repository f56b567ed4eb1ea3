/*
 * Draws device tiles for the control view. DeviceControlViewTile marks a tile as selected when its
 * device id equals the state's selected id, then hands it to DeviceTile. DeviceTileContent lays
 * out the tile's two rows. The battery percentage and the recording/light icons depend on the
 * connection being ESTABLISHED; otherwise the tile shows its name, a battery icon chosen from the
 * status, and the status line.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.callelia.cycliqpluskaroo.R
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.device.LightMode

/**
 * Renders a single [DeviceTile] with selection + flash state applied.
 */
@Composable
internal fun ColumnScope.DeviceControlViewTile(
    tile: DeviceTileState,
    state: DeviceControlUiState,
    isNightMode: Boolean,
    flashOn: Boolean,
) {
    // Because selected needs the ids to be equal, a null selectedDeviceId leaves every tile
    // unselected.
    DeviceTile(
        tile = tile,
        selected = tile.deviceId == state.selectedDeviceId,
        modifier = GlanceModifier.fillMaxSize(),
        isNightMode = isNightMode,
        flashOn = flashOn,
    )
}

/**
 * Content of a single device tile: the name and battery state on the first row,
 * the status line and the recording/light icons on the second.
 */
@Composable
fun ColumnScope.DeviceTileContent(
    tile: DeviceTileState,
    iconColor: ColorProvider,
    primaryText: ColorProvider,
    secondaryText: ColorProvider,
    isNightMode: Boolean,
    selected: Boolean,
    flashOn: Boolean,
) {
    Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.Vertical.Top) {
        // The name column takes the remaining width, which keeps the battery group at the right
        // end of the row.
        Column(modifier = GlanceModifier.defaultWeight()) {
            Text(
                text = tile.name,
                style = TextStyle(
                    color = primaryText,
                    fontSize = DeviceControlDimens.NAME_TEXT,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }

        // The level is kept only for an ESTABLISHED connection, so batteryIconFor and
        // batteryTintFor see null for every other status.
        val batteryLevel = if (tile.connectionStatus == ConnectionStatus.ESTABLISHED) {
            tile.batteryPercent
        } else null
        val batteryDrawable = batteryIconFor(batteryLevel, tile.connectionStatus)
        // For example, ESTABLISHED with batteryPercent 80 gives "80%". Any other status, or a null
        // percent, gives an empty string, which hides the text and its spacer while the icon is
        // still drawn.
        val batteryText = if (tile.connectionStatus == ConnectionStatus.ESTABLISHED && tile.batteryPercent != null) {
            "${tile.batteryPercent}%"
        } else ""
        val batteryTint = batteryTintFor(batteryLevel, iconColor)

        Row(
            horizontalAlignment = Alignment.Horizontal.End,
            verticalAlignment = Alignment.Vertical.CenterVertically,
        ) {
            if (batteryText.isNotEmpty()) {
                Text(
                    text = batteryText,
                    style = TextStyle(
                        color = primaryText,
                        fontSize = DeviceControlDimens.SUBTEXT,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                Spacer(modifier = GlanceModifier.width(DeviceControlDimens.ICON_TEXT_SPACER))
            }
            Image(
                provider = ImageProvider(batteryDrawable),
                contentDescription = "Battery",
                modifier = GlanceModifier.size(DeviceControlDimens.BATTERY_ICON),
                colorFilter = ColorFilter.tint(batteryTint),
            )
        }
    }

    Spacer(modifier = GlanceModifier.height(DeviceControlDimens.LINE_SPACER))

    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.Vertical.CenterVertically,
    ) {
        // defaultWeight lets the status text use the width the icon group leaves free.
        Text(
            text = resolveStatusLine(tile),
            modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(
                color = secondaryText,
                fontSize = DeviceControlDimens.SUBTEXT,
            ),
        )

        // The icons appear only after the device is connected and initReady is true.
        if (tile.connectionStatus == ConnectionStatus.ESTABLISHED && tile.initReady) {
            Row(
                horizontalAlignment = Alignment.Horizontal.End,
                verticalAlignment = Alignment.Vertical.CenterVertically,
            ) {
                // A null recording flag counts as not recording.
                val isRecording = tile.recording == true
                val isCameraMuted = !isRecording
                // The comparison is against LightMode.CAMERA_ONLY.value, so lightMode holds the
                // raw value rather than the enum.
                val isCameraOnly = isRecording && tile.lightMode == LightMode.CAMERA_ONLY.value

                // While recording, the icon depends on night mode, selection and flashOn, so the
                // indicator can change between renders as flashOn toggles.
                val recIconId = if (!isRecording) R.drawable.ic_camera_off
                else recordingIconFor(isNightMode, selected, flashOn)
                // Camera-only mode shows the light as off.
                val lightIconId = if (!isRecording || isCameraOnly) R.drawable.ic_light_off
                else R.drawable.ic_light_on

                // The muted camera icon is tinted with iconColor, while a recording icon gets no
                // color filter and keeps its own colors.
                Image(
                    provider = ImageProvider(recIconId),
                    contentDescription = "Recording",
                    modifier = GlanceModifier.size(DeviceControlDimens.STATUS_ICON),
                    colorFilter = if (isCameraMuted) ColorFilter.tint(iconColor) else null,
                )
                Spacer(modifier = GlanceModifier.width(4.dp))
                // The light icon is always tinted; for example, recording in camera-only mode
                // draws ic_light_off in iconColor.
                Image(
                    provider = ImageProvider(lightIconId),
                    contentDescription = "Light",
                    modifier = GlanceModifier.size(DeviceControlDimens.STATUS_ICON),
                    colorFilter = ColorFilter.tint(iconColor),
                )
            }
        }
    }
}
