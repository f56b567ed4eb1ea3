/*
 * Turns a stream of device state snapshots into listener callbacks, sending each kind of data only
 * when the fields it depends on change. Construction launches a coroutine on the given scope that
 * collects device.state, keeps the previous snapshot and hands the previous and current snapshots
 * to emitDiff. With no previous snapshot, every callback whose value is present fires.
 * Manufacturer info is also compared against the last value actually sent. Calling stop cancels
 * the collecting job.
 */
package com.callelia.cycliqpluskaroo.ble

import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo
import com.callelia.cycliqpluskaroo.data.device.BatteryState
import com.callelia.cycliqpluskaroo.data.device.BleMode
import com.callelia.cycliqpluskaroo.data.device.DeviceConnectionState
import com.callelia.cycliqpluskaroo.data.device.DeviceState
import com.callelia.cycliqpluskaroo.data.device.DeviceStateInfo
import com.callelia.cycliqpluskaroo.data.device.LightInfo
import com.callelia.cycliqpluskaroo.data.device.LightMode
import com.callelia.cycliqpluskaroo.data.device.LightPatternInfo
import com.callelia.cycliqpluskaroo.data.device.RecordingInfo
import com.callelia.cycliqpluskaroo.data.device.RecordingState
import com.callelia.cycliqpluskaroo.data.device.toConnectionStatus as mapConnectionStatus
import com.callelia.cycliqpluskaroo.data.info.DataType
import com.callelia.cycliqpluskaroo.data.info.Manufacturer
import com.callelia.cycliqpluskaroo.data.info.ManufacturerInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Bridges [CalleliaDevice.state] into [IDeviceConnectionListener] callbacks.
 *
 * Each new [DeviceState] is compared with the previous one and only the parts that
 * changed (connection status, battery, recording, light, light pattern, manufacturer
 * info, composite device state) are forwarded to the listener.
 */
