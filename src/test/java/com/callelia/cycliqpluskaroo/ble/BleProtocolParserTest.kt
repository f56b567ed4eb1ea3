/*
 * Unit tests for the pure protocol helpers: BleProtocolParser for sync frames, ASCII replies,
 * light-pattern strings and battery states, CommandCodec for building command frames, and
 * RetryPolicy and SyncResponseGate for their limits. Each test feeds a literal value and compares
 * the exact result, without Android or Bluetooth.
 */
package com.callelia.cycliqpluskaroo.ble

import com.callelia.cycliqpluskaroo.data.device.BatteryState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BleProtocolParserTest {

    /**
     * A sync frame that the parser accepts has 0xAF as its first byte and, by default, 20 bytes.
     * Unset bytes stay 0, so every flag checked below comes from one of the bytes set here.
     */
    private fun syncPayload(size: Int = 20): ByteArray = ByteArray(size).also {
        it[0] = 0xAF.toByte()
        it[1] = 0x05          // recording (0x04) and low battery (0x01)
        it[4] = 0x1A          // light pattern byte
        it[9] = 64            // battery %
        it[10] = 0x02         // charging
        it[11] = 0x08         // BLE mode bit set: not always on
    }

    @Test
    fun syncFrameIsReadIntoItsFields() {
        // The cast fails the test if the payload is parsed as any other notification.
        val frame = BleProtocolParser.parse(syncPayload()) as BleNotification.SyncFrame
        assertEquals(64, frame.battery)
        assertEquals(true, frame.recording)
        assertEquals(0x1A, frame.lightPatternByte)
        // With pattern byte 0x1A, the mask read from it is also 0x1A.
        assertEquals(0x1A, frame.lightPatternMask)
        assertEquals(false, frame.bleModeAlwaysOn)
        assertEquals(true, frame.charging)
        assertEquals(true, frame.lowBattery)
        assertEquals(false, frame.incidentModeBit)
        assertEquals(0x05, frame.settingsByte)
        assertEquals(0x02, frame.statusByte)
        assertEquals(0x08, frame.bleModeByte)
    }

    @Test
    fun shortSyncFrameIsUnknownAndEmptyPayloadIsNothing() {
        // One byte short of 20 is recognised but still becomes Unknown, while an empty or null
        // payload yields null.
        assertEquals(BleNotification.Unknown, BleProtocolParser.parse(syncPayload(19)))
        assertNull(BleProtocolParser.parse(ByteArray(0)))
        assertNull(BleProtocolParser.parse(null))
    }

    @Test
    fun asciiRepliesBecomeTheirNotifications() {
        fun parse(text: String) = BleProtocolParser.parseAsciiResponse(text.toByteArray(Charsets.US_ASCII))
        assertEquals(BleNotification.BatteryReading(85), parse("BAT 85"))
        // A number that cannot be read still gives a BatteryReading, with a null value.
        assertEquals(BleNotification.BatteryReading(null), parse("BAT xx"))
        assertEquals(BleNotification.LightModeReading(3), parse("3LGT"))
        // 9 lies outside the accepted mode values, so the mode is null rather than 9.
        assertEquals(BleNotification.LightModeReading(null), parse("9LGT"))
        assertEquals(BleNotification.RecordingState(true), parse("1REC"))
        assertEquals(BleNotification.RecordingState(false), parse("0REC"))
        // The first character is bit 0: "10100000" sets bits 0 and 2, giving 1 + 4 = 0x05.
        assertEquals(BleNotification.LightPatternReading(0x05), parse("LFS 10100000"))
        // A string shorter than eight characters gives mask 0.
        assertEquals(BleNotification.LightPatternReading(0), parse("LFS 101"))
        assertEquals(BleNotification.SerialNumber("FLY12-0042"), parse("SNO FLY12-0042"))
        // Matching ignores the case of "POWER OFF", and the trailing CR LF after "OK 25" is
        // accepted.
        assertEquals(BleNotification.PowerOff, parse("power off"))
        assertEquals(BleNotification.PowerOnOk, parse("OK 25\r\n"))
        assertEquals(BleNotification.Unknown, parse("HELLO"))
    }

    @Test
    fun lightPatternWireFormatRoundTrips() {
        assertEquals("10100000", BleProtocolParser.lightPatternMaskToWire(0x05))
        // Only the low 8 bits survive the trip, so 0x1A5 comes back as 0xA5.
        assertEquals(0xA5, BleProtocolParser.lightPatternWireToMask(BleProtocolParser.lightPatternMaskToWire(0x1A5)))
    }

    @Test
    fun batteryStateThresholds() {
        // Charging wins over any level, even 5%.
        assertEquals(BatteryState.CHARGING, BleProtocolParser.computeBatteryState(5, true))
        assertEquals(BatteryState.UNKNOWN, BleProtocolParser.computeBatteryState(null, false))
        // The boundaries are inclusive: 20 is ALERT, 30 VERY_LOW, 45 LOW and 46 the first NORMAL
        // value.
        assertEquals(BatteryState.ALERT, BleProtocolParser.computeBatteryState(20, false))
        assertEquals(BatteryState.VERY_LOW, BleProtocolParser.computeBatteryState(30, false))
        assertEquals(BatteryState.LOW, BleProtocolParser.computeBatteryState(45, false))
        assertEquals(BatteryState.NORMAL, BleProtocolParser.computeBatteryState(46, false))
    }

    @Test
    fun commandFramesAreAsciiWithAnOptionalPrefixByte() {
        // The prefix keeps only its low byte, so 0x1FF is sent as 0xFF.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 'L'.code.toByte(), 'G'.code.toByte()), CommandCodec.prefixBytePlusAscii(0x1FF, "LG"))
        assertArrayEquals("BAT?".toByteArray(), CommandCodec.ascii("BAT?"))
        // Characters outside ASCII are sent as '?', as US-ASCII encoding replaces them.
        assertArrayEquals(byteArrayOf('?'.code.toByte()), CommandCodec.ascii("é"))
        assertArrayEquals(byteArrayOf(0x80.toByte()), CommandCodec.singleByte(0x80))
    }

    @Test
    fun retriesAndSyncGateFollowTheirLimits() {
        // MAX_RETRIES itself is still allowed; only one more counts as exhausted.
        assertEquals(false, RetryPolicy.isExhausted(RetryPolicy.MAX_RETRIES))
        assertEquals(true, RetryPolicy.isExhausted(RetryPolicy.MAX_RETRIES + 1))
        assertEquals(false, RetryPolicy.shouldSkipRestart(null))
        // With the gate set, an ASCII reply is dropped while a real sync frame passes; with the
        // gate clear, nothing is dropped.
        assertEquals(true, SyncResponseGate.shouldDropAsSpuriousSyncResponse(true, "BAT 50".toByteArray()))
        assertEquals(false, SyncResponseGate.shouldDropAsSpuriousSyncResponse(true, syncPayload()))
        assertEquals(false, SyncResponseGate.shouldDropAsSpuriousSyncResponse(false, "BAT 50".toByteArray()))
    }
}
