/*
 * Picks the icon, label, enabled flag and click action for a two-button row from flags describing
 * either the selected tile or the whole group of device tiles, then draws each button through
 * ActionButton. Each button is chosen by a when chain where the first matching branch wins, so
 * selected-tile branches override group branches, which in turn override the per-tile fallback.
 * The right button and its spacer are drawn only when showRightButton holds.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.padding
import androidx.glance.layout.width
import com.callelia.cycliqpluskaroo.R

@Composable
internal fun RowScope.DeviceControlButtonsRow(
    hasSelectedTile: Boolean,
    isConnected: Boolean,
    isRecording: Boolean,
    allOff: Boolean,
    allConnected: Boolean,
    noneRecordingConnected: Boolean,
    allRecording: Boolean,
    tile: DeviceTileState?,
    showLockPhoto: Boolean,
    controlUids: List<String>,
    connectedUids: List<String>,
) {
    // defaultWeight gives each button an equal share of the row width, so a lone left button fills
    // the row when the right one is hidden.
    val buttonModifier = GlanceModifier.defaultWeight()
        .fillMaxHeight()
        .padding(DeviceControlDimens.BUTTON_CELL_PADDING)

    // Left button: context-dependent
    val leftLabel: String
    val leftEnabled: Boolean
    val leftIcon: Int
    // These are declared without values so the compiler checks that every branch below assigns all
    // four.
    val leftAction: () -> Action?
    when {
        // Single device OFF → power on
        hasSelectedTile && !isConnected -> {
            leftLabel = "power_selected_on"
            leftEnabled = true
            leftIcon = R.drawable.ic_power
            // The !! relies on a non-null tile being passed whenever hasSelectedTile is true;
            // connected passes the current state, which is off here.
            leftAction = { deviceControlAction("power", tile!!.deviceId.uid, connected = false) }
        }
        // Single device ON + recording → light control
        hasSelectedTile && isConnected && isRecording -> {
            leftLabel = "light_selected"
            leftEnabled = true
            leftIcon = R.drawable.ic_light_on
            // Passes the light's current state with null counted as off, so lightOn null gives
            // lightOn = false.
            leftAction = { deviceControlAction("light", tile!!.deviceId.uid, lightOn = tile.lightOn == true) }
        }
        // Single device ON + not recording → power off
        hasSelectedTile && isConnected && !isRecording -> {
            leftLabel = "power_selected_off"
            leftEnabled = true
            leftIcon = R.drawable.ic_power
            leftAction = { deviceControlAction("power", tile!!.deviceId.uid, connected = true) }
        }
        // Multiple devices all OFF → power all on
        allOff -> {
            // This is reached only without a selection; power-on targets every control uid, while
            // the all-off and lock actions below target connectedUids only.
            leftLabel = "power_all_on"
            leftEnabled = true
            leftIcon = R.drawable.ic_power
            leftAction = { deviceControlAction("power", uids = controlUids, connected = false) }
        }
        // Multiple devices all ON, none recording → power all off
        allConnected && noneRecordingConnected -> {
            leftLabel = "power_all_off"
            leftEnabled = true
            leftIcon = R.drawable.ic_power
            leftAction = { deviceControlAction("power", uids = connectedUids, connected = true) }
        }
        // Multiple devices all ON and all recording → lock all
        allConnected && allRecording -> {
            leftLabel = "lock_all"
            leftEnabled = true
            leftIcon = R.drawable.ic_lock
            leftAction = { deviceControlAction("lock", uids = connectedUids) }
        }
        // Mixed state or no tiles → disabled
        tile == null -> {
            // From here on, tile is smart-cast to non-null, so the later branches use
            // tile.deviceId without !!.
            leftLabel = "power_disabled"
            leftEnabled = false
            leftIcon = R.drawable.ic_power
            leftAction = { null }
        }
        // Lock/photo layout → lock, enabled only while connected
        showLockPhoto -> {
            leftLabel = "lock"
            // In the lock/photo layout a disconnected tile keeps the lock button but disables it
            // instead of switching to power.
            leftEnabled = isConnected
            leftIcon = R.drawable.ic_lock
            leftAction = { deviceControlAction("lock", tile.deviceId.uid) }
        }
        // Disconnected — power current tile on
        !isConnected -> {
            leftLabel = "power"
            leftEnabled = true
            leftIcon = R.drawable.ic_power
            // isConnected is always false in this branch, so this sends connected = false just
            // like the selected-tile power-on case.
            leftAction = { deviceControlAction("power", tile.deviceId.uid, connected = isConnected) }
        }
        // Connected → start recording
        else -> {
            leftLabel = "record_start"
            leftEnabled = true
            leftIcon = R.drawable.ic_record_circle
            leftAction = { deviceControlAction("record", tile.deviceId.uid, recording = false) }
        }
    }

    // Only the two record icons get RECORD_COLOR; every other icon passes a null tint to
    // ActionButton.
    val leftTint = when (leftIcon) {
        R.drawable.ic_record_circle, R.drawable.ic_record_square -> DeviceControlTheme.RECORD_COLOR
        else -> null
    }
    // remember is keyed on leftAction, so a new click handler is made whenever the chosen action
    // lambda changes.
    val leftOnClick = remember(leftAction) { { leftAction() } }
    ActionButton(leftIcon, leftEnabled, leftLabel, leftTint, buttonModifier, leftOnClick)

    // The right button is hidden when the selected tile is disconnected or all devices are off
    val showRightButton = if (hasSelectedTile) isConnected else !allOff

    // For example, a selected tile that is disconnected gives showRightButton false, so only the
    // power_selected_on button is drawn, with no spacer.
    if (showRightButton) {
        Spacer(
            modifier = GlanceModifier.width(2.dp).fillMaxHeight(),
        )
    }

    // Right button: record stop/start logic
    val recordLabel: String
    val recordEnabled: Boolean
    val recordIcon: Int
    val rightAction: () -> Action?
    when {
        // This is checked first so the hidden case never reaches the branches that dereference
        // tile; its values are never drawn, because the guard below skips ActionButton.
        !showRightButton -> {
            recordLabel = "hidden"
            recordEnabled = false
            recordIcon = R.drawable.ic_camera_off
            rightAction = { null }
        }
        // With a selected recording tile, the left button controls the light and this one stops
        // recording; recording = true passes the current state.
        hasSelectedTile && isConnected && isRecording -> {
            recordLabel = "record_selected_stop"
            recordEnabled = true
            recordIcon = R.drawable.ic_record_square
            rightAction = { deviceControlAction("record", tile!!.deviceId.uid, recording = true) }
        }
        hasSelectedTile && isConnected && !isRecording -> {
            recordLabel = "record_selected_start"
            recordEnabled = true
            recordIcon = R.drawable.ic_record_circle
            rightAction = { deviceControlAction("record", tile!!.deviceId.uid, recording = false) }
        }
        // Without a selection, all recording gives lock on the left and photo here, while none
        // recording gives power-off on the left and record-start here.
        allConnected && allRecording -> {
            recordLabel = "photo_all"
            recordEnabled = true
            recordIcon = R.drawable.ic_photo
            rightAction = { deviceControlAction("photo", uids = connectedUids) }
        }
        allConnected && noneRecordingConnected -> {
            recordLabel = "record_all_start"
            recordEnabled = true
            recordIcon = R.drawable.ic_record_circle
            rightAction = { deviceControlAction("record", uids = connectedUids, recording = false) }
        }
        tile == null -> {
            recordLabel = "record_disabled"
            recordEnabled = false
            recordIcon = R.drawable.ic_camera_off
            rightAction = { null }
        }
        // Lock/photo layout → photo, enabled only while connected
        showLockPhoto -> {
            recordLabel = "photo"
            recordEnabled = isConnected
            recordIcon = R.drawable.ic_photo
            rightAction = { deviceControlAction("photo", tile.deviceId.uid) }
        }
        // Disconnected → secondary power toggle
        !isConnected -> {
            recordLabel = "power_secondary"
            recordEnabled = true
            recordIcon = R.drawable.ic_power
            rightAction = { deviceControlAction("power", tile.deviceId.uid, connected = isConnected) }
        }
        // Connected → light control
        else -> {
            recordLabel = "light"
            recordEnabled = true
            recordIcon = R.drawable.ic_light_on
            rightAction = { deviceControlAction("light", tile.deviceId.uid, lightOn = tile.lightOn == true) }
        }
    }

    // Without this guard, the hidden branch's camera-off icon would be drawn as a disabled button.
    if (showRightButton) {
        val recordTint = when (recordIcon) {
            R.drawable.ic_record_circle, R.drawable.ic_record_square -> DeviceControlTheme.RECORD_COLOR
            else -> null
        }
        val rightOnClick = remember(rightAction) { { rightAction() } }
        ActionButton(recordIcon, recordEnabled, recordLabel, recordTint, buttonModifier, rightOnClick)
    }
}
