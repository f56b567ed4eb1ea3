/*
 * Turns each device control state into a Glance layout rendered as RemoteViews for the Karoo
 * device controls field. DeviceControlViewProvider.provideView maps every emitted state through
 * toUiState. toUiState keeps the front and back devices whose model is configured in DeviceStore,
 * turns them into tiles, and reconciles the selection saved in DeviceControlPreferences, writing
 * it back whenever the resolved selection differs. DeviceControlView stacks the tiles and a body
 * area. The status, icon and tint helpers derive what a tile or button shows from its
 * DeviceTileState. Every tap becomes an Action from deviceControlAction, which starts
 * DeviceControlActionActivity with the action name and any extras that are set.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.widget.RemoteViews

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.ExperimentalGlanceRemoteViewsApi
import androidx.glance.appwidget.GlanceRemoteViews
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import com.callelia.cycliqpluskaroo.R
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.device.DeviceConnectionState
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceRole
import com.callelia.cycliqpluskaroo.data.device.DeviceState
import com.callelia.cycliqpluskaroo.data.device.DeviceStore
import com.callelia.cycliqpluskaroo.data.device.DeviceType
import com.callelia.cycliqpluskaroo.data.device.LightMode
import com.callelia.cycliqpluskaroo.data.device.RecordingState
import com.callelia.cycliqpluskaroo.data.device.DeviceControlState
import com.callelia.cycliqpluskaroo.data.device.DeviceControlStateProvider
import com.callelia.cycliqpluskaroo.karoo.devicecontrol.actions.DeviceControlActionActivity
import com.callelia.cycliqpluskaroo.karoo.devicecontrol.actions.DeviceControlBroadcast
import com.callelia.cycliqpluskaroo.utils.DevMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import timber.log.Timber

// Keeps the stored selection if it is still shown, otherwise falls back to a tile of the same device type.
private fun resolveSelection(
    selected: DeviceId?,
    tiles: List<DeviceTileState>,
): DeviceId? {
    // An empty tile list yields null even when a selection is stored, so toUiState clears the
    // stored id.
    if (tiles.isEmpty()) return null
    if (selected == null) return null
    // Exact id match first, then any tile of the same device type. Example: stored FLY6 uid "a"
    // with only a FLY6 tile "b" shown resolves to "b", and toUiState then saves "b".
    return tiles.firstOrNull { it.deviceId == selected }?.deviceId
        ?: tiles.firstOrNull { it.deviceId.deviceType == selected.deviceType }?.deviceId
}

/**
 * Runs on every state emission. It reads DeviceStore and preferences, and may write preferences as
 * a side effect.
 */
internal fun DeviceControlState.toUiState(context: Context): DeviceControlUiState {
    val configuredTypes = configuredDeviceTypes(context)
    // Front is listed before back, so tile order and the fallback target in resolveTargetTile
    // follow that order.
    val tiles = listOf(front, back)
        .filter { it.deviceModel in configuredTypes }
        .map { device -> device.toTileState() }
    // Comparing by uid means preferences are written only on a real change, including writing null
    // when nothing resolves.
    val selectedStored = DeviceControlPreferences.getSelectedDeviceId(context)
    val selected = resolveSelection(selectedStored, tiles)
    if (selected?.uid != selectedStored?.uid) {
        DeviceControlPreferences.setSelectedDeviceId(context, selected)
    }
    return DeviceControlUiState(tiles = tiles, selectedDeviceId = selected)
}

/**
 * recording and lightOn stay null while the device has not reported them, so callers treat only
 * true as recording. lightOn is false only for CAMERA_ONLY.
 */
private fun DeviceState.toTileState(): DeviceTileState {
    return DeviceTileState(
        deviceId = deviceId,
        name = displayNameFor(this),
        connectionState = deviceState,
        connectionStatus = deviceState.toConnectionStatus(),
        initReady = initReady,
        batteryPercent = batteryLevel,
        recording = recordingState?.let { it == RecordingState.ON },
        lightMode = lightMode?.value,
        lightOn = lightMode?.let { it != LightMode.CAMERA_ONLY },
    )
}

/**
 * NOT_RESPONDING and OFF both become CLOSED. DISCONNECTED, SKIPPED and UNPAIRED all become
 * INVALID, which DeviceControlButtons drops from its aggregate counts and id lists.
 */
