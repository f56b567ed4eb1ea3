/*
 * Keeps one observable snapshot of a front light and a rear light and rewrites it from one of two
 * sources chosen at construction. When either device object is given, each device's own state flow
 * is copied into its side. Otherwise listeners on the service client deliver connection data and
 * preferences, which are routed by device type to the front or rear side and merged into the
 * previous state. Every write goes through update, updateFront or updateBack, which raise a
 * version counter, and start must be called before anything arrives.
 */
package com.callelia.cycliqpluskaroo.data.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.callelia.cycliqpluskaroo.ble.CalleliaDevice
import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.info.DataInfo
import com.callelia.cycliqpluskaroo.data.info.DataType
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView
import com.callelia.cycliqpluskaroo.karoo.devicecontrol.DeviceControlPreferences
import com.callelia.cycliqpluskaroo.karoo.service.ServiceClient
import java.util.function.BiConsumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Builds and updates DeviceControlState from ConnectionDataInfo updates.
 */
class DeviceControlStateProvider private constructor(
    private val context: Context,
    private val serviceClient: ServiceClient?,
    private val frontDevice: CalleliaDevice?,
    private val backDevice: CalleliaDevice?,
    private val scope: CoroutineScope?
) {
    /**
     * True as soon as either device object is given; for example a front device with a null rear
     * device still selects direct flow, and the rear side then keeps its default.
     */
    private val useDirectFlow = frontDevice != null || backDevice != null
    /**
     * These ids are used for the initial state only when no device object supplies its own id.
     */
    private val frontDeviceId = DeviceId.fromBle("front-light", DeviceType.FLY12_SPORT.value)
    private val backDeviceId = DeviceId.fromBle("rear-light", DeviceType.FLY6_PRO.value)

    /**
     * Both sides are filled from the start with fixed names and models, so readers never see an
     * empty side before the first update.
     */
    private val _state = MutableStateFlow(
        DeviceControlState(
            front = DeviceState(
                deviceId = frontDevice?.deviceId ?: frontDeviceId,
                deviceName = "Fly12 Sport",
                deviceModel = DeviceType.FLY12_SPORT,
                role = DeviceRole.FRONTLIGHT
            ),
            back = DeviceState(
                deviceId = backDevice?.deviceId ?: backDeviceId,
                deviceName = "Fly6 Pro",
                deviceModel = DeviceType.FLY6_PRO,
                role = DeviceRole.BACKLIGHT
            )
        )
    )
    val state: StateFlow<DeviceControlState> = _state.asStateFlow()

    /**
     * Bound to the main looper, so the selection task always runs on the main thread.
     */
    private val selectionHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while the task is scheduled; startSelectionMonitor uses it to avoid
     * scheduling a second task.
     */
    private var selectionCheck: Runnable? = null

    /**
     * No devices are passed, so useDirectFlow is false and state comes only from the service
     * client listeners.
     */
    constructor(context: Context, serviceClient: ServiceClient) :
        this(context, serviceClient, null, null, null)

    /**
     * If both devices are null here, useDirectFlow is false and serviceClient is null, so start
     * only starts the selection timer.
     */
    constructor(
        context: Context,
        frontDevice: CalleliaDevice?,
        backDevice: CalleliaDevice?,
        scope: CoroutineScope
    ) : this(context, null, frontDevice, backDevice, scope)

    fun stateFlow(): StateFlow<DeviceControlState> = state

    fun start() {
        Timber.i("DeviceControlStateProvider: start listeners (directFlow=$useDirectFlow)")
        if (useDirectFlow) {
            startDirectFlowCollection()
        } else {
            // In this branch serviceClient is null only when the direct constructor got two null
            // devices; the safe calls then register nothing.
            serviceClient?.registerConnectionDataInfoWeakListener(connectionDataInfoListener)
            serviceClient?.registerUnfilteredDevicePreferencesWeakListener(devicePreferencesListener)
        }
        startSelectionMonitor()
    }

    /**
     * In direct mode only the timer stops here; the collecting coroutines keep running until the
     * given scope ends.
     */
    fun stop() {
        Timber.i("DeviceControlStateProvider: stop listeners (directFlow=$useDirectFlow)")
        if (!useDirectFlow) {
            serviceClient?.unregisterConnectionDataInfoWeakListener(connectionDataInfoListener)
            serviceClient?.unregisterUnfilteredDevicePreferencesWeakListener(devicePreferencesListener)
        }
        stopSelectionMonitor()
    }

    /**
     * The version is taken from the current state, not from the lambda's result, so any version
     * the lambda sets is overwritten. MutableStateFlow.update may run the lambda more than once
     * under contention, so it should have no side effects.
     */
    fun update(update: (DeviceControlState) -> DeviceControlState) {
        _state.update { current ->
            update(current).copy(version = current.version + 1)
        }
    }

    /**
     * Replaces only the front side; for example version 4 becomes 5 while the back side is left
     * unchanged.
     */
    fun updateFront(update: (DeviceState) -> DeviceState) {
        _state.update { current ->
            current.copy(front = update(current.front), version = current.version + 1)
        }
    }

    fun updateBack(update: (DeviceState) -> DeviceState) {
        _state.update { current ->
            current.copy(back = update(current.back), version = current.version + 1)
        }
    }

    private fun startSelectionMonitor() {
        if (selectionCheck != null) return
        // Re-reads the selected device every second and bumps the state version
        val task = object : Runnable {
            override fun run() {
                // The returned id is not used; the following update { it } changes only the
                // version, which forces a new emission every tick.
                DeviceControlPreferences.getSelectedDeviceId(context)
                update { it }
                // The task reposts itself, so it repeats every second until stopSelectionMonitor
                // removes it.
                selectionHandler.postDelayed(this, 1000L)
            }
        }
        selectionCheck = task
        selectionHandler.postDelayed(task, 1000L)
    }

    private fun stopSelectionMonitor() {
        selectionCheck?.let { selectionHandler.removeCallbacks(it) }
        selectionCheck = null
    }

    /**
     * Only FLY12_SPORT goes to the front and FLY6_PRO to the back; data for any other type is
     * dropped without an update.
     */
    fun handleConnectionDataInfo(deviceId: DeviceId, connectionDataInfo: ConnectionDataInfo) {
        when (deviceId.deviceType) {
            DeviceType.FLY12_SPORT -> updateFront { previous ->
                applyConnectionInfo(previous, deviceId, connectionDataInfo)
            }

            DeviceType.FLY6_PRO -> updateBack { previous ->
                applyConnectionInfo(previous, deviceId, connectionDataInfo)
            }

            else -> Unit
        }
    }

    fun applyConnectionInfo(
        previous: DeviceState,
        deviceId: DeviceId,
        connectionDataInfo: ConnectionDataInfo
    ): DeviceState {
        // This is null when there is no data yet (a null data map), DEVICE_STATE is absent or holds
        // another type. In that case every field below keeps its previous value.
        val deviceInfo = extractValue<DeviceStateInfo>(connectionDataInfo.dataMap?.get(DataType.DEVICE_STATE))

        // When info is present the mask is decoded again in full, so a cleared bit turns its mode
        // off.
        val lightPattern = deviceInfo?.let { parseLightPattern(it.lightPatternMask) }
            ?: previous.lightPattern

        val batteryState = deviceInfo?.let { mapBatteryState(it.batteryState) }
            ?: previous.batteryState

        // Only a known BLE mode replaces the previous one.
        val bleMode = deviceInfo?.takeIf { it.isBleModeKnown }?.let {
            if (it.isBleAlwaysOn) BleMode.ALWAYS_ON else BleMode.WHEN_ON
        }

        // Any value other than ON or OFF gives null, which keeps the previous recording state in
        // the copy below.
        val recordingState = deviceInfo?.let {
            when (it.recordingState) {
                DeviceStateInfo.RECORDING_ON -> RecordingState.ON
                DeviceStateInfo.RECORDING_OFF -> RecordingState.OFF
                else -> null
            }
        }

        // A null result from fromValue keeps the previous mode.
        val lightMode = deviceInfo?.let { LightMode.fromValue(it.lightMode) }
            ?: previous.lightMode

        val batteryLevel = deviceInfo?.let {
            // A negative level keeps the previous one; for example -1 keeps 80, while 0 replaces
            // it with 0.
            if (it.batteryLevel >= 0) it.batteryLevel else previous.batteryLevel
        } ?: previous.batteryLevel

        // The id and model always come from the incoming id, and deviceState is recomputed even
        // with no info. For the two time fields, zero or negative values keep the previous time.
        return previous.copy(
            deviceId = deviceId,
            deviceModel = deviceId.deviceType,
            deviceState = toDeviceConnectionState(connectionDataInfo.connectionStatus, deviceInfo),
            recordingState = recordingState ?: previous.recordingState,
            lightPattern = lightPattern,
            lightMode = lightMode,
            batteryLevel = batteryLevel,
            batteryState = batteryState,
            isSynced = deviceInfo?.isSynced ?: previous.isSynced,
            bleMode = bleMode ?: previous.bleMode,
            btVersion = deviceInfo?.btVersion ?: previous.btVersion,
            dspVersion = deviceInfo?.dspVersion ?: previous.dspVersion,
            hasSentLowBattery = deviceInfo?.isHasSentLowBattery ?: previous.hasSentLowBattery,
            incidentModeTriggered = deviceInfo?.isIncidentModeTriggered ?: previous.incidentModeTriggered,
            // firstBatteryCheck is true while the first battery check is still to come.
            firstBatteryCheck = deviceInfo?.let { !it.isFirstBatteryCheckComplete } ?: previous.firstBatteryCheck,
            initReady = deviceInfo?.isInitReady ?: previous.initReady,
            firstResponseTimeMs = deviceInfo?.firstResponseTimeMs?.takeIf { it > 0 } ?: previous.firstResponseTimeMs,
            powerOffQueued = deviceInfo?.isPowerOffQueued ?: previous.powerOffQueued,
            syncTimeMs = deviceInfo?.lastSyncTimeMs?.takeIf { it > 0 } ?: previous.syncTimeMs
        )
    }

    /**
     * Changes only the id, name and model; the connection fields set by applyConnectionInfo are
     * kept.
     */
    fun applyPreferencesFront(
        deviceId: DeviceId,
        preferences: DevicePreferencesView,
        previous: DeviceState
    ): DeviceState {
        return previous.copy(
            deviceId = deviceId,
            deviceName = preferences.getName(context),
            deviceModel = deviceId.deviceType
        )
    }

    /**
     * Does the same work as applyPreferencesFront, for the rear side.
     */
    fun applyPreferencesBack(
        deviceId: DeviceId,
        preferences: DevicePreferencesView,
        previous: DeviceState
    ): DeviceState {
        return previous.copy(
            deviceId = deviceId,
            deviceName = preferences.getName(context),
            deviceModel = deviceId.deviceType
        )
    }

    private fun startDirectFlowCollection() {
        // The scope is non-null only with the direct constructor; without it nothing is collected.
        val scope = this.scope ?: return
        frontDevice?.let { device ->
            scope.launch {
                // Each emitted state replaces the whole front side, so none of the merge rules in
                // applyConnectionInfo apply here.
                device.state.collect { deviceState ->
                    updateFront { deviceState }
                }
            }
        }
        backDevice?.let { device ->
            scope.launch {
                device.state.collect { deviceState ->
                    updateBack { deviceState }
                }
            }
        }
    }

    /**
     * A value of another type gives null instead of throwing, because of the safe cast.
     */
    private inline fun <reified T> extractValue(dataInfo: DataInfo?): T? {
        return dataInfo?.value as? T
    }

    /**
     * Bits above 7 are ignored. For example mask 5 (binary 101) gives ORGANIC and CONSTANT_HIGH
     * true and every other mode false.
     */
    private fun parseLightPattern(mask: Int): Map<LightMode, Boolean> {
        // Bit 0 is the organic mode; bits 1..7 follow the remaining modes in order
        return mapOf(
            LightMode.CAMERA_ONLY to isBitSet(mask, 1),
            LightMode.CONSTANT_HIGH to isBitSet(mask, 2),
            LightMode.CONSTANT_LOW to isBitSet(mask, 3),
            LightMode.FLASH_HIGH to isBitSet(mask, 4),
            LightMode.FLASH_LOW to isBitSet(mask, 5),
            LightMode.PULSE_HIGH to isBitSet(mask, 6),
            LightMode.PULSE_LOW to isBitSet(mask, 7),
            LightMode.ORGANIC to isBitSet(mask, 0)
        )
    }

    private fun isBitSet(mask: Int, bit: Int): Boolean {
        // For example mask 6 with bit 1: 6 shr 1 is 3, and 3 and 1 is 1, so the result is true.
        return (mask shr bit and 0x1) == 1
    }

    /**
     * Unrecognised values map to UNKNOWN instead of keeping the previous state, so they overwrite
     * it.
     */
    private fun mapBatteryState(value: Int): BatteryState {
        return when (value) {
            DeviceStateInfo.BATTERY_STATE_CHARGING -> BatteryState.CHARGING
            DeviceStateInfo.BATTERY_STATE_LOW -> BatteryState.LOW
            DeviceStateInfo.BATTERY_STATE_VERY_LOW -> BatteryState.VERY_LOW
            DeviceStateInfo.BATTERY_STATE_ALERT -> BatteryState.ALERT
            DeviceStateInfo.BATTERY_STATE_NORMAL -> BatteryState.NORMAL
            else -> BatteryState.UNKNOWN
        }
    }

    private fun toDeviceConnectionState(
        status: ConnectionStatus,
        deviceInfo: DeviceStateInfo?
    ): DeviceConnectionState {
        // initState overrides the status only while ESTABLISHED: turning on, or not responding
        // (the light is off but the link is up). Any other initState falls through and maps to ON.
        if (status == ConnectionStatus.ESTABLISHED) {
            when (deviceInfo?.initState) {
                DeviceStateInfo.INIT_STATE_TURNING_ON -> return DeviceConnectionState.TURNING_ON
                DeviceStateInfo.INIT_STATE_NOT_RESPONDING -> return DeviceConnectionState.NOT_RESPONDING
            }
        }
        // For example ESTABLISHED with no info maps to ON, and CLOSED maps to OFF whatever the
        // initState.
        return when (status) {
            ConnectionStatus.NEW, ConnectionStatus.CONNECTING -> DeviceConnectionState.CONNECTING
            ConnectionStatus.ESTABLISHED -> DeviceConnectionState.ON
            ConnectionStatus.CLOSED -> DeviceConnectionState.OFF
            ConnectionStatus.INVALID -> DeviceConnectionState.DISCONNECTED
        }
    }

    /**
     * Kept as a field so the same instance is passed to both register and unregister.
     */
    private val connectionDataInfoListener = BiConsumer<DeviceId, ConnectionDataInfo> { deviceId, info ->
        handleConnectionDataInfo(deviceId, info)
    }

    private val devicePreferencesListener = BiConsumer<DeviceId, DevicePreferencesView> { deviceId, preferences ->
        handlePreferencesChange(deviceId, preferences)
    }

    /**
     * Uses the same routing as handleConnectionDataInfo; preferences for other device types are
     * ignored.
     */
    fun handlePreferencesChange(deviceId: DeviceId, preferences: DevicePreferencesView) {
        when (deviceId.deviceType) {
            DeviceType.FLY12_SPORT -> {
                updateFront { previous -> applyPreferencesFront(deviceId, preferences, previous) }
            }

            DeviceType.FLY6_PRO -> {
                updateBack { previous -> applyPreferencesBack(deviceId, preferences, previous) }
            }

            else -> Unit
        }
    }
}
