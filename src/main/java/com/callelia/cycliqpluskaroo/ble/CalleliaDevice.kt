package com.callelia.cycliqpluskaroo.ble

import com.callelia.cycliqpluskaroo.data.device.BatteryState
import com.callelia.cycliqpluskaroo.data.device.BleMode
import com.callelia.cycliqpluskaroo.data.device.DeviceConnectionState
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceRole
import com.callelia.cycliqpluskaroo.data.device.DeviceState
import com.callelia.cycliqpluskaroo.data.device.LightMode
import com.callelia.cycliqpluskaroo.data.device.RecordingState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Single owner of [DeviceState] for one device.
 */
class CalleliaDevice(
    val deviceId: DeviceId,
    val role: DeviceRole
) {
    private val _state = MutableStateFlow(DeviceState(deviceId, role = role, deviceModel = deviceId.deviceType))
    val state: StateFlow<DeviceState> = _state.asStateFlow()

    private val _initPhase = MutableStateFlow<InitPhase>(InitPhase.Idle)
    val initPhase: StateFlow<InitPhase> = _initPhase.asStateFlow()

    /** Last charging value seen. Null before first [updateCharging] call and after [reset]. */
    private var previousCharging: Boolean? = null

    /**
     * Overwrites the connection state as given; transitionInitPhase may overwrite it again on the
     * next phase change.
     */
    fun updateConnectionState(connectionState: DeviceConnectionState) {
        _state.update { it.copy(deviceState = connectionState) }
    }

    fun transitionInitPhase(phase: InitPhase) {
        _initPhase.value = phase
        val isReady = phase is InitPhase.Ready
        // initReady is recomputed on every transition, so leaving Ready for any other phase clears
        // it.
        _state.update { current ->
            current.copy(
                deviceState = when {
                    // Only these phases set the connection state. Any other phase keeps the
                    // current value.
                    phase is InitPhase.AwaitingPowerOn -> DeviceConnectionState.TURNING_ON
                    phase is InitPhase.PowerOnTimeout -> DeviceConnectionState.NOT_RESPONDING
                    // Syncing already counts as ON, so the device shows as on before initReady
                    // becomes true.
                    phase is InitPhase.Syncing || isReady -> DeviceConnectionState.ON
                    else -> current.deviceState
                },
                initReady = isReady
            )
        }
    }

    fun updateBattery(level: Int, batteryState: BatteryState) {
        _state.update { it.copy(batteryLevel = level, batteryState = batteryState) }
    }

    fun updateBatteryState(batteryState: BatteryState) {
        _state.update { it.copy(batteryState = batteryState) }
    }

    /**
     * Null is stored as is and clears the value, unlike applySyncFrame, where null keeps the
     * current value.
     */
    fun updateRecording(recordingState: RecordingState?) {
        _state.update { it.copy(recordingState = recordingState) }
    }

    fun updateLightMode(mode: LightMode?) {
        _state.update { it.copy(lightMode = mode) }
    }

    fun updateLightPattern(pattern: Map<LightMode, Boolean>) {
        _state.update { it.copy(lightPattern = pattern) }
    }

    fun updateVersions(bt: String?, dsp: String?) {
        _state.update {
            // Null keeps the stored version, so this method can never clear a version once it is
            // set.
            it.copy(btVersion = bt ?: it.btVersion, dspVersion = dsp ?: it.dspVersion)
        }
    }

    fun updateBleMode(mode: BleMode?) {
        _state.update { it.copy(bleMode = mode) }
    }

    fun updateHasSentLowBattery(sent: Boolean) {
        _state.update { it.copy(hasSentLowBattery = sent) }
    }

    fun updateFirstBatteryCheck(complete: Boolean) {
        _state.update { it.copy(firstBatteryCheck = complete) }
    }

    fun updateFirstResponseTimeMs(timeMs: Long) {
        _state.update { it.copy(firstResponseTimeMs = timeMs) }
    }

    fun updateIncident(triggered: Boolean) {
        _state.update { it.copy(incidentModeTriggered = triggered) }
    }

    /** Sets charging flag; emits ChargingTransition when value changes. */
    fun updateCharging(charging: Boolean) {
        _state.update { it.copy(isCharging = charging) }
        // The first call after construction or reset only records the value and emits nothing. For
        // example, true then true then false emits a single Stopped.
        val prior = previousCharging
        previousCharging = charging
        if (prior != null && prior != charging) {
            val transition = if (charging) {
                BleDeviceEvents.ChargingTransition.Started(deviceId)
            } else {
                BleDeviceEvents.ChargingTransition.Stopped(deviceId)
            }
            // Emitted after the state update, so anyone reacting to the event already sees the new
            // isCharging.
            BleDeviceEvents.emitChargingTransition(transition)
        }
    }

    fun updateSync(synced: Boolean, timeMs: Long) {
        _state.update {
            it.copy(isSynced = synced, syncTimeMs = timeMs)
        }
    }

    fun updateSerialNumber(serial: String?) {
        _state.update { it.copy(serialNumber = serial) }
    }

    fun updatePowerOffQueued(queued: Boolean) {
        _state.update { it.copy(powerOffQueued = queued) }
    }

    /**
     * Apply a one-frame sync snapshot atomically. Null sync fields are "no new data from the head
     * unit" so they preserve the current value; non-null fields are stored directly.
     */
    fun applySyncFrame(
        recordingState: RecordingState?,
        batteryLevel: Int?,
        batteryState: BatteryState,
        lightPattern: Map<LightMode, Boolean>,
        bleMode: BleMode?,
        charging: Boolean,
        synced: Boolean,
        syncTimeMs: Long,
        /** Null = preserve. */
        hasSentLowBattery: Boolean?,
        /** Null = preserve. */
        firstBatteryCheck: Boolean?,
        incidentModeTriggered: Boolean?,
        firstResponseTimeMs: Long?
    ) {
        // batteryState, lightPattern, isCharging, isSynced and syncTimeMs are always
        // overwritten. isCharging is set here without going through updateCharging, so no
        // transition is emitted and previousCharging is left unchanged.
        _state.update { current ->
            current.copy(
                recordingState = recordingState ?: current.recordingState,
                batteryLevel = batteryLevel ?: current.batteryLevel,
                batteryState = batteryState,
                lightPattern = lightPattern,
                bleMode = bleMode ?: current.bleMode,
                isCharging = charging,
                isSynced = synced,
                syncTimeMs = syncTimeMs,
                hasSentLowBattery = hasSentLowBattery ?: current.hasSentLowBattery,
                firstBatteryCheck = firstBatteryCheck ?: current.firstBatteryCheck,
                incidentModeTriggered = incidentModeTriggered ?: current.incidentModeTriggered,
                firstResponseTimeMs = firstResponseTimeMs ?: current.firstResponseTimeMs
            )
        }
    }

    fun updateInitReady(ready: Boolean) {
        _state.update { it.copy(initReady = ready) }
    }

    fun updateTerminalFailure(failed: Boolean) {
        _state.update { it.copy(terminalFailure = failed) }
    }

    /** Clears the battery level and marks the battery state unknown. */
    fun clearBatteryReading() {
        _state.update {
            it.copy(
                batteryLevel = null,
                batteryState = BatteryState.UNKNOWN
            )
        }
    }

    fun reset() {
        // Rebuilds the state from the constructor values, dropping every reading. With
        // previousCharging cleared, the next updateCharging emits no transition. A reset starts a
        // connection attempt, so the state reads CONNECTING at once rather than passing through
        // UNPAIRED, which a running bridge would report as INVALID.
        _state.value = DeviceState(deviceId, role = role, deviceModel = deviceId.deviceType, deviceState = DeviceConnectionState.CONNECTING)
        _initPhase.value = InitPhase.Idle
        previousCharging = null
    }
}
