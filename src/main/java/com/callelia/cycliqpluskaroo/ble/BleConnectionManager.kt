/*
 * Scans Bluetooth LE advertisements for supported lights and manages one BleDeviceClient per
 * DeviceId. A connect request reads the stored address, reports CONNECTING and passes a
 * BluetoothDevice to createClientAndConnect. On the first attempt it connects directly; on later
 * attempts it runs a warm-up scan first. The client reports through a wrapping listener that
 * resets the retry count on ESTABLISHED and calls scheduleRetry on INVALID. scheduleRetry calls
 * connect again with forceReconnect after RETRY_DELAY_MS until RetryPolicy reports exhaustion.
 * Per-device state sits in concurrent maps that disconnect and disconnectAll clear, and connect
 * work is moved onto the main looper, where retry timers also run.
 */
package com.callelia.cycliqpluskaroo.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.callelia.cycliqpluskaroo.R
import com.callelia.cycliqpluskaroo.analytics.AnalyticsManager
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener
import com.callelia.cycliqpluskaroo.data.device.DeviceConnectionState
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceRole
import com.callelia.cycliqpluskaroo.data.device.DeviceType
import com.callelia.cycliqpluskaroo.data.device.toConnectionStatus
import com.callelia.cycliqpluskaroo.data.info.DataType
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences

import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import timber.log.Timber

class BleConnectionManager(private val context: Context) {
    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Live client per device. The send methods, getProfile, connectOnly and
     * restartClosedConnections look only at this map, so a device without an entry here counts as
     * not connected for them.
     */
    private val connections = ConcurrentHashMap<DeviceId, BleDeviceClient>()
    /**
     * CalleliaDevice state holders, created lazily by getOrCreateDevice. currentStatus reads them,
     * so a device missing here has a null status. Only disconnectAll removes entries.
     */
    private val devices = ConcurrentHashMap<DeviceId, CalleliaDevice>()
    /**
     * Holds the caller's unwrapped listener, stored by createClientAndConnect so disconnect can
     * report CLOSED. Because it is not the wrapper, that CLOSED never triggers scheduleRetry.
     */
    private val listeners = ConcurrentHashMap<DeviceId, IDeviceConnectionListener>()
    private val gattSnapshots = ConcurrentHashMap<DeviceId, GattCharacteristicSnapshot>()
    /**
     * Counts failed attempts since the last plain connect or successful connection. At 0 the next
     * attempt is a direct connect; any higher value routes through warmupScanThenConnect. Example:
     * one INVALID raises it to 1, so the retry does a warm-up scan and the client reports attempt
     * number 2.
     */
    internal val retryCounts = ConcurrentHashMap<DeviceId, Int>()
    /**
     * Main-looper handler used both for delayed retries and for re-posting connect work that
     * arrives on other threads.
     */
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * At most one pending retry Runnable per device, kept so cancelRetry can remove it from the
     * handler.
     */
    private val retryTimers = ConcurrentHashMap<DeviceId, Runnable>()
    // Devices with the user-intentional-disconnect flag set: disconnectAndSuppressReconnect()
    // adds them, the user-facing connect(id, listener, false) checks it before proceeding.
    // forceReconnect=true bypasses the flag and clears it.
    private val suppressReconnect = ConcurrentHashMap<DeviceId, Boolean>()

    // Long-lived scope for the StateFlow→listener callback bridges.
    // Bridges are stopped explicitly on disconnect — see bridges below.
    private val bridgeScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * One bridge per device. createClientAndConnect and disconnect stop the previous bridge before
     * replacing or dropping it, and the SupervisorJob keeps a failing bridge from cancelling the
     * others.
     */
    private val bridges = ConcurrentHashMap<DeviceId, ConnectionStateBridge>()

    @SuppressLint("MissingPermission")
    fun startScan(onFound: Consumer<DeviceId>) {
        // Overload for Java callers that adapts the Consumer to the Kotlin lambda form.
        startScan { deviceId -> onFound.accept(deviceId) }
    }

