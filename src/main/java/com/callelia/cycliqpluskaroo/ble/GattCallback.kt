/*
 * Handles GATT events for a single BleDeviceClient by writing results straight into that client's
 * mutable fields. Each callback first returns if the client is closed, or if the event comes from
 * a BluetoothGatt other than client.gatt, so an old connection cannot change current state. On
 * connect it requests high priority and an MTU, then discovers services. Discovery is retried
 * until the attempt count reaches 5. A found profile resolves characteristics, queues CCCD writes
 * and starts the handshake. Read, write and descriptor results clear client.writing and usually
 * call drain(); notifications go to response handling and status parsing.
 */
package com.callelia.cycliqpluskaroo.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import com.callelia.cycliqpluskaroo.data.device.DeviceConnectionState
import java.util.UUID
import timber.log.Timber

class GattCallback(
    private val client: BleDeviceClient
) : BluetoothGattCallback() {
    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        if (client.closed) return

        if (g != client.gatt) {
            Timber.d("${client.tag} stale onConnectionStateChange ignored")
            return
        }
        Timber.i("${client.tag} onConnectionStateChange status=$status newState=$newState")

        // Any non-success status is treated as a terminal failure, whatever newState is. The
        // device is marked disconnected, the init phase goes back to Idle and sync is cleared.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            client.emitConnectFailed(status, "onConnectionStateChange_error")
            client.calleliaDevice.updateTerminalFailure(true)
            client.calleliaDevice.updateConnectionState(DeviceConnectionState.DISCONNECTED)
            client.calleliaDevice.transitionInitPhase(InitPhase.Idle)
            client.calleliaDevice.updateSync(false, 0L)
            client.publishDeviceState("gatt_error")
            return
        }

        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // "mtu" lasts only until the same call sets "discoverServices" a few lines below.
                client.currentPhase = "mtu"
                client.calleliaDevice.updateConnectionState(DeviceConnectionState.CONNECTING)
                client.publishDeviceState("gatt_connected")
                g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                // Discovery is started right away instead of waiting for onMtuChanged.
                // onMtuChanged starts it again if no profile has been found by then.
                g.requestMtu(BleGattConfig.REQUEST_MTU)
                // This first discovery counts as attempt 1 of the 5 that onMtuChanged and
                // onServicesDiscovered share.
                client.discoverAttempts = 1
                client.currentPhase = "discoverServices"
                val started = g.discoverServices()
                Timber.i("${client.tag} discoverServices started=$started")
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                // Unlike the error path, a clean disconnect also cancels the ready watchdog and
                // leaves the terminal-failure flag unchanged.
                client.cancelReadyWatchdog()
                client.calleliaDevice.updateConnectionState(DeviceConnectionState.DISCONNECTED)
                client.calleliaDevice.transitionInitPhase(InitPhase.Idle)
                client.calleliaDevice.updateSync(false, 0L)
                client.publishDeviceState("gatt_disconnected")
            }
        }
    }

    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
        if (client.closed) return

        if (g != client.gatt) {
            Timber.d("${client.tag} stale onMtuChanged ignored")
            return
        }
        Timber.d("${client.tag} onMtuChanged mtu=$mtu status=$status")

        client.currentPhase = "discoverServices"

        // Retries only while no profile is stored; right after connect this takes attempts from 1
        // to 2.
        if (client.profile == null && client.discoverAttempts < 5) {
            client.discoverAttempts++
            val started = g.discoverServices()
            Timber.i("${client.tag} discoverServices (after mtu) retry=${client.discoverAttempts} started=$started")
        }
    }

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        if (client.closed) return

        if (g != client.gatt) {
            Timber.d("${client.tag} stale onServicesDiscovered ignored")
            return
        }
        // servicesConfigured is set only after a profile is found. Because both connect and
        // onMtuChanged can start discovery, a second successful result would otherwise resolve
        // characteristics and queue CCCD writes again.
        if (client.servicesConfigured) {
            Timber.d("${client.tag} duplicate onServicesDiscovered ignored")
            return
        }
        Timber.i("${client.tag} onServicesDiscovered status=$status")

        // The profile is stored even when it is null, and that null is what lets onMtuChanged keep
        // retrying.
        val prof = DeviceProfiles.detect(g)
        client.profile = prof

        if (prof == null) {
            Timber.e("${client.tag} No supported profile found")
            // For example, at 4 attempts a miss retries as 5/5. The next miss reports failure with
            // this status and tears down the connection.
            if (client.discoverAttempts < 5) {
                client.discoverAttempts++
                val started = g.discoverServices()
                Timber.i("${client.tag} retry discoverServices (${client.discoverAttempts}/5) started=$started")
            } else {
                client.emitConnectFailed(status, "no_supported_profile")
                client.calleliaDevice.updateTerminalFailure(true)
                client.calleliaDevice.updateConnectionState(DeviceConnectionState.DISCONNECTED)
                // Each call is wrapped on its own, so an exception from disconnect() does not stop
                // close() from running.
                runCatching { g.disconnect() }
                runCatching { g.close() }
            }
            return
        }

        client.serviceDiscoveryRetryTask = null
        client.currentPhase = "characteristic"
        val svc = g.getService(prof.serviceUuid)
        // key1 and key4 are optional in the profile and stay null when the profile has none. key2
        // and key6 are looked up whenever the service exists. Any of the four is null if the
        // device lacks that characteristic.
        client.chKey1 = if (prof.key1 != null && svc != null) svc.getCharacteristic(prof.key1) else null
        client.chKey2 = svc?.getCharacteristic(prof.key2)
        client.chKey4 = if (prof.key4 != null && svc != null) svc.getCharacteristic(prof.key4) else null
        client.chKey6 = svc?.getCharacteristic(prof.key6)
        Timber.d("${client.tag} profile=${prof.name} key1=${client.chKey1 != null} key2=${client.chKey2 != null} key4=${client.chKey4 != null} key6=${client.chKey6 != null}")

        // The snapshot records the UUIDs actually found, not the profile's, so a missing
        // characteristic shows up as null.
        client.gattSnapshot = GattCharacteristicSnapshot(
            profileName = prof.name,
            serviceUuid = prof.serviceUuid,
            key1Uuid = client.chKey1?.uuid,
            key2Uuid = client.chKey2?.uuid,
            key4Uuid = client.chKey4?.uuid,
            key6Uuid = client.chKey6?.uuid,
            notifyUuids = prof.notifyUuids()
        )
        client.gattSnapshot?.let { snap ->
            client.onCharacteristicsResolved?.invoke(client.deviceId, snap)
        }

        client.servicesConfigured = true
        // Client Characteristic Configuration Descriptor
        val cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        for (u in prof.notifyUuids()) {
            // Only key6 and key4 can be subscribed. A notify UUID that matches neither, or whose
            // characteristic was not found, is skipped.
            val ch: BluetoothGattCharacteristic? = when (u) {
                prof.key6 -> client.chKey6
                prof.key4 -> client.chKey4
                else -> null
            }
            // setCharacteristicNotification only turns on local delivery. The queued CCCD write of
            // ENABLE_NOTIFICATION_VALUE is what asks the device to send notifications.
            if (ch != null) {
                g.setCharacteristicNotification(ch, true)
                ch.getDescriptor(cccdUuid)?.let { d ->
                    client.enqueue(false) {
                        Timber.d("${client.tag} write CCCD for $u")
                        d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        g.writeDescriptor(d)
                    }
                }
            }
        }

        // These are called last, after characteristics are resolved and the CCCD writes are
        // queued.
        client.pushManufacturerInfo()
        client.flushPendingPowerOnCommands()
        client.startInitializationHandshake()
    }


    override fun onCharacteristicRead(
        g: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        status: Int
    ) {
        if (client.closed) return

        if (g != client.gatt) {
            Timber.d("${client.tag} stale onCharacteristicRead ignored")
            return
        }
        Timber.d("${client.tag} onCharacteristicRead ${ch.uuid} status=$status")

        // The name is updated only from a successful read of the GAP device name characteristic; a
        // null value is parsed as an empty array.
        if (status == BluetoothGatt.GATT_SUCCESS && ch.uuid == BleDeviceClient.GAP_DEVICE_NAME_CHARACTERISTIC_UUID) {
            client.maybeUpdateDeviceName(BleProtocolParser.parseGapDeviceName(ch.value ?: ByteArray(0)), "gatt-2a00")
        }

        // Every read, failed or not, clears writing and calls drain, so a failed read does not
        // hold back the next queued operation.
        client.writing = false
        client.drain()
    }

    override fun onCharacteristicWrite(
        g: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        status: Int
    ) {
        if (client.closed) return

        if (g != client.gatt) {
            Timber.d("${client.tag} stale onCharacteristicWrite ignored")
            return
        }
        Timber.d("${client.tag} onCharacteristicWrite ${ch.uuid} status=$status")

        when (status) {
            BluetoothGatt.GATT_SUCCESS -> {
                client.writing = false
                // For a command that expects a reply, drain is not called here. waitingResponse is
                // set and a response timeout is scheduled instead.
                if (client.currentAwaitResponse) {
                    client.waitingResponse = true
                    client.scheduleResponseTimeout()
                } else {
                    client.drain()
                }
            }

            BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION,
            BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> {
                // The lambda reads ch.uuid and ch.value when it runs after bonding, not at this
                // point. drain is not called on this path.
                val retry = {
                    client.sendCommandToUuid(ch.uuid, ch.value ?: ByteArray(0))
                }
                client.writing = false
                Timber.w("${client.tag} auth required -> ensureBond() and retry")
                client.ensureBond { retry() }
            }

            else -> {
                // Other failures are not retried: writing is cleared and the client moves on.
                client.writing = false
                client.drain()
            }
        }
    }

    override fun onDescriptorWrite(
        g: BluetoothGatt,
        d: BluetoothGattDescriptor,
        status: Int
    ) {
        if (client.closed) return

        if (g != client.gatt) {
            Timber.d("${client.tag} stale onDescriptorWrite ignored")
            return
        }
        Timber.d("${client.tag} onDescriptorWrite ${d.uuid} status=$status")
        // Descriptor writes, such as the CCCD writes queued during discovery, release writing and
        // drain whatever their status.
        client.writing = false
        client.drain()
    }

    override fun onCharacteristicChanged(
        g: BluetoothGatt,
        ch: BluetoothGattCharacteristic
    ) {
        if (client.closed) return

        if (g != client.gatt) {
            Timber.d("${client.tag} stale onCharacteristicChanged ignored")
            return
        }
        Timber.d("${client.tag} onCharacteristicChanged ${ch.uuid} len=${ch.value?.size ?: 0}")
        // onAnyResponse gets an empty array when the value is null, while parseStatus receives the
        // raw, possibly null value.
        client.onAnyResponse(ch.value ?: ByteArray(0))
        client.parseStatus(ch.value)
    }
}
