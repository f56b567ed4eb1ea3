package com.callelia.cycliqpluskaroo.ble

/** Device-to-app notifications (parsed state). */
sealed interface BleNotification {
    /**
     * Serial number reply as text. The type checks no format or length, so the string is held
     * exactly as parsed.
     */
    data class SerialNumber(val serial: String) : BleNotification
    /**
     * Firmware version reply. Unlike the nullable numeric readings below, this value is never
     * null.
     */
    data class FirmwareVersion(val version: String) : BleNotification
    /**
     * BLE version reply, a separate type from the firmware version so a `when` over notifications
     * handles the two apart.
     */
    data class BleVersion(val version: String) : BleNotification
    /** Battery level reply; null when the level is unknown. */
    data class BatteryReading(val level: Int?) : BleNotification
    /** Successful power-on reply. */
    data object PowerOnOk : BleNotification
    /** BLE mode read reply. */
    data class BleModeReading(val mode: Int?) : BleNotification
    /** Incident mode read reply. */
    data class IncidentReading(val mode: Int?) : BleNotification
    /** Light mode read reply. */
    data class LightModeReading(val mode: Int?) : BleNotification
    /** Light pattern reply (pattern mask). */
    data class LightPatternReading(val mask: Int) : BleNotification
    /** Recording state. */
    data class RecordingState(val recording: Boolean) : BleNotification
    /** Power (charging) state. */
    data class PowerSource(val charging: Boolean) : BleNotification
    /** Sync frame: the state values together with the raw bytes they come from. */
    data class SyncFrame(
        val battery: Int,
        val recording: Boolean,
        val lightPatternByte: Int,
        val lightPatternMask: Int,
        val bleModeAlwaysOn: Boolean,
        val charging: Boolean,
        val lowBattery: Boolean,
        val incidentModeBit: Boolean,
        val settingsByte: Int,
        val statusByte: Int,
        val bleModeByte: Int,
    ) : BleNotification
    /** Power-off notice. */
    data object PowerOff : BleNotification
    /** Unknown frame. */
    data object Unknown : BleNotification
}