    @SuppressLint("MissingPermission")
    fun startScan(onFound: (DeviceId) -> Unit) {
        // Below Android 12 hasPermission returns true, so this check only gates newer releases.
        if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
            Timber.w("BLE scan skipped; missing BLUETOOTH_SCAN")
            return
        }
        val scanner = getScanner() ?: return
        // Only one scan runs at a time. A second call while scanCallback is set is ignored,
        // together with its new onFound.
        if (scanCallback != null) {
            return
        }
        // Every result, single or batched, goes through handleScanResult, so advertisements from
        // other devices are dropped before onFound.
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                handleScanResult(result, onFound)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { handleScanResult(it, onFound) }
            }

            override fun onScanFailed(errorCode: Int) {
                Timber.e("BLE scan failed with code $errorCode")
                // A scan that never started leaves nothing to stop, so the next startScan may run.
                scanCallback = null
            }
        }
        // Stored before starting so an immediate failure callback can clear it again.
        scanCallback = callback
        // No scan filters are passed; recognition happens on the advertised service UUIDs in
        // resolveDeviceType.
        scanner.startScan(
            null,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            callback
        )
    }

    fun stopScan() {
        // The reference is cleared first, so startScan can run again even if stopping throws; any
        // exception from stopScan is swallowed.
        scanCallback?.let { callback ->
            scanCallback = null
            runCatching { getScanner()?.stopScan(callback) }
        }
    }

    fun connect(devices: Collection<DeviceId>, listener: IDeviceConnectionListener) {
        // Each device goes through a plain connect (forceReconnect = false), so suppressed devices
        // stay disconnected and their retry counts reset to 0.
        devices.forEach { connect(it, listener, forceReconnect = false) }
    }

    fun connect(deviceId: DeviceId, listener: IDeviceConnectionListener, forceReconnect: Boolean) {
        // Connection state is only touched on the main thread; calls from other threads are re-posted there.
        if (deferToConnectionThread { connect(deviceId, listener, forceReconnect) }) return
        // A suppression flag blocks plain connects. A forced connect clears the flag and carries
        // on.
        if (suppressReconnect[deviceId] == true) {
            if (forceReconnect) {
                suppressReconnect.remove(deviceId)
                Timber.i("BLE connect: clearing suppression for %s (forceReconnect = true)", deviceId)
            } else {
                Timber.i("BLE connect: suppressed for %s (user intentionally disconnected)", deviceId)
                return
            }
        }
        // A forced connect clears the terminal-failure flag, so the status computed below is no
        // longer marked as a terminal failure.
        if (forceReconnect) {
            devices[deviceId]?.updateTerminalFailure(false)
        }
        val existing = connections[deviceId]
        val status = currentStatus(deviceId)
        // No client but a CONNECTING state means an attempt is already under way, which includes
        // the Bluetooth-off wait, so a plain request is dropped.
        if (!forceReconnect && existing == null && status == ConnectionStatus.CONNECTING) {
            return
        }
        // A plain request leaves the existing client alone in any of these four states. Any other
        // state, or any forced request, closes the old client and starts over. With a client
        // present, CLOSED and INVALID are therefore reconnected only by forced calls such as
        // restartClosedConnections or scheduleRetry.
        if (existing != null) {
            if (!forceReconnect) {
                if (status == ConnectionStatus.ESTABLISHED ||
                    status == ConnectionStatus.CONNECTING ||
                    status == ConnectionStatus.CLOSED ||
                    status == ConnectionStatus.INVALID
                ) {
                    return
                }
            }
            existing.close()
        }
        // Only reset retry count on non-retry connects; preserve count during active retry
        if (!forceReconnect) retryCounts[deviceId] = 0
        // The BLE address comes from the device's stored preferences. A null or blank value ends
        // the attempt as INVALID.
        val prefs = DevicePreferences(context, deviceId)
        val address = prefs.getBleAddress()
        if (address.isNullOrBlank()) {
            Timber.w("BLE connect skipped; no address for $deviceId")
            // These early INVALID reports go to the raw listener, not the wrapper, so none of them
            // schedules a retry.
            listener.onConnectionStatus(deviceId, ConnectionStatus.INVALID)
            return
        }
        val adapter = getAdapter()
        if (adapter == null) {
            Timber.w("BLE connect failed; adapter unavailable")
            listener.onConnectionStatus(deviceId, ConnectionStatus.INVALID)
            return
        }
        Timber.d("BLE connect: adapter enabled=%s", adapter.isEnabled)
        if (!adapter.isEnabled) {
            // Bluetooth is off: keep the device in CONNECTING and retry the connect
            // every RETRY_DELAY_MS until Bluetooth is enabled.
            Timber.i("BLE connect: Bluetooth disabled — waiting for Karoo RequestBluetooth, scheduling retry")
            getOrCreateDevice(deviceId).updateConnectionState(DeviceConnectionState.CONNECTING)
            cancelRetry(deviceId)
            // The timer is a forced connect, so it passes the suppression and existing-client
            // checks and keeps the retry count. Each time it runs while the adapter is still off,
            // it posts itself again after RETRY_DELAY_MS.
            val timer = Runnable { connect(deviceId, listener, forceReconnect = true) }
            retryTimers[deviceId] = timer
            retryHandler.postDelayed(timer, RETRY_DELAY_MS)
            return
        }
        if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            Timber.w("BLE connect failed; missing BLUETOOTH_CONNECT")
            listener.onConnectionStatus(deviceId, ConnectionStatus.INVALID)
            return
        }
        // First attempt (retry count 0): use getRemoteDevice() directly — no scan.
        // Subsequent attempts: warm-up scan first (up to WARMUP_SCAN_TIMEOUT_MS),
        // then connect with the scan result.
        val device = runCatching { adapter.getRemoteDevice(address) }
            .getOrElse { ex ->
                Timber.e(ex, "BLE connect failed; invalid address $address")
                // getRemoteDevice throws on a malformed address. The return exits connect itself
                // because getOrElse is inline, and no retry follows.
                listener.onConnectionStatus(deviceId, ConnectionStatus.INVALID)
                return
            }
        // The listener hears CONNECTING before any client exists. The device state is reset and
        // set to CONNECTING as well, so currentStatus returns CONNECTING for the device from here
        // on.
        listener.onConnectionStatus(deviceId, ConnectionStatus.CONNECTING)
        getOrCreateDevice(deviceId).apply {
            reset()
            updateConnectionState(DeviceConnectionState.CONNECTING)
        }
        // A forced retry keeps the count, so 0 here means this is the first attempt since a plain
        // connect or a success.
        val currentAttempt = retryCounts[deviceId] ?: 0
        if (currentAttempt == 0) {
            // First attempt: direct BLE connect, no scan overhead
            Timber.i("BLE connect: direct MAC connect for %s", address)
            createClientAndConnect(deviceId, device, scannedName = null, listener)
        } else {
            // Retry attempts: warm-up scan first
            Timber.i("BLE connect: direct attempt failed earlier; warm-up scan for %s", address)
            warmupScanThenConnect(deviceId, address, device, adapter, listener)
        }
    }

    fun disconnect(devices: Collection<DeviceId>) {
        // Each id goes through the single-device disconnect; suppression flags are left as they
        // are.
        devices.forEach { disconnect(it) }
    }

    /**
     * The devices entry and suppressReconnect are left as they are; a pending retry or Bluetooth
     * wait is cancelled. The listener is told CLOSED before it is removed from the map.
     */
    fun disconnect(deviceId: DeviceId) {
        // Cancelling first keeps a queued retry or Bluetooth-off wait from reconnecting after this
        // call.
        cancelRetry(deviceId)
        // Removing the client before closing it makes the send methods return false for this
        // device from now on.
        connections.remove(deviceId)?.close()
        // Stopping the bridge ends forwarding of this device's state to the wrapped listener it
        // was given.
        bridges.remove(deviceId)?.stop()
        gattSnapshots.remove(deviceId)
        retryCounts.remove(deviceId)
        listeners[deviceId]?.onConnectionStatus(deviceId, ConnectionStatus.CLOSED)
        listeners.remove(deviceId)
    }

    /**
     * Disconnect a single device and block any future auto-reconnect for it.
     * The flag clears when connect is called with forceReconnect = true.
     */
    fun disconnectAndSuppressReconnect(deviceId: DeviceId) {
        // The flag is set before disconnecting, so a plain connect still queued on the main looper
        // finds it and returns.
        suppressReconnect[deviceId] = true
        Timber.i("BLE disconnect (suppress auto-reconnect) for %s", deviceId)
        disconnect(deviceId)
    }

    fun disconnectAll() {
        // Unlike disconnect, this also clears the devices map, so currentStatus is null for every
        // device afterwards. Listeners are dropped without a CLOSED call.
        connections.values.forEach { it.close() }
        connections.clear()
        devices.clear()
        gattSnapshots.clear()
        listeners.clear()
        bridges.values.forEach { it.stop() }
        bridges.clear()
    }

    /**
     * Disconnect connections for devices that are not in [devices],
     * then connect the retained devices.
     */
    fun connectOnly(devices: Collection<DeviceId>, listener: IDeviceConnectionListener) {
        // Only ids with a live client are candidates for removal; entries that exist only in
        // devices are untouched.
        val toRemove = connections.keys.filter { it !in devices }
        disconnect(toRemove)
        // The kept devices go through plain connects, which return early for clients already
        // ESTABLISHED, CONNECTING, CLOSED or INVALID.
        connect(devices, listener)
    }

    /**
     * Dev-only: send an emergency POWEROFF command to KEY2 of every connected
     * light, then disconnect and clear all client state via [disconnectAll].
     */
    fun devForceShutdown() {
        // The payload is built once and reused for every light.
        val powerOffBytes = CommandCodec.prefixBytePlusAscii(0x11, "POWEROFF")
        // Snapshot the connected device ids before disconnectAll clears the map.
        val deviceIds = connections.keys.toList()
        deviceIds.forEach { deviceId ->
            val sent = runCatching {
                // A missing client counts as not sent. An exception is logged and also counts as
                // false, so one failing light does not stop the loop.
                connections[deviceId]?.sendEmergencyPowerOff(CharTarget.KEY2, powerOffBytes) ?: false
            }.onFailure { e ->
                Timber.w(e, "dev-shutdown: emergency power-off failed for %s", deviceId)
            }.getOrDefault(false)
            Timber.i("dev-shutdown: power-off %s sent=%s", deviceId, sent)
        }
        Timber.i("dev-shutdown: disconnecting all (%d device(s))", deviceIds.size)
        disconnectAll()
    }

    /**
     * Scan callback reference stored so stopScan() can remove it.
     */
    private var scanCallback: ScanCallback? = null

    fun isNoConnectionEstablished(): Boolean {
        // Also returns true when no devices are known. A device counts only when its mapped status
        // is ESTABLISHED.
        return devices.keys.none { deviceId ->
            currentStatus(deviceId) == ConnectionStatus.ESTABLISHED
        }
    }

    fun restartClosedConnections(listener: IDeviceConnectionListener) {
        // Iterates only devices with a live client. Disconnected and suppressed devices were
        // removed from connections, so they are never restarted here.
        connections.keys.forEach { deviceId ->
            // After retries exhausted, stop auto-reconnect — user must manually tap to retry
            if (RetryPolicy.shouldSkipRestart(retryCounts[deviceId])) {
                Timber.i(
                    "BLE restartClosedConnections: skipping %s (retries exhausted; user must tap to retry)",
                    deviceId
                )
                return@forEach
            }
            val status = currentStatus(deviceId)
            // A forced reconnect clears suppression and terminal failure and keeps the retry
            // count, so a device with earlier failures reconnects through the warm-up scan.
            if (status == ConnectionStatus.CLOSED || status == ConnectionStatus.INVALID) {
                connect(deviceId, listener, forceReconnect = true)
            }
        }
    }

    fun sendCommand(deviceId: DeviceId, bytes: ByteArray): Boolean {
        // True means a client existed and the bytes were handed to it, not that the light received
        // them.
        val client = connections[deviceId] ?: return false
        client.sendCommand(bytes)
        return true
    }

    /**
     * Send a command to the specified target characteristic.
     */
    fun sendCommandTo(deviceId: DeviceId, target: CharTarget, bytes: ByteArray): Boolean {
        val client = connections[deviceId] ?: return false
        client.sendCommandTo(target, bytes)
        return true
    }

    fun sendCommandForceRefresh(deviceId: DeviceId, bytes: ByteArray): Boolean {
        val client = connections[deviceId] ?: return false
        // Same as sendCommand, but the bytes are queued with the KEEP_IN_QUEUE policy.
        client.sendCommand(bytes, BleDeviceClient.QueuePolicy.KEEP_IN_QUEUE)
        return true
    }

    fun nextLightMode(deviceId: DeviceId): Boolean {
        val client = connections[deviceId] ?: return false
        // Unlike most senders here, this returns the client's own result instead of a fixed true.
        return client.nextLightMode()
    }

    fun sendEmergencyPowerOff(deviceId: DeviceId, target: CharTarget, bytes: ByteArray): Boolean {
        val client = connections[deviceId] ?: return false
        return client.sendEmergencyPowerOff(target, bytes)
    }

    fun requestStatus(deviceId: DeviceId): Boolean {
        val client = connections[deviceId] ?: return false
        client.requestStatus()
        return true
    }

    fun setLightPattern(deviceId: DeviceId, mask: Int): Boolean {
        val client = connections[deviceId] ?: return false
        client.setLightPattern(mask)
        return true
    }

    fun getProfile(deviceId: DeviceId): DeviceProfile? {
        // Null whenever no client exists, even if the device itself is known.
        return connections[deviceId]?.profile
    }

    fun getDevice(deviceId: DeviceId): CalleliaDevice? {
        return devices[deviceId]
    }

    fun getDeviceByType(deviceType: DeviceType): CalleliaDevice? {
        // ConcurrentHashMap iteration order is not defined, so with two devices of one type either
        // may be returned.
        return devices.entries.firstOrNull { it.key.deviceType == deviceType }?.value
    }

    fun getGattSnapshot(deviceId: DeviceId): GattCharacteristicSnapshot? {
        // Filled when the client reports resolved characteristics and removed on disconnect.
        return gattSnapshots[deviceId]
    }

    private fun handleScanResult(result: ScanResult, onFound: (DeviceId) -> Unit) {
        // Advertisements without a scan record, with no recognised service or with an unreadable
        // address are ignored.
        val scanRecord = result.scanRecord ?: return
        val typeValue = resolveDeviceType(scanRecord)
        if (typeValue == DeviceType.UNKNOWN) return
        val address = safeAddress(result) ?: return
        // The id combines the advertised address with the numeric device type.
        val deviceId = DeviceId.fromBle(address, typeValue.value)
        onFound(deviceId)
    }

    private fun safeAddress(result: ScanResult): String? {
        return try {
            // Reading the address can throw SecurityException; the result is then null and the
            // advertisement is skipped.
            result.device.address
        } catch (_: SecurityException) {
            null
        }
    }

    private fun resolveDeviceType(scanRecord: ScanRecord): DeviceType {
        val services = scanRecord.serviceUuids ?: return DeviceType.UNKNOWN
        // Services are checked in advertised order, and the first one that matches a known profile
        // decides the type.
        services.forEach { uuid ->
            val serviceUuid = uuid.uuid
            if (DeviceProfiles.Fly12Sport.serviceUuid == serviceUuid) {
                return DeviceType.FLY12_SPORT
            }
            if (DeviceProfiles.Fly6Pro.serviceUuid == serviceUuid) {
                return DeviceType.FLY6_PRO
            }
        }
        return DeviceType.UNKNOWN
    }

    private fun getOrCreateDevice(deviceId: DeviceId): CalleliaDevice {
        // The role is fixed when the entry is created: FLY6_PRO lights become backlights, all
        // other types frontlights.
        return devices.getOrPut(deviceId) { CalleliaDevice(deviceId, roleFor(deviceId)) }
    }

    private fun getScanner() = getAdapter()?.bluetoothLeScanner

    private fun getAdapter() = btManager.adapter

    private fun cancelRetry(deviceId: DeviceId) {
        // Removes both the map entry and the queued callback; does nothing when no retry is
        // pending.
        retryTimers.remove(deviceId)?.let { retryHandler.removeCallbacks(it) }
    }

    private fun currentStatus(deviceId: DeviceId): ConnectionStatus? {
        // Null when the device is unknown; otherwise the device state combined with its
        // terminal-failure flag.
        val connectionState = devices[deviceId]?.state?.value ?: return null
        return connectionState.deviceState.toConnectionStatus(connectionState.terminalFailure)
    }

    private fun deferToConnectionThread(block: () -> Unit): Boolean {
        // On the main thread it returns false and the caller continues inline. Otherwise the block
        // is queued on the main looper and the caller must return.
        if (Looper.myLooper() == Looper.getMainLooper()) return false
        retryHandler.post { block() }
        return true
    }

    private companion object {
        /**
         * In this class it is used only in the retry log line; the actual limit comes from
         * RetryPolicy.
         */
        const val MAX_RETRIES = 3
        const val RETRY_DELAY_MS = 2000L
        const val WARMUP_SCAN_TIMEOUT_MS = 5000L
    }

    private fun hasPermission(permission: String): Boolean {
        // Runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions exist from Android 12 (API 31);
        // earlier releases are treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun roleFor(deviceId: DeviceId): DeviceRole {
        return when (deviceId.deviceType) {
            DeviceType.FLY6_PRO -> DeviceRole.BACKLIGHT
            else -> DeviceRole.FRONTLIGHT
        }
    }

    // ── Warm-up scan + connect ───────────────────────────────────────────────
    // Retry path: scan for the target address first and connect with the scan
    // result; fall back to the cached device if the scan fails or times out.

    @SuppressLint("MissingPermission")
    private fun warmupScanThenConnect(
        deviceId: DeviceId,
        targetAddress: String,
        fallbackDevice: BluetoothDevice,
        adapter: BluetoothAdapter,
        listener: IDeviceConnectionListener,
    ) {
        // Both early exits connect with the device from getRemoteDevice and pass no scanned name.
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            Timber.i("BLE warmup scan: scanner unavailable, connecting directly")
            createClientAndConnect(deviceId, fallbackDevice, null, listener)
            return
        }
        if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
            Timber.i("BLE warmup scan: no BLUETOOTH_SCAN permission, connecting directly")
            createClientAndConnect(deviceId, fallbackDevice, null, listener)
            return
        }

        Timber.i("BLE warmup scan: looking for %s (timeout=%dms)", targetAddress, WARMUP_SCAN_TIMEOUT_MS)
        // found guards the three ways this attempt can end (match, scan failure, timeout), so only
        // the first of them calls createClientAndConnect.
        val found = Ref.BooleanRef()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val addr = try {
                    result.device.address
                } catch (e: SecurityException) {
                    null
                }
                // addr may be null, and equals on a null receiver returns false. The scan is
                // stopped right after the match so no further results arrive.
                if (addr.equals(targetAddress, ignoreCase = true) && !found.element) {
                    found.element = true
                    runCatching { scanner.stopScan(this) }
                    val scannedName = try {
                        result.scanRecord?.deviceName
                    } catch (e: SecurityException) {
                        null
                    }
                    Timber.i("BLE warmup scan: found %s, connecting with scanned device", targetAddress)
                    // Connects with the BluetoothDevice from the scan result and passes its
                    // advertised name along.
                    createClientAndConnect(deviceId, result.device, scannedName, listener)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                Timber.w("BLE warmup scan failed (code=%d), connecting with fallback device", errorCode)
                if (!found.element) {
                    found.element = true
                    createClientAndConnect(deviceId, fallbackDevice, null, listener)
                }
            }
        }

        // Scan filtered by device address
        val scanFilter = runCatching {
            // setDeviceAddress throws for an invalid address. The scan then runs unfiltered, and
            // the address check in onScanResult does the matching.
            ScanFilter.Builder().setDeviceAddress(targetAddress).build()
        }.getOrNull()

        // The timeout task posted below is not removed after a match; when it runs it finds found
        // set and does nothing.
        scanner.startScan(
            if (scanFilter != null) listOf(scanFilter) else null,
            settings,
            scanCallback
        )

        // Timeout: stop scan and connect with the fallback device
        retryHandler.postDelayed(
            WarmupConnectTask(found, this, targetAddress, deviceId, fallbackDevice, listener, scanner, scanCallback),
            WARMUP_SCAN_TIMEOUT_MS
        )
    }

    private fun createClientAndConnect(
        deviceId: DeviceId,
        device: BluetoothDevice,
        scannedName: String?,
        listener: IDeviceConnectionListener,
    ) {
        // Reached from scan callbacks and timers, so it moves to the main thread just as connect
        // does.
        if (deferToConnectionThread { createClientAndConnect(deviceId, device, scannedName, listener) }) return
        // Close any existing client before creating a new one so its GATT
        // connection is released before the reconnect.
        connections.remove(deviceId)?.let { oldClient ->
            Timber.i("BLE createClientAndConnect: closing prior client for %s before reconnect", deviceId)
            oldClient.close()
        }
        // Wraps the caller's listener. Every event is forwarded first; then ESTABLISHED resets the
        // retry count and cancels any pending retry, and INVALID schedules the next attempt.
        val wrappedListener = object : IDeviceConnectionListener {
            override fun onConnectionStatus(id: DeviceId, connectionStatus: ConnectionStatus) {
                listener.onConnectionStatus(id, connectionStatus)
                if (connectionStatus == ConnectionStatus.ESTABLISHED) {
                    AnalyticsManager.trackDevice("device_connect", id.deviceType)
                    retryCounts[id] = 0
                    cancelRetry(id)
                } else if (connectionStatus == ConnectionStatus.INVALID) {
                    Timber.i("BLE connect failed for %s; scheduling retry", id)
                    scheduleRetry(id, listener)
                }
            }

            override fun onData(id: DeviceId, dataType: DataType, data: Parcelable) {
                listener.onData(id, dataType, data)
            }
        }
        // The same CalleliaDevice instance is reused across attempts and reset again for the new
        // client.
        val calleliaDevice = getOrCreateDevice(deviceId).apply {
            reset()
        }
        // Bridge the device StateFlow to the listener. Stop any existing bridge
        // for this deviceId before creating a new one.
        bridges.remove(deviceId)?.stop()
        // The bridge gets the wrapped listener, not the raw one.
        bridges[deviceId] = ConnectionStateBridge(calleliaDevice, wrappedListener, bridgeScope)

        // The trailing lambda gives the client a 1-based attempt number read when called. With
        // retryCounts at 1 after one failure, it returns 2.
        val client = BleDeviceClient(
            context = context,
            deviceId = deviceId,
            device = device,
            listener = wrappedListener,
            calleliaDevice = calleliaDevice,
            scannedName = scannedName,
            autoPowerOnOnFirstConnection = shouldAutoPowerOnOnFirstConnection(),
            onCharacteristicsResolved = { id, snapshot ->
                gattSnapshots[id] = snapshot
                Timber.i(
                    "BLE gatt snapshot for $id -> profile=${snapshot.profileName} key1=${snapshot.key1Uuid} key2=${snapshot.key2Uuid} key4=${snapshot.key4Uuid} key6=${snapshot.key6Uuid}",
                )
            },
            // Current connection attempt number (1-based)
            { (retryCounts[deviceId] ?: 0) + 1 },
        )
        // Both maps are filled before connect() starts, so callbacks from the new client find its
        // entries.
        connections[deviceId] = client
        listeners[deviceId] = listener
        client.connect()
    }

    private fun shouldAutoPowerOnOnFirstConnection(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A null stored value falls back to the default. Only a value equal to karoo_startup,
        // ignoring case, turns auto power-on on.
        val key = context.getString(R.string.preference_fly_device_startup)
        val defaultValue = context.getString(R.string.default_preference_fly_device_startup)
        val startupMode = prefs.getString(key, defaultValue) ?: defaultValue
        return startupMode.equals("karoo_startup", ignoreCase = true)
    }

    private fun scheduleRetry(deviceId: DeviceId, listener: IDeviceConnectionListener) {
        // compute adds 1 to the stored count, or to 0 when none exists, in one atomic step. The
        // lambda never returns null, so the elvis default is not reached.
        val retryCount = retryCounts.compute(deviceId) { _, count ->
            (count ?: 0) + 1
        } ?: 1
        // Max retries hit — signal terminal failure, stop reconnecting
        if (RetryPolicy.isExhausted(retryCount)) {
            Timber.w("BLE connect retry exhausted for %s", deviceId)
            // currentStatus reads this terminal-failure flag; a forced connect clears it again.
            devices[deviceId]?.updateTerminalFailure(true)
            cancelRetry(deviceId)
            return
        }
        // Any earlier timer is cancelled so that only one retry is pending.
        cancelRetry(deviceId)
        AnalyticsManager.track("retryConnection")
        val retryAction = Runnable {
            Timber.i("BLE connect retry %d/%d for %s", retryCount, MAX_RETRIES, deviceId)
            // The retry is forced, so it keeps the incremented count and takes the warm-up scan
            // path.
            connect(deviceId, listener, forceReconnect = true)
        }
        retryTimers[deviceId] = retryAction
        retryHandler.postDelayed(retryAction, RETRY_DELAY_MS)
    }

    /** Runnable action queued by [warmupScanThenConnect] to stop the scan and fall back to connecting with the cached device. */
    private class WarmupConnectTask(
        private val found: Ref.BooleanRef,
        private val manager: BleConnectionManager,
        private val targetAddress: String,
        private val deviceId: DeviceId,
        private val fallbackDevice: BluetoothDevice,
        private val listener: IDeviceConnectionListener,
        private val scanner: BluetoothLeScanner,
        private val scanCallback: ScanCallback,
    ) : Runnable {

        /**
         * Does nothing if the scan already matched or failed. Otherwise it claims found, stops the
         * scan and connects with the cached device.
         */
        override fun run() {
            if (!found.element) {
                found.element = true
                runCatching { scanner.stopScan(scanCallback) }
                Timber.i("BLE warmup scan: timeout for %s, connecting with fallback device", targetAddress)
                manager.createClientAndConnect(deviceId, fallbackDevice, null, listener)
            }
        }
    }
}
