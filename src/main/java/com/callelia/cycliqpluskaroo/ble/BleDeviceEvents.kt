/*
 * Process-wide bus that lets BLE code publish charging start/stop changes and device-initiated
 * power-offs as hot shared flows. Emitters call the non-suspending internal emit functions, and
 * collectors of the read-only flows see only events emitted after they subscribe, since there is
 * no replay.
 */
package com.callelia.cycliqpluskaroo.ble

import com.callelia.cycliqpluskaroo.data.device.DeviceId
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import timber.log.Timber

object BleDeviceEvents {
    /**
     * Eight extra slots let tryEmit succeed while collectors lag; with no subscribers tryEmit
     * still succeeds and the event is simply discarded.
     */
    private val _chargingTransitions = MutableSharedFlow<ChargingTransition>(extraBufferCapacity = 8)
    val chargingTransitions: SharedFlow<ChargingTransition> = _chargingTransitions.asSharedFlow()

    private val _deviceInitiatedPowerOffs = MutableSharedFlow<DeviceId>(extraBufferCapacity = 8)
    val deviceInitiatedPowerOffs: SharedFlow<DeviceId> = _deviceInitiatedPowerOffs.asSharedFlow()

    internal fun emitChargingTransition(transition: ChargingTransition) {
        // tryEmit returns false only when a subscriber is more than eight events behind; the event
        // is then dropped and logged rather than suspending the caller.
        if (!_chargingTransitions.tryEmit(transition)) {
            Timber.w("BleDeviceEvents: chargingTransitions buffer full, dropped %s", transition)
        }
    }

    internal fun emitDeviceInitiatedPowerOff(deviceId: DeviceId) {
        if (!_deviceInitiatedPowerOffs.tryEmit(deviceId)) {
            Timber.w("BleDeviceEvents: deviceInitiatedPowerOffs buffer full, dropped %s", deviceId)
        }
    }

    sealed interface ChargingTransition {
        val deviceId: DeviceId

        data class Started(override val deviceId: DeviceId) : ChargingTransition

        data class Stopped(override val deviceId: DeviceId) : ChargingTransition
    }
}