private fun DeviceConnectionState.toConnectionStatus(): ConnectionStatus {
    return when (this) {
        DeviceConnectionState.CONNECTING,
        DeviceConnectionState.TURNING_ON -> ConnectionStatus.CONNECTING
        DeviceConnectionState.ON -> ConnectionStatus.ESTABLISHED
        DeviceConnectionState.NOT_RESPONDING -> ConnectionStatus.CLOSED
        DeviceConnectionState.OFF -> ConnectionStatus.CLOSED
        DeviceConnectionState.DISCONNECTED -> ConnectionStatus.INVALID
        DeviceConnectionState.SKIPPED,
        DeviceConnectionState.UNPAIRED -> ConnectionStatus.INVALID
    }
}

/**
 * The two known models always show their fixed short name. Any other model shows its own
 * deviceName, or the role-based default when that is null, uppercased. Example: deviceName "rear"
 * becomes "REAR".
 */
private fun displayNameFor(state: DeviceState): String {
    val base = defaultNameFor(state)
    return when (state.deviceModel) {
        DeviceType.FLY6_PRO -> base
        DeviceType.FLY12_SPORT -> base
        else -> (state.deviceName ?: base).uppercase()
    }
}

/**
 * The inner when has no else, so it must cover every DeviceRole. Adding a role means adding a
 * branch here.
 */
private fun defaultNameFor(state: DeviceState): String {
    return when (state.deviceModel) {
        DeviceType.FLY6_PRO -> "FLY6"
        DeviceType.FLY12_SPORT -> "FLY12"
        else -> when (state.role) {
            DeviceRole.BACKLIGHT -> "FLY6"
            DeviceRole.FRONTLIGHT -> "FLY12"
        }
    }
}

/**
 * Models with a null deviceType are dropped. Any exception gives an empty set, which removes every
 * tile, so the view shows DeviceControlHint and the stored selection is cleared.
 */
private fun configuredDeviceTypes(context: Context): Set<DeviceType> {
    return try {
        DeviceStore(context).getDevices().mapNotNull { it.deviceType }.toSet()
    } catch (e: Exception) {
        Timber.w(e, "Failed to load configured devices from DeviceStore")
        emptySet()
    }
}

/**
 * Returns the selected tile if it is still listed, otherwise the first tile. It is null only when
 * there are no tiles.
 */
internal fun resolveTargetTile(state: DeviceControlUiState): DeviceTileState? {
    val selectedDeviceId = state.selectedDeviceId
    return selectedDeviceId?.let { id -> state.tiles.firstOrNull { it.deviceId == id } }
        ?: state.tiles.firstOrNull()
}

/**
 * The raw connection state is checked before the derived status. That is why SKIPPED shows
 * "DISCONNECTED" and UNPAIRED shows "CONNECTING..." although both map to INVALID.
 */
internal fun resolveStatusLine(tile: DeviceTileState): String {
    if (tile.connectionState == DeviceConnectionState.TURNING_ON) return "TURNING ON..."
    if (tile.connectionState == DeviceConnectionState.NOT_RESPONDING || tile.connectionState == DeviceConnectionState.OFF) return "DEVICE OFF"
    if (tile.connectionState == DeviceConnectionState.SKIPPED) return "DISCONNECTED"
    if (tile.connectionState == DeviceConnectionState.UNPAIRED) return "CONNECTING..."
    // Example: ESTABLISHED with initReady, recording true and the FLASH_HIGH value gives "FLASH
    // HIGH". The same tile with recording null gives "NOT RECORDING". toTileState never yields
    // NEW, but the when must still cover it.
    return when (tile.connectionStatus) {
        ConnectionStatus.CLOSED -> "DEVICE OFF"
        ConnectionStatus.INVALID -> "FAILED. TAP TO RETRY..."
        ConnectionStatus.CONNECTING,
        ConnectionStatus.NEW -> "CONNECTING..."
        ConnectionStatus.ESTABLISHED -> {
            when {
                !tile.initReady -> "LOADING..."
                tile.recording == true -> lightModeLabel(tile.lightMode)
                else -> "NOT RECORDING"
            }
        }
    }
}

/**
 * A null mode or a value outside these eight gives "LOADING...".
 */
