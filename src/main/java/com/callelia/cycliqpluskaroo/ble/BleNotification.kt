package com.callelia.cycliqpluskaroo.ble

/** 디바이스 → 앱 알림(파싱된 상태). */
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
    /** 배터리 잔량 응답. 값을 알 수 없으면 null. */
    data class BatteryReading(val level: Int?) : BleNotification
    /** 파워온 응답 성공. */
    data object PowerOnOk : BleNotification
    /** BLE 모드 읽기 응답. */
    data class BleModeReading(val mode: Int?) : BleNotification
    /** 인시던트 모드 읽기 응답. */
    data class IncidentReading(val mode: Int?) : BleNotification
    /** 라이트 모드 읽기 응답. */
    data class LightModeReading(val mode: Int?) : BleNotification
    /** 라이트 패턴 응답(패턴 mask). */
    data class LightPatternReading(val mask: Int) : BleNotification
    /** 기록 중 상태. */
    data class RecordingState(val recording: Boolean) : BleNotification
    /** 전원(충전) 상태. */
    data class PowerSource(val charging: Boolean) : BleNotification
    /** 동기화 프레임: 상태 값과 원본 바이트를 함께 담는다. */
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
    /** 전원 꺼짐 알림. */
    data object PowerOff : BleNotification
    /** 알 수 없는 프레임. */
    data object Unknown : BleNotification
}