class ConnectionStateBridge(
    private val device: CalleliaDevice,
    private val listener: IDeviceConnectionListener,
    scope: CoroutineScope,
) {
    /**
     * Null until the first snapshot arrives, which makes emitDiff treat that snapshot as entirely
     * changed.
     */
    private var last: DeviceState? = null
    /**
     * The last ManufacturerInfo passed to the listener, compared with != before each resend.
     */
    private var lastManufacturerInfo: ManufacturerInfo? = null

    companion object {
        /**
         * Delegates to the aliased extension, so callers get the same status mapping that emitDiff
         * sends.
         */
        fun toConnectionStatus(
            state: DeviceConnectionState,
            terminalFailure: Boolean
        ): ConnectionStatus = state.mapConnectionStatus(terminalFailure)
    }

    /**
     * Declared after last and lastManufacturerInfo so those initializers have already run if the
     * coroutine starts immediately. Otherwise a later initializer could reset them to null.
     */
    private val job: Job = scope.launch {
        device.state.collect { s ->
            val prev = last
            // Stored before diffing, so the next snapshot is compared against this one.
            last = s
            emitDiff(prev, s)
        }
    }

    /**
     * Exhaustive over the enum, so a new BatteryState constant will not compile until it gets a
     * code. For example, CHARGING maps to 1.
     */
    private fun batteryStateToInt(state: BatteryState): Int = when (state) {
        BatteryState.UNKNOWN -> 0
        BatteryState.CHARGING -> 1
        BatteryState.LOW -> 2
        BatteryState.VERY_LOW -> 3
        BatteryState.ALERT -> 4
        BatteryState.NORMAL -> 5
    }

    /**
     * Sets bit mode.value for each enabled mode. With modes of value 1 and 3 enabled, the mask is
     * 2 + 8 = 10. Disabled entries and an empty map contribute 0.
     */
    private fun lightPatternToMask(pattern: Map<LightMode, Boolean>): Int {
        var mask = 0
        pattern.forEach { (mode, enabled) ->
            if (enabled) mask = mask or (1 shl mode.value)
        }
        return mask
    }

    /**
     * True for the first snapshot or when any listed field differs. This is what gates the
     * DEVICE_STATE callback.
     */
    private fun deviceStateFieldsChanged(prev: DeviceState?, curr: DeviceState): Boolean =
        prev == null ||
        (
            prev.recordingState != curr.recordingState ||
            prev.lightMode != curr.lightMode ||
            prev.lightPattern != curr.lightPattern ||
            prev.batteryLevel != curr.batteryLevel ||
            prev.batteryState != curr.batteryState ||
            prev.isCharging != curr.isCharging ||
            prev.bleMode != curr.bleMode ||
            prev.isSynced != curr.isSynced ||
            prev.hasSentLowBattery != curr.hasSentLowBattery ||
            prev.incidentModeTriggered != curr.incidentModeTriggered ||
            prev.firstBatteryCheck != curr.firstBatteryCheck ||
            prev.powerOffQueued != curr.powerOffQueued ||
            prev.deviceState != curr.deviceState ||
            prev.firstResponseTimeMs != curr.firstResponseTimeMs ||
            prev.syncTimeMs != curr.syncTimeMs ||
            prev.btVersion != curr.btVersion ||
            prev.dspVersion != curr.dspVersion ||
            prev.terminalFailure != curr.terminalFailure ||
            prev.initReady != curr.initReady
        )

    private fun buildDeviceStateInfo(s: DeviceState): DeviceStateInfo {
        // Any connection state other than these three counts as active.
        val isActive = s.deviceState != DeviceConnectionState.DISCONNECTED &&
            s.deviceState != DeviceConnectionState.UNPAIRED &&
            s.deviceState != DeviceConnectionState.SKIPPED
        // 4 = off / not responding, 3 = turning on, 2 = ready, 1 = connecting, 0 = disconnected
        val connectionStateInt = when {
            // The explicit states are checked before initReady, so an OFF device reports 4 even
            // when initReady is true. Any other state gives 2 if initReady is set, otherwise 1 if
            // active.
            s.deviceState == DeviceConnectionState.OFF -> 4
            s.deviceState == DeviceConnectionState.TURNING_ON -> 3
            s.deviceState == DeviceConnectionState.NOT_RESPONDING -> 4
            s.initReady -> 2
            isActive -> 1
            else -> 0
        }

        // Arguments are positional. Missing values become -1 or 0L, and the timestamp is taken
        // when the info is built.
        return DeviceStateInfo(
            when (s.recordingState) {
                RecordingState.ON -> 1
                RecordingState.OFF -> 0
                null -> -1
            },
            s.lightMode?.value ?: -1,
            lightPatternToMask(s.lightPattern),
            s.batteryLevel ?: -1,
            batteryStateToInt(s.batteryState),
            s.isCharging,
            s.hasSentLowBattery,
            s.bleMode == BleMode.ALWAYS_ON,
            s.bleMode != null,
            s.isSynced,
            s.hasSentLowBattery,
            s.incidentModeTriggered,
            !s.firstBatteryCheck,
            s.powerOffQueued,
            connectionStateInt,
            s.firstResponseTimeMs ?: 0L,
            s.syncTimeMs ?: 0L,
            System.currentTimeMillis(),
            s.btVersion,
            s.dspVersion,
        )
    }

    internal fun emitDiff(prev: DeviceState?, curr: DeviceState) {
        // The mapped status depends on both deviceState and terminalFailure, so a change in either
        // resends it.
        if (prev == null || prev.deviceState != curr.deviceState ||
            prev.terminalFailure != curr.terminalFailure
        ) {
            listener.onConnectionStatus(
                curr.deviceId,
                curr.deviceState.mapConnectionStatus(curr.terminalFailure)
            )
        }
        if (prev == null || prev.batteryLevel != curr.batteryLevel ||
            prev.batteryState != curr.batteryState
        ) {
            // A null level sends nothing, even when only batteryState changed.
            curr.batteryLevel?.let {
                listener.onData(curr.deviceId, DataType.BATTERY, BatteryInfo(it))
            }
        }
        if (prev == null || prev.recordingState != curr.recordingState) {
            // A null recording state is not reported.
            curr.recordingState?.let {
                listener.onData(
                    curr.deviceId, DataType.RECORDING, RecordingInfo(it == RecordingState.ON)
                )
            }
        }
        if (prev == null || prev.lightMode != curr.lightMode) {
            // The second LightInfo argument is true for any nonzero mode value, so value 0 gives
            // false.
            curr.lightMode?.value?.let {
                listener.onData(curr.deviceId, DataType.LIGHT, LightInfo(it, it != 0))
            }
        }
        // lightMode is also checked because LightPatternInfo carries the mode value.
        if (prev == null || prev.lightPattern != curr.lightPattern ||
            prev.lightMode != curr.lightMode
        ) {
            // Same mask as lightPatternToMask. For example, enabled modes with values 0 and 2 give
            // 1 + 4 = 5.
            val mask = curr.lightPattern.entries.fold(0) { acc, (mode, on) ->
                if (on) acc or (1 shl mode.value) else acc
            }
            // An unresolved lightMode is sent as -1.
            listener.onData(curr.deviceId, DataType.LIGHT_PATTERN, LightPatternInfo(mask, curr.lightMode?.value ?: -1))
        }
        // MANUFACTURER_INFO: serial number and firmware versions from DeviceState.
        // Only re-emitted when the built snapshot differs from the last one sent.
        if (prev == null || prev.btVersion != curr.btVersion ||
            prev.dspVersion != curr.dspVersion ||
            prev.serialNumber != curr.serialNumber
        ) {
            // Blank strings become null, so a blank value and a missing value build equal info.
            val mfrInfo = ManufacturerInfo(
                deviceId = curr.deviceId.uid,
                firmwareRevision = curr.dspVersion?.takeIf { it.isNotBlank() },
                manufacturer = Manufacturer.CALLELIA,
                modelNumber = curr.deviceModel.name,
                serialNumber = curr.serialNumber?.takeIf { it.isNotBlank() },
                bootloaderRevision = curr.btVersion?.takeIf { it.isNotBlank() },
            )
            // A version changing from null to blank passes the outer check but builds the same
            // info as before, so nothing is resent.
            if (lastManufacturerInfo == null || lastManufacturerInfo != mfrInfo) {
                lastManufacturerInfo = mfrInfo
                listener.onData(curr.deviceId, DataType.MANUFACTURER_INFO, mfrInfo)
            }
        }
        // Sent after the more specific callbacks for the same snapshot.
        if (deviceStateFieldsChanged(prev, curr)) {
            listener.onData(curr.deviceId, DataType.DEVICE_STATE, buildDeviceStateInfo(curr))
        }
    }

    /**
     * The job is created once at construction, so after stop this bridge no longer collects, and a
     * new bridge is needed to resume.
     */
    fun stop() = job.cancel()
}