private fun lightModeLabel(mode: Int?): String {
    return when (mode) {
        LightMode.CAMERA_ONLY.value -> "CAMERA ONLY"
        LightMode.CONSTANT_HIGH.value -> "CONST HIGH"
        LightMode.CONSTANT_LOW.value -> "CONST LOW"
        LightMode.FLASH_HIGH.value -> "FLASH HIGH"
        LightMode.FLASH_LOW.value -> "FLASH LOW"
        LightMode.PULSE_HIGH.value -> "PULSE HIGH"
        LightMode.PULSE_LOW.value -> "PULSE LOW"
        LightMode.ORGANIC.value -> "ORGANIC"
        else -> "LOADING..."
    }
}

/**
 * Centred bold message filling the field, black by day and white by night.
 */
@Composable
internal fun NeedsWholePageView(message: String) {
    Column(
        modifier = GlanceModifier.fillMaxSize().padding(DeviceControlDimens.ROOT_PADDING),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = message,
            style = TextStyle(
                color = ColorProvider(day = Color.Black, night = Color.White),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
        )
    }
}

/**
 * The whole tile is one tap target that sends "select_device" with the tile's uid and connection
 * status. When selected, all three content colours switch to one fixed dark colour drawn on the
 * selected background.
 */
@Composable
internal fun DeviceTile(
    tile: DeviceTileState,
    selected: Boolean,
    modifier: GlanceModifier,
    isNightMode: Boolean,
    flashOn: Boolean,
) {
    val tileAction = deviceControlAction(
        "select_device",
        deviceId = tile.deviceId.uid,
        connectionStatus = tile.connectionStatus,
    )

    val colors = DeviceControlTheme()
    val tileBg = if (selected) colors.tileSelectedBackground else colors.tileBackground
    val selectedContentColor = ColorProvider(Color(0xFF1C262D))
    val deviceNameColor = if (selected) selectedContentColor else colors.primaryText
    val connectionColor = if (selected) selectedContentColor else colors.secondaryText
    val batteryColor = if (selected) selectedContentColor else colors.primaryText

    Column(
        modifier = modifier
            .background(tileBg)
            .cornerRadius(DeviceControlDimens.BUTTON_RADIUS)
            .clickable(tileAction)
            .padding(DeviceControlDimens.TILE_PADDING),
    ) {
        Column(modifier = GlanceModifier.fillMaxSize()) {
            DeviceTileContent(
                tile = tile,
                primaryText = deviceNameColor,
                secondaryText = connectionColor,
                iconColor = batteryColor,
                selected = selected,
                isNightMode = isNightMode,
                flashOn = flashOn,
            )
        }
    }
}

/**
 * actionProvider is called only when the button is enabled, and a null Action leaves the button
 * inert. overrideIconColor wins over both the enabled and the disabled tint.
 */
