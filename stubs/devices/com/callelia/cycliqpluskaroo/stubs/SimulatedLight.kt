/*
 * Stand-in for the two Bluetooth LE camera-lights the app controls, a Fly12 Sport (front) and a
 * Fly6 Pro (rear): a simulated device over Robolectric's Bluetooth shadows, for tests and the
 * program's start only. It advertises its GATT service, accepts GATT connections (key1/key2 take
 * commands, key4/key6 notify; the Fly6 Pro has no key1) and answers each command from its own
 * state, in the reply formats the app's parser reads. Replies are notified on key6 once the app
 * has enabled notifications there.
 */
package com.callelia.cycliqpluskaroo.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

@Suppress("DEPRECATION") // characteristic and descriptor values as the app reads them
class SimulatedLight private constructor(
    val address: String,
    private val name: String,
    private val uuidPrefix: String,
    private val hasKey1: Boolean,
    private val serial: String,
) {
    var battery = 85
    var lightMode = 2
    /** Bit n set: light mode n is in the light's cycle. */
    var lightPatternMask = 0xFF
    var recording = false
    /** 0: Bluetooth always on; 1: only while the light is on. */
    private var bleMode = 0
    var poweredOn = true
    /** Incident mode: set by the app's IMT command, cleared only here. */
    var incident = false
    /** Photos taken on the app's PIV command. */
    var photos = 0
        private set
    /** False: the light answers nothing, not even a GATT connection. */
    var answering = true
    private val btVersion = "2.1"
    private val dspVersion = "2.0.3"

    private val serviceUuid = uuid("0000")
    private val key6 = uuid("2A46")
    private val main = Handler(Looper.getMainLooper())

    private fun uuid(key: String) = UUID.fromString("$uuidPrefix${key}00000000")

    /** Brings the light in range: it shows in scans and takes connections at [address]. */
    fun placeInRange(context: Context) {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, 0L)
        )
    }

    /** Advertising data: the complete list of 128-bit service UUIDs, then the complete name. */
    private fun advertisement(): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(serviceUuid.leastSignificantBits).putLong(serviceUuid.mostSignificantBits).array()
        val nameBytes = name.toByteArray(Charsets.US_ASCII)
        return byteArrayOf(17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }

    private fun accept(gatt: BluetoothGatt) {
        if (!answering) return
        val shadow = shadowOf(gatt)
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val keys = if (hasKey1) listOf("0001", "0002") else listOf("0002")
        keys.forEach { key ->
            service.addCharacteristic(BluetoothGattCharacteristic(uuid(key), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        }
        listOf("0004", "2A46").forEach { key ->
            val ch = BluetoothGattCharacteristic(uuid(key), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            ch.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(ch)
            shadow.allowCharacteristicNotification(ch)
        }
        shadow.addDiscoverableService(service)
        shadow.gattCallback = Link(gatt, service, shadow.gattCallback)
        main.post { shadow.notifyConnection(address) }
    }

    /** Sits between the shadow GATT and the app's callback, so the light sees what is written. */
    private inner class Link(
        private val gatt: BluetoothGatt,
        private val service: BluetoothGattService,
        private val app: BluetoothGattCallback,
    ) : BluetoothGattCallback() {
        private val notifying = mutableSetOf<UUID>()

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(g, status, newState)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.uuid == CCCD && d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying += d.characteristic.uuid
            }
            app.onDescriptorWrite(g, d, status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            val command = ch.value.copyOf()
            app.onCharacteristicWrite(g, ch, status)
            val reply = answer(command) ?: return
            main.post { notify(reply) }
        }

        private fun notify(reply: ByteArray) {
            if (!answering || shadowOf(gatt).isClosed || key6 !in notifying) return
            val ch = service.getCharacteristic(key6)
            ch.value = reply
            app.onCharacteristicChanged(gatt, ch)
        }
    }

    /** The light's side of the protocol: acts on [command] and returns its reply, if any. */
    private fun answer(command: ByteArray): ByteArray? {
        if (command.size == 1 && command[0] == POWER_ON) {
            poweredOn = true
            return ascii("OK 25")
        }
        if (!poweredOn) return null
        // Commands are ASCII, most after a 0x11 (do), 0x12 (set) or 0x13 (get) byte.
        val text = String(command, Charsets.US_ASCII).trimStart { it < ' ' }
        val arg = text.substringAfter(' ', "")
        val reply = when (text.substringBefore(' ')) {
            "SYNC" -> return syncFrame()
            "get" -> "ver $btVersion" // "get ver"
            "FWV" -> "FWV $dspVersion"
            "SNO" -> "SNO $serial"
            "BAT" -> "BAT $battery"
            "RECORD" -> { recording = arg == "1"; "${flag(recording)}REC" }
            "REC" -> "${flag(recording)}REC"
            "LGT" -> { lightMode = arg.toIntOrNull() ?: lightMode; "${lightMode}LGT" }
            "LFS" -> if (arg.isEmpty()) "LFS " + patternWire() else { lightPatternMask = patternMask(arg); "OK 25" }
            "BLT" -> { bleMode = arg.toIntOrNull() ?: bleMode; "BLT $bleMode" }
            "IMT" -> { incident = true; "IMT 1" }
            "POWEROFF" -> { poweredOn = false; recording = false; "power off" }
            "PIV" -> { photos++; "OK 25" }
            "CLK" -> "OK 25" // clock set
            else -> return null
        }
        return ascii(reply)
    }

    private fun syncFrame() = ByteArray(20).also {
        it[0] = 0xAF.toByte()
        it[1] = ((if (recording) 0x04 else 0) or (if (incident) 0x10 else 0)).toByte()
        it[4] = lightPatternMask.toByte()
        it[9] = battery.toByte()
        it[11] = (if (bleMode == 0) 0 else 0x08).toByte()
    }

    /** Pattern on the wire: one '0'/'1' per light mode, mode 0 first. */
    private fun patternWire() = (0 until 8).joinToString("") { if (lightPatternMask shr it and 1 == 1) "1" else "0" }

    private fun patternMask(wire: String) = wire.take(8).foldIndexed(0) { i, mask, c -> if (c == '1') mask or (1 shl i) else mask }

    private fun flag(on: Boolean) = if (on) "1" else "0"

    private fun ascii(text: String) = text.toByteArray(Charsets.US_ASCII)

    companion object {
        private const val POWER_ON = 0x41.toByte()
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun fly12Sport(address: String) = SimulatedLight(address, "Fly12 Sport", "F000DD08-0451-4000-B000-", hasKey1 = true, serial = "F12S-000042")

        fun fly6Pro(address: String) = SimulatedLight(address, "Fly6 Pro", "F000DD09-0451-4000-B000-", hasKey1 = false, serial = "F6P-000017")
    }
}
