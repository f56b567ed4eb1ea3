/*
 * Decodes payloads received over BLE into BleNotification values and holds the helpers those
 * decoders use. parse routes by the first byte: 0xAF goes to the binary sync frame decoder, and
 * anything else goes to the ASCII decoder, which matches text tags. Light patterns move between an
 * Int bit mask and an eight-character string of '0' and '1', where character i holds bit i. The
 * object keeps no state.
 */
package com.callelia.cycliqpluskaroo.ble

import com.callelia.cycliqpluskaroo.data.device.BatteryState
import kotlin.text.Charsets

object BleProtocolParser {

    /**
     * Charging wins over any level. The thresholds are inclusive: 20 gives ALERT, 21 gives
     * VERY_LOW, 45 gives LOW and 46 gives NORMAL.
     */
    fun computeBatteryState(level: Int?, charging: Boolean): BatteryState = when {
        charging -> BatteryState.CHARGING
        level == null || level < 0 -> BatteryState.UNKNOWN
        level <= 20 -> BatteryState.ALERT
        level <= 30 -> BatteryState.VERY_LOW
        level <= 45 -> BatteryState.LOW
        else -> BatteryState.NORMAL
    }

    /** Copies each light pattern bit of the sync frame byte into the mask. */
    fun lightPatternMaskFromSyncByte(lightPatternByte: Int): Int {
        // Each flag is written back to its own bit position, so the result equals the low eight
        // bits of the input; for example, 0x14 gives 0x14.
        val cameraOnly = lightPatternByte and 0x02 != 0
        val constantHigh = lightPatternByte and 0x04 != 0
        val constantLow = lightPatternByte and 0x08 != 0
        val flashHigh = lightPatternByte and 0x10 != 0
        val flashLow = lightPatternByte and 0x20 != 0
        val pulseHigh = lightPatternByte and 0x40 != 0
        val pulseLow = lightPatternByte and 0x80 != 0
        val organic = lightPatternByte and 0x01 != 0
        var mask = 0
        if (cameraOnly) mask = mask or 0x02
        if (constantHigh) mask = mask or 0x04
        if (constantLow) mask = mask or 0x08
        if (pulseHigh) mask = mask or 0x40
        if (pulseLow) mask = mask or 0x80
        if (flashHigh) mask = mask or 0x10
        if (flashLow) mask = mask or 0x20
        if (organic) mask = mask or 0x01
        return mask
    }

    /**
     * Bits are written least significant first and only the low eight bits are written, so mask
     * 0x05 becomes "10100000".
     */
    fun lightPatternMaskToWire(mask: Int): String = buildString(8) {
        for (i in 0 until 8) {
            append(if (mask shr i and 1 == 1) '1' else '0')
        }
    }

    /**
     * Reads at most eight characters, and any character other than '1' counts as a clear bit. An
     * empty string gives 0, and "10100000" gives 5.
     */
    fun lightPatternWireToMask(wire: String): Int {
        var mask = 0
        for (i in 0 until minOf(8, wire.length)) {
            if (wire[i] == '1') mask = mask or (1 shl i)
        }
        return mask
    }

    fun parse(payload: ByteArray?): BleNotification? {
        if (payload == null || payload.isEmpty()) return null
        // A payload that starts with 0xAF but is too short for a sync frame gives Unknown; it is
        // never passed to ASCII decoding.
        if (payload[0] == 0xAF.toByte()) {
            parseSyncFrame(payload)?.let { return it }
            return BleNotification.Unknown
        }
        return parseAsciiResponse(payload)
    }