@Composable
internal fun ActionButton(
    icon: Int,
    enabled: Boolean,
    debugLabel: String,
    overrideIconColor: ColorProvider? = null,
    modifier: GlanceModifier,
    actionProvider: () -> Action?,
) {
    val colors = DeviceControlTheme()
    val bg = if (enabled) {
        colors.buttonBackground
    } else {
        colors.buttonDisabledBackground
    }
    val iconTint = overrideIconColor ?: if (enabled) {
        colors.buttonIcon
    } else {
        colors.buttonIconDisabled
    }

    // The border is the outer column's colour showing through the inner column's padding. Its
    // radius is the inner radius plus the border width, so the two corners stay concentric.
    Column(
        modifier = modifier
            .background(colors.buttonBorder)
            .cornerRadius(DeviceControlDimens.BUTTON_RADIUS + DeviceControlDimens.BUTTON_BORDER)
            .then(
                if (enabled) {
                    val action = actionProvider()
                    if (action != null) {
                        GlanceModifier.clickable(action)
                    } else {
                        GlanceModifier
                    }
                } else {
                    // Disabled buttons stay tappable in developer mode to report which button was hit.
                    if (DevMode.isEnabled(LocalContext.current)) {
                        GlanceModifier.clickable(deviceControlAction("debug", debugLabel = debugLabel))
                    } else {
                        GlanceModifier
                    }
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = GlanceModifier.fillMaxSize()
                .padding(DeviceControlDimens.BUTTON_BORDER)
                .background(bg)
                .cornerRadius(DeviceControlDimens.BUTTON_RADIUS),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DeviceControlActionButtonIcon(
                icon = icon,
                resolvedTint = iconTint,
            )
        }
    }
}

/**
 * Aggregates the tiles into the flags and id lists that DeviceControlButtonsRow needs, alongside
 * the target tile's own connection and recording flags.
 */
@Composable
internal fun DeviceControlButtons(
    tiles: List<DeviceTileState>,
    targetTile: DeviceTileState?,
    hasSelectedTile: Boolean,
    rowHeight: Dp,
    modifier: GlanceModifier,
) {
    // hasTarget and hasTargetDevice are mutually exclusive: the first applies only with an explicit
    // selection and the second only without one.
    val hasTarget = hasSelectedTile && targetTile != null
    val hasTargetDevice = !hasSelectedTile && targetTile != null
    val targetConnected = targetTile?.connectionStatus == ConnectionStatus.ESTABLISHED
    val targetRecording = targetTile?.recording == true

    // INVALID tiles take no part in any aggregate, so an unpaired or failed device neither blocks
    // "all connected" nor receives bulk commands.
    val validTiles = tiles.filter { it.connectionStatus != ConnectionStatus.INVALID }
    val connectedTiles = validTiles.filter { it.connectionStatus == ConnectionStatus.ESTABLISHED }
    val anyConnected = connectedTiles.isNotEmpty()
    // Example: one ESTABLISHED and one CLOSED tile give anyConnected true, allConnected false and
    // allOff false.
    val allConnected = anyConnected && validTiles.isNotEmpty() && validTiles.all { it.connectionStatus == ConnectionStatus.ESTABLISHED }
    val allOff = validTiles.isNotEmpty() && validTiles.all { it.connectionStatus == ConnectionStatus.CLOSED }
    // When allConnected holds, connectedTiles equals validTiles. Both recording flags are
    // therefore false whenever any valid tile is not connected, and a null recording counts as not
    // recording.
    val allConnectedRecording = allConnected && connectedTiles.all { it.recording == true }
    val allConnectedNotRecording = allConnected && connectedTiles.all { it.recording != true }

    // Bulk recording ids cover only connected devices, while control ids cover every non-INVALID
    // device.
    val recordAllIds = connectedTiles.map { it.deviceId.uid }
    val allDeviceIds = validTiles.map { it.deviceId.uid }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .padding(DeviceControlDimens.BUTTON_ROW_PADDING),
        horizontalAlignment = Alignment.Start,
        verticalAlignment = Alignment.Top,
    ) {
        DeviceControlButtonsRow(
            hasSelectedTile = hasTarget,
            showLockPhoto = hasTargetDevice,
            isConnected = targetConnected,
            isRecording = targetRecording,
            allOff = allOff,
            allConnected = allConnected,
            noneRecordingConnected = allConnectedNotRecording,
            allRecording = allConnectedRecording,
            tile = targetTile,
            connectedUids = recordAllIds,
            controlUids = allDeviceIds,
        )
    }
}

/**
 * The tiles and the body each take an equal default weight. With two tiles that gives thirds.
 */
@Composable
private fun DeviceControlView(
    state: DeviceControlUiState,
    rowHeight: Dp,
    isNightMode: Boolean,
    flashOn: Boolean,
) {
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(DeviceControlDimens.ROOT_PADDING),
    ) {
        if (state.tiles.isEmpty()) {
            Column(
                modifier = GlanceModifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                DeviceControlHint()
            }
        } else {
            state.tiles.forEach { tile ->
                Column(modifier = GlanceModifier.fillMaxWidth().defaultWeight().padding(DeviceControlDimens.ROW_SPACING)) {
                    DeviceControlViewTile(
                        tile = tile,
                        state = state,
                        isNightMode = isNightMode,
                        flashOn = flashOn,
                    )
                }
            }
            // With a single tile, a weighted spacer takes the missing share, so the tile and the
            // body keep the one-third heights that rowHeight assumes.
            if (state.tiles.size == 1) {
                Spacer(modifier = GlanceModifier.fillMaxWidth().defaultWeight())
            }

            Column(modifier = GlanceModifier.fillMaxWidth().defaultWeight().padding(DeviceControlDimens.ROW_SPACING)) {
                DeviceControlBody(state = state, rowHeight = rowHeight)
            }
        }
    }
}

/**
 * Each extra is added only when its argument is non-null, so the receiving activity can tell an
 * absent value from false. The explicit class name routes the intent to
 * DeviceControlActionActivity in this package.
 */
