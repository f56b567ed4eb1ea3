/*
 * Holds an immutable snapshot of one device's connection, recording, light, battery and firmware
 * details, defaulting to an unpaired device of unknown type; any change means a new instance, such
 * as one made with copy().
 */
package com.callelia.cycliqpluskaroo.data.device

/**
 * Only deviceId and role must be given; availableLightModes is recomputed on each read, so a
 * pattern of FLASH_HIGH true and PULSE_LOW false yields just FLASH_HIGH.
 */
data class DeviceState(
    val deviceId: DeviceId,
    val deviceName: String? = null,
    val deviceModel: DeviceType = DeviceType.UNKNOWN,
    val role: DeviceRole,
    val deviceState: DeviceConnectionState = DeviceConnectionState.UNPAIRED,
    val recordingState: RecordingState? = null,
    val lightPattern: Map<LightMode, Boolean> = emptyMap(),
    val lightMode: LightMode? = null,
    val batteryLevel: Int? = null,
    val batteryState: BatteryState = BatteryState.UNKNOWN,
    val isSynced: Boolean = false,
    val bleMode: BleMode? = null,
    val btVersion: String? = null,
    val dspVersion: String? = null,
    val hasSentLowBattery: Boolean = false,
    val incidentModeTriggered: Boolean = false,
    val firstBatteryCheck: Boolean = true,
    val initReady: Boolean = false,
    val firstResponseTimeMs: Long? = null,
    val powerOffQueued: Boolean = false,
    val syncTimeMs: Long? = null,
    val serialNumber: String? = null,
    val isCharging: Boolean = false,
    val terminalFailure: Boolean = false,
) {
    /**
     * Derived: the light modes whose entry in [lightPattern] is true.
     */
    val availableLightModes: Set<LightMode>
        get() = lightPattern.filterValues { it }.keys
}