    fun parseAsciiResponse(payload: ByteArray): BleNotification {
        if (payload.isEmpty()) return BleNotification.Unknown
        val ascii = payload.toString(Charsets.US_ASCII)
        // The first branch that matches wins, so a payload that contains both "REC" and "BAT" is
        // reported as RecordingState.
        return when {
            ascii.trim().startsWith("OK") && ascii.contains("25") ->
                BleNotification.PowerOnOk
            ascii.contains("REC") || ascii.contains("RSN") -> {
                // The flag comes from the first payload byte, as ASCII '1' or raw 0x01, and not
                // from the text after the tag.
                val recording = payload.firstOrNull()?.toInt() == '1'.toInt() ||
                    payload.firstOrNull()?.toInt() == 0x01
                BleNotification.RecordingState(recording)
            }
            ascii.contains("BAT") || ascii.contains("BCH") -> {
                // Takes characters 4 to 6: "BAT:085" gives "085", which is 85, and any non-digit
                // among them gives null.
                val digits = ascii.drop(4).take(3)
                BleNotification.BatteryReading(digits.toIntOrNull())
            }
            // The mode is decoded from the first byte of the payload, not from the bytes after the
            // tag.
            ascii.contains("LGT") || ascii.contains("LMC") ->
                BleNotification.LightModeReading(parseLightModeByte(payload.firstOrNull()))
            ascii.contains("LFS") -> {
                // The pattern string is bytes 4 to 11. A payload shorter than 12 bytes gives an
                // empty string, which becomes mask 0.
                val wire = if (payload.size >= 12) {
                    payload.copyOfRange(4, 12).toString(Charsets.US_ASCII)
                } else {
                    ""
                }
                BleNotification.LightPatternReading(lightPatternWireToMask(wire))
            }
            ascii.contains("BLT") ->
                BleNotification.BleModeReading(ascii.drop(4).trim().takeWhile { it.isDigit() }.toIntOrNull())
            ascii.contains("ver") -> {
                BleNotification.BleVersion(parseAsciiValue(payload, 4))
            }
            ascii.contains("FWV") -> {
                BleNotification.FirmwareVersion(parseAsciiValue(payload, 4))
            }
            ascii.contains("SNO") -> {
                BleNotification.SerialNumber(parseAsciiValue(payload, 4))
            }
            ascii.contains("IMT") ->
                BleNotification.IncidentReading(ascii.drop(4).trim().takeWhile { it.isDigit() }.toIntOrNull())
            ascii.contains("power off") -> BleNotification.PowerOff
            ascii.contains("POW") -> {
                // The power source flag is true only when the first byte is 0x31, which is ASCII
                // '1'.
                val ps = payload.firstOrNull()?.toInt() ?: 0
                BleNotification.PowerSource(ps == 0x31)
            }
            else -> BleNotification.Unknown
        }
    }

    /** Extracts ASCII text starting at startIndex, stopping at NUL or at a space after content. */
    fun parseAsciiValue(bytes: ByteArray, startIndex: Int): String {
        // Leading spaces are skipped, and the text ends at NUL or at the first space after
        // content. From index 4, "FWV  1.2 x" gives "1.2".
        if (startIndex >= bytes.size) return ""
        val sb = StringBuilder()
        for (i in startIndex until bytes.size) {
            val b = bytes[i]
            if (b == 0x00.toByte()) break
            if (b == ' '.code.toByte()) {
                if (sb.isNotEmpty()) break
                continue
            }
            sb.append(b.toInt().toChar())
        }
        return sb.toString().trim()
    }

    fun parseGapDeviceName(bytes: ByteArray): String? {
        if (bytes.isEmpty()) return null
        // The bytes are decoded as UTF-8 and trimmed; an empty or all-whitespace name gives null.
        val name = bytes.toString(Charsets.UTF_8).trim()
        return name.ifBlank { null }
    }

    fun parseLightModeByte(value: Byte?): Int? {
        val code = value ?: return null
        val raw = code.toInt()
        // Only the ASCII digits '0' to '7' map to 0 to 7; raw byte values and any other character
        // give null.
        return when (raw) {
            '0'.code -> 0
            '1'.code -> 1
            '2'.code -> 2
            '3'.code -> 3
            '4'.code -> 4
            '5'.code -> 5
            '6'.code -> 6
            '7'.code -> 7
            else -> null
        }
    }

    fun parseSyncFrame(payload: ByteArray): BleNotification.SyncFrame? {
        // Needs at least 20 bytes. Byte 1 holds settings flags (bit 0 low battery, bit 2
        // recording, bit 4 incident), byte 4 holds the light pattern, byte 9 the battery, byte 10
        // status (bit 1 charging) and byte 11 the BLE mode.
        if (payload.isEmpty() || payload[0] != 0xAF.toByte() || payload.size < 20) return null
        val settingsByte = payload[1].toInt() and 0xFF
        val recording = settingsByte and 0x04 != 0
        val lowBattery = settingsByte and 0x01 != 0
        val incidentModeBit = settingsByte and 0x10 != 0
        val lightPatternByte = payload[4].toInt() and 0xFF
        // The byte is not masked, so values from 0x80 upward come out negative, which
        // computeBatteryState maps to UNKNOWN; values above 100 are capped at 100.
        val battery = payload[9].toInt().coerceAtMost(100)
        val statusByte = payload[10].toInt() and 0xFF
        val bleModeByte = payload[11].toInt() and 0xFF
        val charging = statusByte and 0x02 != 0
        // Always-on is reported when bit 3 is clear.
        val bleModeAlwaysOn = bleModeByte and 0x08 == 0
        val lightPatternMask = lightPatternMaskFromSyncByte(lightPatternByte)
        return BleNotification.SyncFrame(
            battery = battery,
            recording = recording,
            lightPatternByte = lightPatternByte,
            lightPatternMask = lightPatternMask,
            bleModeAlwaysOn = bleModeAlwaysOn,
            charging = charging,
            lowBattery = lowBattery,
            incidentModeBit = incidentModeBit,
            settingsByte = settingsByte,
            statusByte = statusByte,
            bleModeByte = bleModeByte
        )
    }
}