internal fun deviceControlAction(
    action: String,
    deviceId: String? = null,
    uids: List<String>? = null,
    recording: Boolean? = null,
    lightOn: Boolean? = null,
    connected: Boolean? = null,
    debugLabel: String? = null,
    connectionStatus: ConnectionStatus? = null,
): Action {
    val intent = Intent(DeviceControlBroadcast.ACTION)
        .setClassName(
            "com.callelia.cycliqpluskaroo",
            DeviceControlActionActivity::class.java.name,
        )
    intent.putExtra(DeviceControlBroadcast.EXTRA_ACTION, action)
    deviceId?.let { intent.putExtra(DeviceControlBroadcast.EXTRA_DEVICE_ID, it) }
    uids?.let { intent.putStringArrayListExtra(DeviceControlBroadcast.EXTRA_DEVICE_IDS, ArrayList(it)) }
    recording?.let { intent.putExtra(DeviceControlBroadcast.EXTRA_RECORDING, it) }
    lightOn?.let { intent.putExtra(DeviceControlBroadcast.EXTRA_LIGHT_ON, it) }
    connected?.let { intent.putExtra(DeviceControlBroadcast.EXTRA_DEVICE_ON, it) }
    debugLabel?.let { intent.putExtra(DeviceControlBroadcast.EXTRA_DEBUG, it) }
    // The status travels as its value, not as the enum itself.
    connectionStatus?.let { intent.putExtra(DeviceControlBroadcast.EXTRA_CONNECTION_STATUS, it.value) }
    return actionStartActivity(intent)
}

/**
 * A null percent shows the unknown icon. Example: 85 gives ic_battery_5 and 25 gives ic_battery_1.
 * Values above 100, or below 20 including negatives, give ic_battery_0.
 */
internal fun batteryIconFor(percent: Int?, connectionStatus: ConnectionStatus): Int {
    if (percent == null) return R.drawable.ic_battery_unknown
    return when (percent) {
        in 80..100 -> R.drawable.ic_battery_5
        in 70..79 -> R.drawable.ic_battery_4
        in 50..69 -> R.drawable.ic_battery_3
        in 30..49 -> R.drawable.ic_battery_2
        in 20..29 -> R.drawable.ic_battery_1
        else -> R.drawable.ic_battery_0
    }
}

/**
 * The dark icon variants are used only at night on an unselected tile. A selected tile keeps the
 * light variants even at night.
 */
internal fun recordingIconFor(isNightMode: Boolean, selected: Boolean, flashOn: Boolean): Int {
    return if (isNightMode && !selected) {
        if (flashOn) {
            R.drawable.ic_camera_recording_dark_on
        } else {
            R.drawable.ic_camera_recording_dark_off
        }
    } else {
        if (flashOn) {
            R.drawable.ic_camera_recording_light_on
        } else {
            R.drawable.ic_camera_recording_light_off
        }
    }
}

/**
 * Below 30 gives one fixed tint and 30 to 44 another. Example: 44 takes the second, while 45 and
 * null keep the fallback.
 */
internal fun batteryTintFor(percent: Int?, fallback: ColorProvider): ColorProvider {
    return when {
        percent == null -> fallback
        percent < 30 -> ColorProvider(Color(0xFFFF4438))
        percent < 45 -> ColorProvider(Color(0xFFFF9501))
        else -> fallback
    }
}

/**
 * The views of the graphical "Device controls" field: each state of [stateProvider] composed into
 * RemoteViews of [DeviceControlView] at the field's size.
 */
class DeviceControlViewProvider(
    private val context: Context,
    private val stateProvider: DeviceControlStateProvider,
) {
    /**
     * For each emitted state, the selection, night mode and flash phase are recomputed and the
     * whole layout is composed again at the given size.
     */
    @OptIn(ExperimentalGlanceRemoteViewsApi::class)
    fun provideView(size: DpSize): Flow<RemoteViews> = stateProvider.state.map { state ->
        val uiState = state.toUiState(context)
        // The infix and binds tighter than ==, so the night bits of uiMode are masked first and
        // then compared.
        val isNightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // Every state is a new version (the selection monitor adds one a second): the recording
        // icon flashes with them. The tiles and the buttons share the height in thirds.
        val flashOn = state.version % 2 == 0L
        GlanceRemoteViews().compose(context, size) {
            // Example: a 240 dp tall field passes an 80 dp row height.
            DeviceControlView(uiState, size.height / 3, isNightMode, flashOn)
        }.remoteViews
    }
}
