/*
 * Drives one BLE camera-light device over a single GATT connection and keeps the shared device
 * model in step with it. connect() opens GATT and arms a ready watchdog; every outgoing command
 * passes through sendCommand, sendCommandTo or sendCommandToUuid into one FIFO op queue that
 * drain() runs one op at a time, gated by the writing and waitingResponse flags. Replies reach
 * parseStatus, which updates the model and moves the InitPhase machine: a BAT probe, then a
 * one-byte power-on write and settle hold if the probe gets no reply, then SYNC plus LGT until
 * HandshakeReadiness reports Ready. Every timer is posted on one main-looper Handler.
 */
package com.callelia.cycliqpluskaroo.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.callelia.cycliqpluskaroo.analytics.AnalyticsManager
import com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener
import com.callelia.cycliqpluskaroo.data.device.BatteryState
import com.callelia.cycliqpluskaroo.data.device.BleMode
import com.callelia.cycliqpluskaroo.data.device.DeviceConnectionState
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceState
import com.callelia.cycliqpluskaroo.data.device.DeviceStateInfo
import com.callelia.cycliqpluskaroo.data.device.DeviceType
import com.callelia.cycliqpluskaroo.data.device.LightMode
import com.callelia.cycliqpluskaroo.data.device.RecordingState
import com.callelia.cycliqpluskaroo.data.info.Manufacturer
import com.callelia.cycliqpluskaroo.data.info.ManufacturerInfo
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences
import timber.log.Timber
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-device client: it owns the BluetoothGatt, the four resolved characteristics, the op queue,
 * the pending-command buffer and every Handler timer. Its state lives in plain unsynchronized vars
 * and every timer runs on the main looper, so calls from another thread would race with those
 * callbacks. The connect permission is checked only in connect() and ensureBond(); the lint
 * suppression covers the other Bluetooth calls.
 */
@SuppressLint("MissingPermission")
class BleDeviceClient(
    private val context: Context,
    internal val deviceId: DeviceId,
    private val device: BluetoothDevice,
    private val listener: IDeviceConnectionListener,
    internal val calleliaDevice: CalleliaDevice,
    private val scannedName: String? = null,
    private val autoPowerOnOnFirstConnection: Boolean = true,
    internal val onCharacteristicsResolved: ((DeviceId, GattCharacteristicSnapshot) -> Unit)? = null,
    private val attemptNumberProvider: () -> Int = { 1 }
) {
    // Tags a queued read so that a newer request or a matching reply can remove older unsent
    // copies through pruneQueuedReadOps; detectQueueCommandKind derives the tag from the outgoing
    // bytes.
    enum class QueueCommandKind {
        READ_BAT,
        READ_REC,
        READ_LGT,
        READ_BLT,
        READ_SYNC
    }

    // KEEP_IN_QUEUE exempts an op from pruning, both the dedupe in enqueue() and the pruning done
    // after replies; the battery poll SYNC and the power-on readiness BAT probe use it so a reply
    // to an earlier read cannot cancel them.
    enum class QueuePolicy {
        DEFAULT,
        KEEP_IN_QUEUE
    }

    // One unit of queue work; drain() copies awaitResponse, responseTimeoutMs and kind into the
    // current* fields just before running op, and the response timeout later reads those fields.
    data class QueuedOp(
        val op: () -> Unit,
        val awaitResponse: Boolean,
        val kind: QueueCommandKind?,
        val queuePolicy: QueuePolicy,
        val responseTimeoutMs: Long
    )

    // All timers in this class post to this Handler, which is why close() can cancel all of them
    // with one removeCallbacksAndMessages(null).
    private val main = Handler(Looper.getMainLooper())
    // Built once at construction, so the log tag keeps the name read at that time even if the
    // device name later changes in preferences.
    internal val tag = "BleClient[${safeName()},${deviceId.uid}]"

    // Null until GATT services are resolved; while null, sendCommandTo parks commands in
    // pendingCommands and schedules a discovery retry, and the handshake methods return early.
    internal var profile: DeviceProfile? = null
    internal var gattSnapshot: GattCharacteristicSnapshot? = null

    internal var gatt: BluetoothGatt? = null
    // Characteristics matched against profile.key1/key2/key4/key6 when a queued write runs; a
    // target whose UUID matches none of these makes the op release the queue without writing.
    internal var chKey1: BluetoothGattCharacteristic? = null
    internal var chKey2: BluetoothGattCharacteristic? = null
    internal var chKey4: BluetoothGattCharacteristic? = null
    internal var chKey6: BluetoothGattCharacteristic? = null

    // Set by drain() when an op starts; while true no further op runs, so every path that ends an
    // op without a callback must reset it to false.
    internal var writing = false
    // Starts true and becomes false only in connect(); close() sets it again.
    internal var closed = true
    // While true, drain() runs nothing; ensureBond() sets it together with afterBondAction, the
    // callback to run once bonding completes.
    internal var awaitingBond = false
    internal var afterBondAction: (() -> Unit)? = null
    // Set while a written command awaits its reply; cleared by onAnyResponse() or by the response
    // timeout, each of which then calls drain().
    internal var waitingResponse = false
    internal var servicesConfigured = false
    internal var currentAwaitResponse: Boolean = false
    // Taken from elapsedRealtime at connect(); 0 means no connect yet, and the time_to_first_sync
    // and time_to_ready metrics are skipped in that case.
    private var connectStartMs = 0L
    // Wall-clock time of the last battery reply; a non-zero value stops the first-connection
    // battery timeout from cold-booting or marking the device off.
    private var lastBatteryResponseMs = 0L

    // Command buffered before a profile exists; the target is turned into a UUID only when the
    // buffer is flushed, once a profile exists.
    data class PendingCommand(
        val target: CharTarget,
        val bytes: ByteArray
    )

    internal var pairingStartMs: Long? = null

    // opQueue holds ready-to-run ops in FIFO order; pendingCommands holds raw commands waiting for
    // the profile and is moved into opQueue by the flush methods.
    private val opQueue: ArrayDeque<QueuedOp> = ArrayDeque()
    private val pendingCommands: ArrayDeque<PendingCommand> = ArrayDeque()
    // Persists the name, BT and DSP versions and serial for this device id, so later connections
    // can skip reads whose answers are already stored.
    private val devicePreferences = DevicePreferences(context, deviceId)

    // Each Runnable is stored so it can be removed from the Handler before a new one is posted or
    // when the state it guards goes away.
    private var responseTimeout: Runnable? = null
    private var readyWatchdog: Runnable? = null
    private var batteryCheckTimeout: Runnable? = null
    private var powerOnTimeout: Runnable? = null
    private var fly12WarmupTask: Runnable? = null
    private var settleDrainTask: Runnable? = null
    // Set only by the first power-on OK seen while the queue is held, and reset to 0 on power off,
    // connect, close and emergency shutdown.
    private var settleUntilMs = 0L // drain() holds the queue while System.currentTimeMillis() < this
    // Taken from the running op; POWER_ON_OK_TIMEOUT_MS (15 000 ms) for the one-byte power-on
    // write, COMMAND_TIMEOUT_MS (2 000 ms) otherwise.
    private var currentResponseTimeoutMs: Long = COMMAND_TIMEOUT_MS
    // Counts service-discovery retries; the retry task stops once it reaches 5.
    internal var discoverAttempts = 0
    internal var serviceDiscoveryRetryTask: Runnable? = null
    private var pendingLightPatternConfirm = false // set when LFS is written; cleared on OK 25
    // Guards scheduleFly12WarmupBatteryCheck so only one warm-up task is posted at a time.
    private var fly12WarmupScheduled = false
    // Phase label reported in connect_failed analytics; moves from connectGatt to bond and then to
    // ready.
    internal var currentPhase = "connectGatt"
    private var timeToFirstSyncTracked = false
    private var timeToReadyTracked = false
    // Only changes the reason text logged when recording starts automatically.
    private var wasColdBooted = false
    // One-shot per power cycle: versions, serial and auto-record are requested once after SYNC and
    // LGT both arrive, and the flag is reset on power-on write, power off and connect.
    private var auxiliaryInfoRequested = false
    private var autoRecordSent = false
    // Wall-clock end of the FLY12_SPORT settle window; battery values received before it are set
    // aside and a delayed BAT read is used instead.
    private var fly12BatterySettleUntilMs = 0L
    private var batteryPollTask: Runnable? = null
    private var batteryPollScheduled = false
    // maybeForceBleAlwaysOn acts only after a SYNC or BLT reply has set this, so it never decides
    // from a BLE mode that has not been read.
    private var bleModeKnown = false
    // Limits the BLT 0 write to once per connection.
    private var hasForcedBleAlwaysOn = false
    private var lastLowBatteryFlag = false
    private var lastManufacturerInfo: ManufacturerInfo? = null
    // Kind of the op now awaiting a reply; isAwaitingSyncFrame() reads it to decide whether a
    // non-SYNC payload should be ignored.
    private var currentInFlightKind: QueueCommandKind? = null

    // Registered in connect() for bond-state broadcasts and unregistered in close().
    private val bondReceiver = BondReceiver(this)
    private val gattCallback = GattCallback(this)

    fun getGattSnapshot(): GattCharacteristicSnapshot? = gattSnapshot
    fun getProfile(): DeviceProfile? = profile

    // Fixed integer codes for DeviceStateInfo, written out one by one so reordering the
    // BatteryState enum cannot change them; NORMAL maps to 5, for example.
    private fun batteryStateToInt(state: BatteryState): Int = when (state) {
        BatteryState.UNKNOWN -> 0
        BatteryState.CHARGING -> 1
        BatteryState.LOW -> 2
        BatteryState.VERY_LOW -> 3
        BatteryState.ALERT -> 4
        BatteryState.NORMAL -> 5
    }

    // Also clears batteryPollScheduled so that scheduleBatteryPoll can arm the loop again.
    private fun cancelBatteryPoll() {
        batteryPollTask?.let { main.removeCallbacks(it) }
        batteryPollTask = null
        batteryPollScheduled = false
    }

    internal fun cancelReadyWatchdog() {
        readyWatchdog?.let { main.removeCallbacks(it) }
        readyWatchdog = null
    }

    // No-op unless the flag is set, which avoids publishing an unchanged state.
    private fun clearPowerOffQueued(reason: String) {
        if (!calleliaDevice.state.value.powerOffQueued) return
        calleliaDevice.updatePowerOffQueued(false)
        Timber.i("$tag clearing powerOffQueued reason=$reason")
        publishDeviceState("power_off_cleared_$reason")
    }

    // Empties both queues, releases the writing and response gates, cancels every init and poll
    // timer and returns the phase to Idle, so nothing can be written ahead of the direct power-off
    // write that follows.
    private fun clearQueueForEmergencyShutdown() {
        opQueue.clear()
        pendingCommands.clear()
        writing = false
        waitingResponse = false
        currentAwaitResponse = false
        currentInFlightKind = null
        responseTimeout?.let { main.removeCallbacks(it) }
        responseTimeout = null
        batteryCheckTimeout?.let { main.removeCallbacks(it) }
        batteryCheckTimeout = null
        powerOnTimeout?.let { main.removeCallbacks(it) }
        powerOnTimeout = null
        cancelReadyWatchdog()
        calleliaDevice.transitionInitPhase(InitPhase.Idle)
        fly12WarmupTask?.let { main.removeCallbacks(it) }
        fly12WarmupTask = null
        fly12WarmupScheduled = false
        cancelBatteryPoll()
        settleDrainTask?.let { main.removeCallbacks(it) }
        settleDrainTask = null
        settleUntilMs = 0L
        Timber.i("$tag emergency shutdown queue cut complete")
    }

    private fun computeBatteryState(level: Int?, charging: Boolean): BatteryState =
        BleProtocolParser.computeBatteryState(level, charging)

    // Classifies outgoing bytes for dedupe. For example, [0x13,'B','A','T'] has a framed prefix,
    // so the payload "BAT" gives READ_BAT. The unprefixed "SYNC" gives READ_SYNC. A 0x12-prefixed
    // "LGT 3" gives null because only 0x13-prefixed BAT/REC/LGT/BLT count as reads.
    private fun detectQueueCommandKind(bytes: ByteArray): QueueCommandKind? {
        if (bytes.isEmpty()) return null
        val prefix = bytes[0].toInt() and 0xFF
        val framed = prefix == 0x11 || prefix == 0x12 || prefix == 0x13
        val payloadBytes = if (framed && bytes.size > 1) bytes.copyOfRange(1, bytes.size) else bytes
        val ascii = payloadBytes.toString(Charsets.UTF_8).trim().uppercase()
        // SYNC is recognised only without a prefix byte; a prefixed SYNC falls through and gets no
        // kind.
        if (!framed && ascii == "SYNC") return QueueCommandKind.READ_SYNC
        if (prefix != 0x13) return null
        return when (ascii) {
            "BAT" -> QueueCommandKind.READ_BAT
            "REC" -> QueueCommandKind.READ_REC
            "LGT" -> QueueCommandKind.READ_LGT
            "BLT" -> QueueCommandKind.READ_BLT
            else -> null
        }
    }

    // Applies a parsed SYNC frame to the device model: sync time, recording, BLE mode, charging,
    // light pattern and battery, followed by queue pruning and the follow-up steps of the
    // handshake.
    private fun dispatchSyncFrame(payload: ByteArray, sync: BleNotification.SyncFrame) {
        val now = System.currentTimeMillis()
        val current = calleliaDevice.state.value
        // The first-response time is recorded once; both null and 0 count as not yet set.
        if (current.firstResponseTimeMs == null || current.firstResponseTimeMs == 0L) {
            calleliaDevice.updateFirstResponseTimeMs(now)
        }
        calleliaDevice.updateSync(true, now)
        if (!timeToFirstSyncTracked && connectStartMs > 0L) {
            timeToFirstSyncTracked = true
            val elapsedMs = SystemClock.elapsedRealtime() - connectStartMs
            AnalyticsManager.trackDevice("time_to_first_sync", deviceId.deviceType) { put("ms", elapsedMs) }
            Timber.i("$tag time_to_first_sync=%dms", elapsedMs)
        }
        // Runs before the field updates so the phase can become Syncing or Ready, which also
        // recovers from PowerOnTimeout, before maybeRequestAuxiliaryInfo() checks it below.
        markSyncReceived()
        val settingsByte = sync.settingsByte
        val recording = sync.recording
        val lowBatteryBit = sync.lowBattery
        val incidentModeBit = sync.incidentModeBit
        val lightPatternByte = sync.lightPatternByte
        val batteryPct = sync.battery
        val statusByte = sync.statusByte
        val chargingFlag = sync.charging
        val bleModeByte = sync.bleModeByte
        val bleModeAlwaysOn = sync.bleModeAlwaysOn

        Timber.i(
            "$tag RX SYNC len=${payload.size} settings=0x${"%02X".format(settingsByte)} recording=$recording lowBattery=$lowBatteryBit lightByte=0x${"%02X".format(lightPatternByte)} battery=$batteryPct status=0x${"%02X".format(statusByte)} charging=$chargingFlag bleMode=$bleModeAlwaysOn"
        )
        calleliaDevice.updateRecording(if (recording) RecordingState.ON else RecordingState.OFF)
        calleliaDevice.updateBleMode(if (bleModeAlwaysOn) BleMode.ALWAYS_ON else BleMode.WHEN_ON)
        // Marks the BLE mode as read from the device, which maybeForceBleAlwaysOn requires.
        bleModeKnown = true
        lastLowBatteryFlag = lowBatteryBit
        calleliaDevice.updateCharging(chargingFlag)
        val lightPatternMask = sync.lightPatternMask
        calleliaDevice.updateLightPattern(maskToLightPattern(lightPatternMask))
        Timber.d(
            "$tag SYNC lightPattern flags camera=${(lightPatternByte and 0x02) != 0} constantHigh=${(lightPatternByte and 0x04) != 0} constantLow=${(lightPatternByte and 0x08) != 0} pulseHigh=${(lightPatternByte and 0x40) != 0} pulseLow=${(lightPatternByte and 0x80) != 0} flashHigh=${(lightPatternByte and 0x10) != 0} flashLow=${(lightPatternByte and 0x20) != 0} organic=${(lightPatternByte and 0x01) != 0}"
        )
        Timber.d("$tag lightPatternByte=0x${"%02X".format(lightPatternByte)} mask=0x${"%02X".format(lightPatternMask)}")
        pushLightPatternInfo()
        // Inside the FLY12_SPORT settle window the frame's battery is neither stored nor used to
        // start init; a delayed BAT read takes its place.
        if (deviceId.deviceType == DeviceType.FLY12_SPORT && System.currentTimeMillis() < fly12BatterySettleUntilMs) {
            scheduleFly12WarmupBatteryCheck()
        } else {
            calleliaDevice.updateFirstBatteryCheck(false)
            calleliaDevice.updateBattery(
                batteryPct,
                computeBatteryState(batteryPct, chargingFlag)
            )
            AnalyticsManager.trackDevice("battery_reading", deviceId.deviceType) { put("level", batteryPct) }
            lastBatteryResponseMs = System.currentTimeMillis()
            handleBatteryResponse()
            // Low when the level is at most 20 or the device sets its low bit; for example 20 is
            // low, and 21 with the bit clear is not. hasSentLowBattery latches, so low_battery is
            // tracked only once while it stays set.
            val low = batteryPct <= 20 || lowBatteryBit
            if (!calleliaDevice.state.value.hasSentLowBattery && low) {
                calleliaDevice.updateHasSentLowBattery(true)
                AnalyticsManager.trackDevice("low_battery", deviceId.deviceType)
                Timber.i("$tag RX SYNC low battery (${batteryPct}%) flag=${lowBatteryBit}")
            }
        }
        publishDeviceState("sync")
        // The frame answers queued SYNC, BAT, REC and BLT reads, so unsent copies of those are
        // dropped; LGT reads are kept because this path updates the light pattern but not the
        // light mode.
        pruneQueuedReadOps(setOf(QueueCommandKind.READ_SYNC, QueueCommandKind.READ_BAT, QueueCommandKind.READ_REC, QueueCommandKind.READ_BLT), "sync_received")
        maybeForceBleAlwaysOn("sync")
        maybeRequestAuxiliaryInfo()

        // The fields decoded from here to the end of the method are only logged.
        val dateLogoEnabled = (settingsByte and 0x40) != 0
        val vibrationEnabled = (settingsByte and 0x20) != 0
        val eisEnabled = (settingsByte and 0x08) != 0
        val loopLengthIdx = payload[2].toInt() and 0x0F
        val resolutionIdx = (payload[2].toInt() shr 4) and 0x0F
        val volume = (payload[3].toInt() shr 4) and 0x0F
        val beepVolume = payload[3].toInt() and 0x0F
        val sdCapacityGbWhole = payload[6].toInt()
        val sdCapacityGbDecimal = payload[7].toInt()
        val returnCameraLocked = payload[8].toInt()
        val sdCardValid = (statusByte and 0x10) != 0
        val pcConnected = (statusByte and 0x08) != 0
        val powerSourceStable = (statusByte and 0x04) != 0
        val cardStatusValid = (statusByte and 0x02) != 0
        val deviceLanguage = (bleModeByte shr 4) and 0x07
        val returnRemainingControl = (bleModeByte and 0x01) != 0
        Timber.d(
            "$tag RX SYNC parsed settings: dateLogo=$dateLogoEnabled idle=$vibrationEnabled incidentBit=$incidentModeBit eis=$eisEnabled rec=$recording lowBatt=$lowBatteryBit loopLen=$loopLengthIdx res=$resolutionIdx volume=$volume beep=$beepVolume sdCap=${sdCapacityGbWhole}.${sdCapacityGbDecimal} locked=$returnCameraLocked cardValid=$sdCardValid pcConnected=$pcConnected powerSource=$powerSourceStable cardStatus=$cardStatusValid deviceLang=$deviceLanguage oledTimeout=$returnRemainingControl"
        )
    }

    // Starts the next queued op only when no op is running, no reply is pending, a GATT exists and
    // no bond is pending. The early returns leave the queue untouched, and each place that clears
    // a gate calls drain() again.
    internal fun drain() {
        if (writing) return
        if (waitingResponse) return // serialize: wait for current write's ATT response
        if (gatt == null) return
        if (awaitingBond) return
        val now = System.currentTimeMillis()
        // During the cold-start settle hold, one delayed drain is posted for the remaining time;
        // for example, with settleUntilMs 1 800 ms ahead it posts at +1 800 ms, and further
        // drain() calls before then post nothing more.
        if (settleUntilMs > now) {
            if (settleDrainTask == null) {
                val delayMs = settleUntilMs - now
                val t = Runnable {
                    settleDrainTask = null
                    drain()
                }
                settleDrainTask = t
                main.postDelayed(t, delayMs)
                Timber.d("$tag drain held ${delayMs}ms for cold-start settle (queue=${opQueue.size})")
            }
            return
        }
        val op = opQueue.poll() ?: return
        // Stays true until the op reports failure itself or the write completes; the op runs
        // synchronously right after this.
        writing = true
        currentAwaitResponse = op.awaitResponse
        currentResponseTimeoutMs = op.responseTimeoutMs
        currentInFlightKind = op.kind
        Timber.d("$tag drain() -> exec next op (queue=${opQueue.size})")
        op.op()
    }

    // Reports a failed connection with the current phase, the attempt number from the provider and
    // the time since connect(), or 0 if connect() never recorded a start.
    internal fun emitConnectFailed(gattStatus: Int, reason: String) {
        val elapsedMs = if (connectStartMs > 0L) {
            SystemClock.elapsedRealtime() - connectStartMs
        } else {
            0L
        }
        val attempt = attemptNumberProvider()
        AnalyticsManager.trackDevice("connect_failed", deviceId.deviceType) {
            put("gattStatus", gattStatus)
            put("phase", currentPhase)
            put("attempt", attempt)
            put("elapsedMs", elapsedMs)
            put("reason", reason)
        }
        Timber.i(
            "$tag connect_failed gattStatus=%d phase=%s attempt=%d elapsedMs=%d reason=%s",
            gattStatus,
            currentPhase,
            attempt,
            elapsedMs,
            reason
        )
    }

    // Adds an op and tries to run it at once. A tagged DEFAULT op first removes older unsent
    // DEFAULT ops of the same kind, so the newest request wins and moves to the tail; for example
    // [BAT, X] plus a new BAT gives [X, BAT]. KEEP_IN_QUEUE ops are never removed.
    internal fun enqueue(
        awaitResponse: Boolean,
        kind: QueueCommandKind? = null,
        queuePolicy: QueuePolicy = QueuePolicy.DEFAULT,
        responseTimeoutMs: Long = COMMAND_TIMEOUT_MS,
        op: () -> Unit
    ) {
        if (kind != null && queuePolicy == QueuePolicy.DEFAULT) {
            pruneQueuedReadOps(setOf(kind), "dedupe")
        }
        opQueue.add(QueuedOp(op, awaitResponse, kind, queuePolicy, responseTimeoutMs))
        drain()
    }

    // Only power-on, SYNC and record-start are deduplicated, and only against an exact byte and
    // target match; every other command is buffered even if repeated.
    private fun enqueuePendingCommand(target: CharTarget, bytes: ByteArray) {
        if (isSingleFlightPendingCommand(bytes)) {
            val duplicate = pendingCommands.any { it.target == target && it.bytes.contentEquals(bytes) }
            if (duplicate) {
                Timber.d("$tag skip duplicate pending command for $target ${formatPayload(bytes)}")
                return
            }
        }
        pendingCommands.add(PendingCommand(target, bytes))
    }

    // Runs onBonded at once when already bonded; otherwise starts bonding and stores the callback
    // in afterBondAction while awaitingBond holds the queue. Without the connect permission it
    // returns without calling onBonded.
    internal fun ensureBond(onBonded: () -> Unit) {
        if (!hasConnectPermission()) {
            Timber.w("$tag ensureBond: missing BLUETOOTH_CONNECT permission")
            return
        }
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            onBonded()
            return
        }
        awaitingBond = true
        afterBondAction = onBonded
        currentPhase = "bond"
        pairingStartMs = SystemClock.elapsedRealtime()
        Timber.i("$tag ensureBond -> createBond()")
        AnalyticsManager.trackDevice("device_pairing", deviceId.deviceType) { put("phase", "startPairingDevice") }
        device.createBond()
    }

    // Moves every buffered command into the op queue in arrival order through sendCommandToUuid
    // with the DEFAULT policy, so buffered reads of the same kind still collapse to the last one.
    private fun flushPendingCommands() {
        if (pendingCommands.isEmpty()) return
        val selected = profile ?: return
        Timber.i("$tag flushing ${pendingCommands.size} pending commands")
        while (pendingCommands.isNotEmpty()) {
            val pending = pendingCommands.removeFirst()
            sendCommandToUuid(selected.uuidFor(pending.target), pending.bytes)
        }
    }

    // Sends only the first buffered power-on and keeps the rest in their order. For example,
    // [SYNC, 0x41, LGT, 0x41] sends the first 0x41 and leaves [SYNC, LGT]; the second 0x41 is
    // dropped.
    internal fun flushPendingPowerOnCommands() {
        if (pendingCommands.isEmpty()) return
        val selected = profile ?: return
        val remaining = ArrayDeque<PendingCommand>()
        var powerOnCommand: PendingCommand? = null
        while (pendingCommands.isNotEmpty()) {
            val pending = pendingCommands.removeFirst()
            if (isPowerOnCommand(pending.bytes)) {
                if (powerOnCommand == null) {
                    powerOnCommand = pending
                }
            } else {
                remaining.add(pending)
            }
        }
        while (remaining.isNotEmpty()) {
            pendingCommands.addLast(remaining.removeFirst())
        }
        if (powerOnCommand == null) return
        Timber.i("$tag flushing 1 pending power-on command")
        sendCommandToUuid(selected.uuidFor(powerOnCommand.target), powerOnCommand.bytes)
    }

    // Log helper; bytes outside printable ASCII appear as '.' in the text part, next to the full
    // hex dump.
    private fun formatPayload(bytes: ByteArray): String {
        val ascii = bytes.toString(Charsets.UTF_8).map { ch ->
            if (ch in ' '..'~') ch else '.'
        }.joinToString(separator = "")
        val hex = bytes.joinToString(" ") { "%02X".format(it) }
        return "ascii='$ascii' hex=$hex"
    }

    // A battery reply starts init only while AwaitingBattery is still inside its deadline, or when
    // the phase is PowerOnTimeout, which means the device answered after being declared off. A
    // late reply during AwaitingBattery is left to the timeout task.
    private fun handleBatteryResponse() {
        if (isInitTriggered()) return
        val phase = calleliaDevice.initPhase.value
        if (phase is InitPhase.AwaitingBattery) {
            if (System.currentTimeMillis() > phase.deadlineMs) return
            Timber.i("$tag battery response within window; starting init")
            performInit("battery")
        } else if (phase is InitPhase.PowerOnTimeout) {
            Timber.i("$tag battery response during PowerOnTimeout; device is awake, recovering init")
            performInit("battery-after-power-on-timeout")
        }
    }

    // Acts only while AwaitingPowerOn, so an OK 25 that acknowledges something else does not
    // restart init.
    private fun handlePowerOnOk() {
        if (!isAwaitingPowerOnOk()) return
        Timber.i("$tag power-on acknowledged; continuing init")
        publishDeviceState("power_on_ack")
        powerOnTimeout?.let { main.removeCallbacks(it) }
        powerOnTimeout = null
        performInit("power-on-ok")
    }

    // When no OK 25 arrives, the device gets one more chance: the phase becomes AwaitingBattery
    // with a 2 000 ms deadline and a BAT probe is queued. The probe is KEEP_IN_QUEUE so dedupe
    // cannot drop it. If no reply starts init before the fallback fires, the phase becomes
    // PowerOnTimeout.
    private fun handlePowerOnTimeout() {
        if (!isAwaitingPowerOnOk()) return
        powerOnTimeout?.let { main.removeCallbacks(it) }
        powerOnTimeout = null
        Timber.i("$tag power-on OK not received; probing readiness with BAT before declaring off (firmware may not send OK 25)")
        val deadline = System.currentTimeMillis() + COMMAND_TIMEOUT_MS
        calleliaDevice.transitionInitPhase(InitPhase.AwaitingBattery(deadline))
        publishDeviceState("power_on_ok_timeout_probing")
        sendCommand(CommandCodec.prefixBytePlusAscii(0x13, "BAT"), QueuePolicy.KEEP_IN_QUEUE)
        val fallback = Runnable {
            if (isInitTriggered()) return@Runnable
            if (calleliaDevice.initPhase.value !is InitPhase.AwaitingBattery) return@Runnable
            Timber.i("$tag readiness probe timed out; treating as device off")
            calleliaDevice.transitionInitPhase(InitPhase.PowerOnTimeout)
            cancelReadyWatchdog()
            publishDeviceState("power_on_timeout")
        }
        batteryCheckTimeout?.let { main.removeCallbacks(it) }
        batteryCheckTimeout = fallback
        main.postDelayed(fallback, COMMAND_TIMEOUT_MS)
    }

    // Runs only after the power-on write was accepted. It resets the one-shot aux-info and
    // auto-record flags and removes this uid from the process-wide auto-record set, so the new
    // boot can auto-record again. Then it arms the 15 000 ms wait for OK 25.
    private fun handlePowerOnWriteStarted() {
        calleliaDevice.transitionInitPhase(InitPhase.AwaitingPowerOn(System.currentTimeMillis()))
        auxiliaryInfoRequested = false
        autoRecordSent = false
        autoRecordedThisProcess.remove(deviceId.uid)
        batteryCheckTimeout?.let { main.removeCallbacks(it) }
        batteryCheckTimeout = null
        if (deviceId.deviceType == DeviceType.FLY12_SPORT) {
            fly12BatterySettleUntilMs = System.currentTimeMillis() + FLY12_BATTERY_SETTLE_MS
            scheduleFly12WarmupBatteryCheck()
        }
        publishDeviceState("power_on_write_started")
        powerOnTimeout?.let { main.removeCallbacks(it) }
        val timeout = Runnable {
            if (!isAwaitingPowerOnOk()) return@Runnable
            handlePowerOnTimeout()
        }
        powerOnTimeout = timeout
        main.postDelayed(timeout, POWER_ON_OK_TIMEOUT_MS)
    }

    // The runtime permission exists only from Android 12 (S); older versions always pass.
    private fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    // Ready counts as having both the SYNC and LGT replies, so both helpers stay true once the
    // handshake has finished.
    private fun hasLightResponse(): Boolean {
        val phase = calleliaDevice.initPhase.value
        return (phase is InitPhase.Syncing && phase.hasLight) || phase is InitPhase.Ready
    }

    private fun hasSyncResponse(): Boolean {
        val phase = calleliaDevice.initPhase.value
        return (phase is InitPhase.Syncing && phase.hasSync) || phase is InitPhase.Ready
    }

    private fun isAwaitingPowerOnOk(): Boolean = calleliaDevice.initPhase.value is InitPhase.AwaitingPowerOn

    // True only while the op awaiting a reply is a SYNC read.
    private fun isAwaitingSyncFrame(): Boolean =
        waitingResponse && currentInFlightKind == QueueCommandKind.READ_SYNC

    private fun isHandshakeReady(syncing: InitPhase.Syncing): Boolean =
        HandshakeReadiness.isReady(deviceId.deviceType, syncing)

    // Guards performInit and the other init starters: once Syncing or Ready, a second trigger does
    // nothing.
    private fun isInitTriggered(): Boolean {
        val phase = calleliaDevice.initPhase.value
        return phase is InitPhase.Syncing || phase is InitPhase.Ready
    }

    // Matches POWEROFF anywhere in the decoded bytes, ignoring case and any prefix byte; fewer
    // than 2 bytes never match.
    private fun isPowerOffCommand(bytes: ByteArray): Boolean {
        if (bytes.size < 2) return false
        val ascii = bytes.toString(Charsets.UTF_8)
        return ascii.contains("POWEROFF", ignoreCase = true)
    }

    // A power-on command is exactly the single byte 0x41; a longer array that starts with 0x41
    // does not match.
    private fun isPowerOnCommand(bytes: ByteArray): Boolean =
        bytes.size == 1 && bytes[0] == 0x41.toByte()

    // For example "OK 25" and " OK 125" match; "OK 2" and "ok 25" do not, because the text must
    // start with uppercase OK after trimming and contain 25 somewhere.
    private fun isPowerOnOkPayload(payload: ByteArray): Boolean {
        if (payload.isEmpty()) return false
        val text = payload.toString(Charsets.UTF_8)
        return text.trim().startsWith("OK") && text.contains("25", ignoreCase = false)
    }

    // Matches only a 0x11 prefix followed by text that starts with RECORD 1 after trimming.
    private fun isRecordStartCommand(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        val prefix = bytes[0].toInt() and 0xFF
        if (prefix != 0x11 || bytes.size < 2) return false
        return bytes.copyOfRange(1, bytes.size).toString(Charsets.UTF_8).trim().startsWith("RECORD 1")
    }

    // Commands that must not be buffered twice while no profile exists.
    private fun isSingleFlightPendingCommand(bytes: ByteArray): Boolean =
        isPowerOnCommand(bytes) || isSyncCommand(bytes) || isRecordStartCommand(bytes)

    private fun isSyncCommand(bytes: ByteArray): Boolean =
        bytes.toString(Charsets.UTF_8).trim().startsWith("SYNC")

    // Sets bit LightMode.value for each enabled mode; for example, modes with values 1 and 2
    // enabled give 0b110 = 6. maskToLightPattern is the inverse.
    private fun lightPatternToMask(pattern: Map<LightMode, Boolean>): Int {
        var mask = 0
        for ((mode, enabled) in pattern) {
            if (enabled) mask = mask or (1 shl mode.value)
        }
        return mask
    }

    private fun logRawSyncPayload(payload: ByteArray) {
        val bytes = payload.joinToString(prefix = "[", postfix = "]", separator = ", ") {
            it.toString()
        }
        Timber.d("$tag InfoSync raw bytes: $bytes")
    }

    // Updates only from Syncing; if adding hasLight satisfies HandshakeReadiness the phase becomes
    // Ready and the post-ready work runs once.
    private fun markLightReceived() {
        val current = calleliaDevice.initPhase.value
        if (current is InitPhase.Syncing) {
            val next = current.copy(hasLight = true)
            val resolved = if (isHandshakeReady(next)) InitPhase.Ready else next
            calleliaDevice.transitionInitPhase(resolved)
            if (resolved is InitPhase.Ready) onReachedReady()
        }
    }

    private fun markSyncReceived() {
        // A SYNC frame while in PowerOnTimeout means the device is awake; resume the init handshake.
        if (calleliaDevice.initPhase.value is InitPhase.PowerOnTimeout) {
            Timber.i("$tag SYNC received while in PowerOnTimeout — recovering init")
            performInit("sync-after-power-on-timeout")
        }
        // After a recovery above, performInit has just set Syncing(false, false), so this same
        // frame immediately counts as the SYNC reply.
        val current = calleliaDevice.initPhase.value
        if (current is InitPhase.Syncing) {
            val next = current.copy(hasSync = true)
            val resolved = if (isHandshakeReady(next)) InitPhase.Ready else next
            calleliaDevice.transitionInitPhase(resolved)
            if (resolved is InitPhase.Ready) onReachedReady()
        }
    }

    // Returns an entry for every LightMode, true when its bit is set in the mask.
    private fun maskToLightPattern(mask: Int): Map<LightMode, Boolean> =
        LightMode.entries.associateWith { (mask and (1 shl it.value)) != 0 }

    // Sends RECORD 1 at most once per connection and, through the companion set, once per device
    // uid per process, until a power-on write or power off removes the uid. A device already
    // recording is left alone.
    private fun maybeAutoStartRecording() {
        if (autoRecordSent) return
        if (calleliaDevice.state.value.recordingState == RecordingState.ON) return
        if (!autoRecordedThisProcess.add(deviceId.uid)) return
        autoRecordSent = true
        val reason = if (wasColdBooted) "cold boot" else "process startup"
        Timber.i("$tag auto-starting recording ($reason)")
        sendCommand(CommandCodec.prefixBytePlusAscii(0x11, "RECORD 1"))
    }

    // Queues one read of the standard GAP device name per connection. The flag is set even when
    // the characteristic is absent, so later calls do not search again. The op does not wait for a
    // reply.
    private fun maybeEnqueueGapDeviceNameRead() {
        if (gapNameReadEnqueued) return
        val g = gatt ?: return
        val gapService = g.getService(GAP_SERVICE_UUID)
        val gapChar = gapService?.getCharacteristic(GAP_DEVICE_NAME_CHARACTERISTIC_UUID)
        gapNameReadEnqueued = true
        if (gapChar == null) {
            Timber.d("$tag GAP device-name (0x2A00) not exposed; skipping authoritative read")
            return
        }
        enqueue(awaitResponse = false) {
            val current = gatt ?: return@enqueue run { writing = false }
            Timber.d("$tag read GAP device name (0x2A00)")
            if (!current.readCharacteristic(gapChar)) {
                Timber.w("$tag readCharacteristic(0x2A00) returned false")
                writing = false
                drain()
            }
        }
    }

    // Writes BLT 0 once per connection, and only when the mode is known, not already ALWAYS_ON,
    // and both versions start with "2.". For example bt "2.1" and dsp "2.0.3" force it; bt "1.9"
    // does not. Versions come from live state, then preferences, then empty, and empty never
    // matches.
    private fun maybeForceBleAlwaysOn(reason: String) {
        if (hasForcedBleAlwaysOn) return
        if (!bleModeKnown) return
        val current = calleliaDevice.state.value
        if (current.bleMode == BleMode.ALWAYS_ON) return

        val bt = current.btVersion ?: devicePreferences.btVersion.orEmpty()
        val dsp = current.dspVersion ?: devicePreferences.dspVersion.orEmpty()
        val needsForce = bt.startsWith("2.") && dsp.startsWith("2.")
        if (!needsForce) return

        hasForcedBleAlwaysOn = true
        Timber.i("$tag enabling BLE always-on (BLT 0) reason=$reason bt=$bt dsp=$dsp")
        sendCommand(CommandCodec.prefixBytePlusAscii(0x12, "BLT 0"))
    }

    // Runs only after init has started, and once per power cycle when both the SYNC and LGT
    // replies are in.
    private fun maybeRequestAuxiliaryInfo() {
        if (!isInitTriggered()) return
        if (auxiliaryInfoRequested) return
        if (hasSyncResponse() && hasLightResponse()) {
            auxiliaryInfoRequested = true
            Timber.i("$tag primary init complete (SYNC + LGT); requesting auxiliary info")
            requestVersionsIfNeeded()
            requestSerialIfNeeded()
            maybeAutoStartRecording()
        }
    }

    // Writes the trimmed name only when DeviceNamePolicy reports a change; the !! relies on that
    // policy returning false for a null candidate.
    internal fun maybeUpdateDeviceName(candidate: String?, source: String) {
        if (!DeviceNamePolicy.hasChanged(devicePreferences.name, candidate)) return
        val previous = devicePreferences.name
        val updated = candidate!!.trim()
        devicePreferences.name = updated
        Timber.i("$tag device name updated ($source): '$previous' -> '$updated'")
    }

    // Releases the reply gate for the op in flight. While AwaitingPowerOn, anything but an OK 25
    // payload keeps the gate closed, and the first OK also starts the 2 500 ms settle hold that
    // drain() obeys. While a SYNC read is in flight, payloads the SyncResponseGate marks as
    // spurious are ignored.
    internal fun onAnyResponse(payload: ByteArray) {
        if (!waitingResponse) return
        if (isAwaitingPowerOnOk()) {
            if (!isPowerOnOkPayload(payload)) return
            if (settleUntilMs == 0L) {
                settleUntilMs = System.currentTimeMillis() + COLD_START_INIT_DELAY_MS
                Timber.i("$tag cold start; holding queue ${COLD_START_INIT_DELAY_MS}ms for device to settle")
            }
        }
        if (SyncResponseGate.shouldDropAsSpuriousSyncResponse(isAwaitingSyncFrame(), payload)) {
            Timber.d("$tag ignoring non-InfoSync payload while awaiting SYNC response (len=${payload.size})")
            return
        }
        waitingResponse = false
        currentInFlightKind = null
        responseTimeout?.let { main.removeCallbacks(it) }
        responseTimeout = null
        // If the settle hold was just set, this drain() posts the delayed retry instead of running
        // the next op.
        drain()
    }

    // Runs once for each transition into Ready: it clears terminal failure, stops the watchdog,
    // queues the GAP name read and starts battery polling.
    private fun onReachedReady() {
        calleliaDevice.updateTerminalFailure(false)
        trackTimeToReadyIfNeeded()
        cancelReadyWatchdog()
        maybeEnqueueGapDeviceNameRead()
        scheduleBatteryPoll()
    }

    // A first byte of 0xAF sends the payload down the binary SYNC path, where a frame that does
    // not parse is only logged; all other payloads are parsed as ASCII replies.
    internal fun parseStatus(payload: ByteArray) {
        if (payload.isNotEmpty() && payload[0] == 0xAF.toByte()) {
            logRawSyncPayload(payload)
            val frame = BleProtocolParser.parseSyncFrame(payload)
            if (frame == null) {
                Timber.w("$tag RX SYNC payload too short len=${payload.size}")
                return
            }
            dispatchSyncFrame(payload, frame)
            return
        }

        val decoded = payload.toString(Charsets.UTF_8)
        Timber.i("$tag RX ascii='$decoded' ${formatPayload(payload)}")
        when (val parsed = BleProtocolParser.parseAsciiResponse(payload)) {
            BleNotification.PowerOnOk -> {
                Timber.i("$tag RX OK 25")
                handlePowerOnOk()
                // The same OK 25 reply also acknowledges a light-pattern write, so after a pattern
                // was set it is read back once with LFS.
                if (pendingLightPatternConfirm) {
                    pendingLightPatternConfirm = false
                    Timber.i("$tag OK 25 acks set-LFS -> GET LFS to confirm")
                    sendCommand(CommandCodec.prefixBytePlusAscii(0x13, "LFS"))
                }
            }

            is BleNotification.RecordingState -> {
                val recording = parsed.recording
                Timber.i("$tag RX REC recording=$recording")
                val previousRecordingState = calleliaDevice.state.value.recordingState
                val newRecordingState = if (recording) RecordingState.ON else RecordingState.OFF
                calleliaDevice.updateRecording(newRecordingState)
                publishDeviceState("rec")
                pruneQueuedReadOps(setOf(QueueCommandKind.READ_REC), "rec_received")

                // REC carries no light mode; re-read LGT on a recording transition if the light mode is unknown.
                val recordingTransition = previousRecordingState != null &&
                    previousRecordingState != newRecordingState
                if (recordingTransition) {
                    if (calleliaDevice.state.value.lightMode == null) {
                        Timber.i("$tag REC transition with lightMode=null -> enqueue GET_LGT")
                        sendCommand(CommandCodec.prefixBytePlusAscii(0x13, "LGT"))
                    }
                }
            }

            is BleNotification.BatteryReading -> {
                // A reply with no level is dropped, so it neither counts as a battery reply nor
                // starts init.
                val level = parsed.level ?: return
                lastBatteryResponseMs = System.currentTimeMillis()
                // Runs before the FLY12_SPORT settle check, so a reply inside the warm-up window
                // can still start init even though its level is not stored.
                handleBatteryResponse()
                val isFly12 = deviceId.deviceType == DeviceType.FLY12_SPORT
                val current = calleliaDevice.state.value
                if (isFly12 && System.currentTimeMillis() < fly12BatterySettleUntilMs) {
                    scheduleFly12WarmupBatteryCheck()
                    return
                }
                AnalyticsManager.trackDevice("battery_reading", deviceId.deviceType) { put("level", level) }
                // Charging comes from the stored state, since a BAT reply carries only the level.
                calleliaDevice.updateBattery(level, computeBatteryState(level, current.isCharging))
                publishDeviceState("bat")
                pruneQueuedReadOps(setOf(QueueCommandKind.READ_BAT), "bat_received")
            }

            is BleNotification.LightModeReading -> {
                // Counts as the LGT reply even when the mode did not parse, so the handshake can
                // still reach Ready; the model and queue change only for a parsed mode.
                markLightReceived()
                val mode = parsed.mode
                if (mode != null) {
                    calleliaDevice.updateLightMode(LightMode.fromValue(mode))
                    pushLightPatternInfo()
                    publishDeviceState("light")
                    pruneQueuedReadOps(setOf(QueueCommandKind.READ_LGT), "lgt_received")
                    maybeRequestAuxiliaryInfo()
                }
                Timber.i("$tag RX LGT frame mode=$mode")
            }

            is BleNotification.LightPatternReading -> {
                val mask = parsed.mask
                Timber.i("$tag RX LFS mask=0x%02X", mask)
                calleliaDevice.updateLightPattern(maskToLightPattern(mask))
                pushLightPatternInfo()
                publishDeviceState("light_pattern")
            }

            is BleNotification.BleModeReading -> {
                val mode = parsed.mode
                Timber.i("$tag RX BLT mode=$mode")
                mode?.let {
                    // Mode 0 means ALWAYS_ON; any other value means WHEN_ON.
                    calleliaDevice.updateBleMode(if (it == 0) BleMode.ALWAYS_ON else BleMode.WHEN_ON)
                    bleModeKnown = true
                    publishDeviceState("ble_mode")
                    pruneQueuedReadOps(setOf(QueueCommandKind.READ_BLT), "blt_received")
                    maybeForceBleAlwaysOn("blt_response")
                }
            }

            is BleNotification.BleVersion -> {
                val bt = parsed.version
                calleliaDevice.updateVersions(bt = bt, dsp = null)
                devicePreferences.btVersion = bt
                pushManufacturerInfo()
                registerBleFwSuperPropIfChanged(bt)
                Timber.i("$tag RX ver bt=$bt")
                publishDeviceState("bt")
                maybeForceBleAlwaysOn("bt_version")
            }

            is BleNotification.FirmwareVersion -> {
                val dsp = parsed.version
                calleliaDevice.updateVersions(bt = null, dsp = dsp)
                devicePreferences.dspVersion = dsp
                pushManufacturerInfo()
                registerDspFwSuperPropIfChanged(dsp)
                Timber.i("$tag RX FWV dsp=$dsp")
                publishDeviceState("dsp")
                maybeForceBleAlwaysOn("dsp_version")
            }

            is BleNotification.SerialNumber -> {
                val serial = parsed.serial
                // A blank serial is ignored, so a stored serial is never overwritten with blank.
                if (serial.isNotBlank()) {
                    calleliaDevice.updateSerialNumber(serial)
                    devicePreferences.serialNumber = serial
                    pushManufacturerInfo()
                    AnalyticsManager.trackDevice("serial_number", deviceId.deviceType) { put("serial", serial) }
                    Timber.i("$tag RX SNO serial=$serial")
                }
            }

            is BleNotification.IncidentReading -> {
                val mode = parsed.mode
                // A null mode changes nothing; any non-zero mode marks the incident as triggered
                // and is counted in analytics.
                if (mode != null) {
                    calleliaDevice.updateIncident(mode != 0)
                    AnalyticsManager.trackDevice("incident", deviceId.deviceType)
                    AnalyticsManager.incrementProfile("incidentCount")
                    Timber.i("$tag RX IMT mode=$mode triggered=${mode != 0}")
                    publishDeviceState("incident")
                }
            }

            BleNotification.PowerOff -> {
                Timber.i("$tag RX power off")
                // A power off not requested by this app (powerOffQueued false) is emitted as
                // device-initiated before the flag is cleared.
                val wasQueued = calleliaDevice.state.value.powerOffQueued
                AnalyticsManager.trackDevice("shutdown", deviceId.deviceType) { put("queued", wasQueued) }
                if (!wasQueued) {
                    BleDeviceEvents.emitDeviceInitiatedPowerOff(deviceId)
                }
                // Resets the model, timers and one-shot flags to their state before power-on, so
                // the next power-on goes through warm-up, the settle hold, aux info and
                // auto-record again. The op queue itself is left as it is.
                calleliaDevice.updatePowerOffQueued(false)
                calleliaDevice.updateRecording(RecordingState.OFF)
                calleliaDevice.updateLightMode(null)
                calleliaDevice.updateConnectionState(DeviceConnectionState.OFF)
                calleliaDevice.transitionInitPhase(InitPhase.Idle)
                calleliaDevice.updateSync(false, 0L)
                cancelBatteryPoll()
                settleDrainTask?.let { main.removeCallbacks(it) }
                settleDrainTask = null
                settleUntilMs = 0L
                calleliaDevice.clearBatteryReading()
                calleliaDevice.updateFirstBatteryCheck(true)
                lastBatteryResponseMs = 0L
                fly12BatterySettleUntilMs = 0L
                fly12WarmupScheduled = false
                fly12WarmupTask?.let { main.removeCallbacks(it) }
                fly12WarmupTask = null
                auxiliaryInfoRequested = false
                autoRecordSent = false
                autoRecordedThisProcess.remove(deviceId.uid)
                publishDeviceState("power_off")
            }

            is BleNotification.PowerSource -> {
                val physicalCharging = parsed.charging
                // Charging from this reply also recomputes the battery state with the stored
                // level, which may be null.
                calleliaDevice.updateCharging(physicalCharging)
                val current = calleliaDevice.state.value
                calleliaDevice.updateBatteryState(
                    computeBatteryState(current.batteryLevel, physicalCharging)
                )
                publishDeviceState("power_source")
            }

            // Raw bytes of any reply the parser did not recognise are sent to analytics as
            // unsigned decimal values.
            BleNotification.Unknown -> {
                val payloadBytes = payload.joinToString(",", "[", "]") { (it.toInt() and 0xFF).toString() }
                AnalyticsManager.track("unknown_response") {
                    put("bytes", payloadBytes)
                }
            }

            is BleNotification.SyncFrame -> {}
        }
    }

    // Starts the handshake once: the phase becomes Syncing, the battery and power-on timers are
    // cancelled, then SYNC and LGT are queued ahead of any buffered commands. For FLY12_SPORT
    // after a power-on OK, the delayed battery read is also scheduled.
    private fun performInit(reason: String) {
        if (isInitTriggered()) return
        calleliaDevice.transitionInitPhase(InitPhase.Syncing(hasSync = false, hasLight = false))
        batteryCheckTimeout?.let { main.removeCallbacks(it) }
        batteryCheckTimeout = null
        powerOnTimeout?.let { main.removeCallbacks(it) }
        powerOnTimeout = null

        Timber.i("$tag init sequence ($reason)")
        requestSync()
        sendCommand(CommandCodec.prefixBytePlusAscii(0x13, "LGT"))
        flushPendingCommands()
        if (reason == "power-on-ok" && deviceId.deviceType == DeviceType.FLY12_SPORT) {
            scheduleFly12WarmupBatteryCheck()
        }
    }

    // Removes unsent ops whose kind is in the set, unless they are KEEP_IN_QUEUE. An op already
    // running is no longer in the queue and is not touched, and untagged ops are never removed.
    private fun pruneQueuedReadOps(kinds: Set<QueueCommandKind>, reason: String) {
        if (kinds.isEmpty() || opQueue.isEmpty()) return
        var prunedCount = 0
        val iterator = opQueue.iterator()
        while (iterator.hasNext()) {
            val queued = iterator.next()
            if (queued.queuePolicy == QueuePolicy.KEEP_IN_QUEUE) continue
            val kind = queued.kind ?: continue
            if (kind !in kinds) continue
            iterator.remove()
            prunedCount++
        }
        if (prunedCount > 0) {
            Timber.d("$tag pruned queued ops count=$prunedCount reason=$reason kinds=$kinds")
        }
    }

    // Builds a DeviceStateInfo snapshot and logs it. The init code is 4 when the connection state
    // is OFF, whatever the phase; otherwise 3 for AwaitingPowerOn, 4 for PowerOnTimeout, 2 for
    // Ready, 1 for Idle while connected, 0 for Idle otherwise, and 1 for any other phase such as
    // Syncing.
    internal fun publishDeviceState(reason: String) {
        val current = calleliaDevice.state.value
        // DISCONNECTED, UNPAIRED and SKIPPED count as not connected; every other state, including
        // OFF, counts as connected.
        val connected = current.deviceState != DeviceConnectionState.DISCONNECTED &&
            current.deviceState != DeviceConnectionState.UNPAIRED &&
            current.deviceState != DeviceConnectionState.SKIPPED
        val powerOffDuringReset = current.deviceState == DeviceConnectionState.OFF
        val initStateValue = when {
            powerOffDuringReset -> 4
            calleliaDevice.initPhase.value is InitPhase.AwaitingPowerOn -> 3
            calleliaDevice.initPhase.value is InitPhase.PowerOnTimeout -> 4
            calleliaDevice.initPhase.value is InitPhase.Ready -> 2
            calleliaDevice.initPhase.value is InitPhase.Idle && connected -> 1
            calleliaDevice.initPhase.value is InitPhase.Idle -> 0
            else -> 1
        }
        val recordingValue = when (current.recordingState) {
            RecordingState.ON -> 1
            RecordingState.OFF -> 0
            null -> -1
        }
        val lightModeValue = current.lightMode?.value ?: -1
        val lightPatternMask = lightPatternToMask(current.lightPattern)

        val snapshot = DeviceStateInfo(
            recordingValue,
            lightModeValue,
            lightPatternMask,
            current.batteryLevel ?: -1,
            batteryStateToInt(current.batteryState),
            current.isCharging,
            lastLowBatteryFlag,
            current.bleMode == BleMode.ALWAYS_ON,
            current.bleMode != null,
            current.isSynced,
            current.hasSentLowBattery,
            current.incidentModeTriggered,
            !current.firstBatteryCheck,
            current.powerOffQueued,
            initStateValue,
            current.firstResponseTimeMs ?: 0L,
            current.syncTimeMs ?: 0L,
            System.currentTimeMillis(),
            current.btVersion,
            current.dspVersion
        )
        Timber.d(
            "$tag publishDeviceState reason=$reason init=$initStateValue connected=$connected sync=${hasSyncResponse()} lgt=${hasLightResponse()} rec=$recordingValue lightMode=$lightModeValue batt=${current.batteryLevel ?: -1} battState=${batteryStateToInt(current.batteryState)} powerOffQueued=${current.powerOffQueued} phase=${calleliaDevice.initPhase.value} queueSize=${opQueue.size} pendingSize=${pendingCommands.size}"
        )
        Timber.d("$tag publishDeviceState snapshot=$snapshot")
    }

    private fun pushLightPatternInfo() {
    }

    // Builds manufacturer info from live versions and serial, falling back to preferences; blank
    // values become null, and the profile name is used when present, else the device-type name.
    internal fun pushManufacturerInfo() {
        val profile = this.profile
        val current = calleliaDevice.state.value
        val name = profile?.name ?: deviceId.deviceType.name
        val serial = current.serialNumber ?: devicePreferences.serialNumber.orEmpty()
        val bt = current.btVersion ?: devicePreferences.btVersion.orEmpty()
        val dsp = current.dspVersion ?: devicePreferences.dspVersion.orEmpty()
        val info = ManufacturerInfo(
            deviceId.uid,
            dsp.ifBlank { null },
            Manufacturer.CALLELIA,
            name,
            serial.ifBlank { null },
            bt.ifBlank { null },
        )
        if (lastManufacturerInfo == null || lastManufacturerInfo != info) {
            lastManufacturerInfo = info
        }
    }

    // Only the two listed device types have a key. The companion map is keyed by type and shared
    // by all instances, so reconnecting with the same version does not register it again.
    private fun registerBleFwSuperPropIfChanged(ver: String) {
        if (ver.isBlank()) return
        val superPropKey = when (deviceId.deviceType) {
            DeviceType.FLY12_SPORT -> "fly12BleFW"
            DeviceType.FLY6_PRO -> "fly6BleFW"
            else -> return
        }
        if (lastBleFwByType[deviceId.deviceType] == ver) return
        lastBleFwByType[deviceId.deviceType] = ver
        AnalyticsManager.registerSuperProperty(superPropKey, ver)
        AnalyticsManager.setProfile(superPropKey, ver)
        Timber.i("$tag registered super-prop %s=%s", superPropKey, ver)
    }

    private fun registerDspFwSuperPropIfChanged(ver: String) {
        if (ver.isBlank()) return
        val superPropKey = when (deviceId.deviceType) {
            DeviceType.FLY12_SPORT -> "fly12FW"
            DeviceType.FLY6_PRO -> "fly6FW"
            else -> return
        }
        if (lastDspFwByType[deviceId.deviceType] == ver) return
        lastDspFwByType[deviceId.deviceType] = ver
        AnalyticsManager.registerSuperProperty(superPropKey, ver)
        AnalyticsManager.setProfile(superPropKey, ver)
        Timber.i("$tag registered super-prop %s=%s", superPropKey, ver)
    }

    // A stored serial is loaded into the model without a read; SNO is sent only when none is
    // stored.
    private fun requestSerialIfNeeded() {
        val stored = devicePreferences.serialNumber
        if (!stored.isNullOrBlank()) {
            calleliaDevice.updateSerialNumber(stored)
            pushManufacturerInfo()
            return
        }
        sendCommand(CommandCodec.prefixBytePlusAscii(0x13, "SNO"))
    }

    private fun requestSync(queuePolicy: QueuePolicy = QueuePolicy.DEFAULT) {
        sendCommand(CommandCodec.ascii("SYNC"), queuePolicy)
    }

    // Reads only the versions missing from both live state and preferences. The BT version goes to
    // the profile's btvTarget as plain "get ver"; the DSP version uses the 0x13-prefixed FWV on
    // the default target.
    private fun requestVersionsIfNeeded() {
        val p = profile ?: return
        val currentState = calleliaDevice.state.value
        val hasBtVersion = !currentState.btVersion.isNullOrBlank() || !devicePreferences.btVersion.isNullOrBlank()
        val hasDspVersion = !currentState.dspVersion.isNullOrBlank() || !devicePreferences.dspVersion.isNullOrBlank()
        if (!hasBtVersion) {
            sendCommandTo(p.btvTarget, CommandCodec.ascii("get ver"))
        }
        if (!hasDspVersion) {
            sendCommand(CommandCodec.prefixBytePlusAscii(0x13, "FWV"))
        }
    }

    // Device name and address can throw SecurityException without the connect permission; both
    // helpers return null in that case.
    internal fun safeAddress(): String? = try { device.address } catch (_: SecurityException) { null }
    private fun safeName(): String? = try { device.name } catch (_: SecurityException) { null }

    // Polls SYNC every BatteryPollPolicy interval; a null interval means no polling for that type.
    // When a run finds the device disconnected or power-off queued it returns without re-posting,
    // and batteryPollScheduled stays true, so polling resumes only after cancelBatteryPoll,
    // connect() or close() reset it.
    private fun scheduleBatteryPoll() {
        if (batteryPollScheduled) return
        val deviceType = deviceId.deviceType
        val intervalMs = BatteryPollPolicy.pollIntervalMs(deviceType) ?: return
        batteryPollScheduled = true
        val task = object : Runnable {
            override fun run() {
                val current = calleliaDevice.state.value
                val connected = current.deviceState != DeviceConnectionState.DISCONNECTED &&
                    current.deviceState != DeviceConnectionState.UNPAIRED
                if (!connected || current.powerOffQueued) {
                    Timber.i("$tag battery poll skipped (connected=$connected powerOffQueued=${current.powerOffQueued})")
                    return
                }
                Timber.i("$tag battery poll SYNC (interval=${intervalMs}ms)")
                // KEEP_IN_QUEUE means this SYNC neither removes queued reads nor can be removed by
                // them.
                requestSync(QueuePolicy.KEEP_IN_QUEUE)
                main.postDelayed(this, intervalMs)
            }
        }
        batteryPollTask = task
        main.postDelayed(task, intervalMs)
    }

    // Posts one BAT read 30 000 ms later. It is skipped if the device has disconnected or a
    // battery level has arrived meanwhile, and the read is KEEP_IN_QUEUE so it cannot be removed.
    private fun scheduleFly12WarmupBatteryCheck() {
        if (fly12WarmupScheduled) return
        fly12WarmupScheduled = true
        val t = Runnable {
            fly12WarmupScheduled = false
            fly12WarmupTask = null
            val current = calleliaDevice.state.value
            val connected = current.deviceState != DeviceConnectionState.DISCONNECTED &&
                current.deviceState != DeviceConnectionState.UNPAIRED
            if (!connected || current.batteryLevel != null) {
                Timber.i("$tag Fly12 warmup elapsed; skipping battery (connected=$connected level=${current.batteryLevel})")
                return@Runnable
            }
            Timber.i("$tag Fly12 warmup elapsed; requesting battery")
            calleliaDevice.updateFirstBatteryCheck(false)
            sendCommand(CommandCodec.prefixBytePlusAscii(0x13, "BAT"), QueuePolicy.KEEP_IN_QUEUE)
            publishDeviceState("fly12_warmup")
        }
        fly12WarmupTask = t
        main.postDelayed(t, FLY12_BATTERY_SETTLE_MS)
    }

    // Replaces any earlier timeout and waits for the running op's own timeout. If the wait ends
    // while AwaitingPowerOn, the readiness probe is queued first. The gate is then forced open so
    // one lost reply cannot stall the queue.
    internal fun scheduleResponseTimeout() {
        responseTimeout?.let { main.removeCallbacks(it) }
        val task = Runnable {
            if (!waitingResponse) return@Runnable
            if (isAwaitingPowerOnOk()) {
                handlePowerOnTimeout()
            }
            Timber.w("$tag response timeout; continuing queue")
            waitingResponse = false
            currentInFlightKind = null
            drain()
        }
        responseTimeout = task
        main.postDelayed(task, currentResponseTimeoutMs)
    }

    // Retries discoverServices 1 500 ms later, with at most one retry pending. It stops once a
    // profile exists, the GATT is gone, or 5 retries are used, and it does not re-post itself:
    // further retries come only from connect() or from commands sent while the profile is null.
    private fun scheduleServiceDiscoveryRetry() {
        if (serviceDiscoveryRetryTask != null) return
        val task = Runnable {
            serviceDiscoveryRetryTask = null
            val g = gatt ?: return@Runnable
            if (profile != null) return@Runnable
            if (discoverAttempts >= 5) {
                Timber.w("$tag discoverServices retry limit reached")
                return@Runnable
            }
            discoverAttempts += 1
            val started = g.discoverServices()
            Timber.i("$tag discoverServices retry=$discoverAttempts started=$started")
        }
        serviceDiscoveryRetryTask = task
        main.postDelayed(task, 1_500L)
    }

    // Default path to KEY2. A power-off command first sets powerOffQueued; from then on only
    // power-off and power-on commands pass until power-on clears the flag.
    fun sendCommand(bytes: ByteArray, queuePolicy: QueuePolicy = QueuePolicy.DEFAULT) {
        val current = calleliaDevice.state.value
        if (current.powerOffQueued && !isPowerOffCommand(bytes) && !isPowerOnCommand(bytes)) {
            Timber.i("$tag skip command while powerOffQueued")
            return
        }
        if (isPowerOffCommand(bytes)) {
            calleliaDevice.updatePowerOffQueued(true)
            publishDeviceState("power_off_queued")
        }
        sendCommandTo(CharTarget.KEY2, bytes, queuePolicy)
    }

    // A power-on clears powerOffQueued before the gate check, so it and the commands after it
    // pass. Without a profile the command is buffered and a discovery retry is scheduled.
    fun sendCommandTo(target: CharTarget, bytes: ByteArray, queuePolicy: QueuePolicy = QueuePolicy.DEFAULT) {
        if (isPowerOnCommand(bytes)) {
            clearPowerOffQueued("power_on_request")
        }
        val current = calleliaDevice.state.value
        if (current.powerOffQueued && !isPowerOffCommand(bytes) && !isPowerOnCommand(bytes)) {
            Timber.i("$tag skip command to $target while powerOffQueued")
            return
        }
        val selected = profile
        if (selected == null) {
            enqueuePendingCommand(target, bytes)
            Timber.w("$tag queued command for $target (profile not ready)")
            scheduleServiceDiscoveryRetry()
            return
        }
        sendCommandToUuid(selected.uuidFor(target), bytes, queuePolicy)
    }

    // Empty bytes are not queued; the writing gate is released and the queue drained. Otherwise
    // the kind is detected for dedupe, and the power-on byte gets the 15 000 ms reply timeout
    // instead of 2 000 ms.
    fun sendCommandToUuid(uuid: UUID, bytes: ByteArray, queuePolicy: QueuePolicy = QueuePolicy.DEFAULT) {
        if (bytes.isEmpty()) {
            writing = false
            drain()
            return
        }

        val queueKind = detectQueueCommandKind(bytes)
        val isPowerOnCommand = isPowerOnCommand(bytes)
        val responseTimeoutMs = if (isPowerOnCommand) POWER_ON_OK_TIMEOUT_MS else COMMAND_TIMEOUT_MS

        enqueue(
            awaitResponse = true,
            kind = queueKind,
            queuePolicy = queuePolicy,
            responseTimeoutMs = responseTimeoutMs
        ) {
            // Resolved at execution time, because profile and the characteristics can change
            // between enqueue and drain.
            // An op that cannot write releases the queue, as a rejected write does below.
            val g = gatt ?: return@enqueue run { writing = false }
            // The UUID is matched against the profile that exists when the op runs; a UUID
            // matching no key releases the gate and moves on to the next op.
            val selected = profile
            val ch = when (uuid) {
                selected?.key1 -> chKey1
                selected?.key2 -> chKey2
                selected?.key4 -> chKey4
                selected?.key6 -> chKey6
                else -> null
            } ?: return@enqueue run { writing = false; drain() }

            ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            ch.value = bytes

            Timber.i("$tag TX uuid=$uuid len=${bytes.size} wnr=false ${formatPayload(bytes)}")
            val r = g.writeCharacteristic(ch)
            if (!r) {
                Timber.w("$tag writeCharacteristic returned false")
                writing = false
                drain()
                return@enqueue
            }

            // Power-on tracking starts only after the stack has accepted the write, so a rejected
            // write never enters AwaitingPowerOn.
            if (isPowerOnCommand) {
                handlePowerOnWriteStarted()
            }
        }
    }

    // Sends the power-on byte to the profile's powerOnTarget once: it does nothing while init is
    // running, while a cold boot or power-on is already in progress, or before a profile exists.
    private fun startColdStart() {
        if (isInitTriggered()) return
        val phase = calleliaDevice.initPhase.value
        if (phase is InitPhase.ColdBooting || phase is InitPhase.AwaitingPowerOn) return
        val selected = profile ?: return
        calleliaDevice.transitionInitPhase(InitPhase.ColdBooting)
        wasColdBooted = true
        Timber.i("$tag sending POWER_ON")
        sendCommandTo(selected.powerOnTarget, CommandCodec.singleByte(0x41))
    }

    // Starts only from Idle with a profile. It probes with BAT and a 2 000 ms deadline, and
    // handleBatteryResponse starts init if the reply comes in time.
    internal fun startInitializationHandshake() {
        if (profile == null) return
        if (isInitTriggered()) return
        if (calleliaDevice.initPhase.value !is InitPhase.Idle) return

        val deadline = System.currentTimeMillis() + COMMAND_TIMEOUT_MS
        calleliaDevice.transitionInitPhase(InitPhase.AwaitingBattery(deadline))
        sendCommand(CommandCodec.prefixBytePlusAscii(0x13, "BAT"))

        val timeout = Runnable {
            if (isInitTriggered()) return@Runnable

            // No battery reply: cold boot if auto power-on is enabled, otherwise mark
            // the device off and wait for an explicit power-on.
            val current = calleliaDevice.initPhase.value
            if (current is InitPhase.AwaitingPowerOn || current is InitPhase.ColdBooting) return@Runnable
            // A BAT reply that arrived after the deadline sets lastBatteryResponseMs; the task
            // then neither cold-boots nor marks the device off, and the phase stays
            // AwaitingBattery.
            if (lastBatteryResponseMs > 0L) return@Runnable

            if (autoPowerOnOnFirstConnection) {
                Timber.i("$tag battery check timed out; starting cold boot")
                startColdStart()
            } else {
                Timber.i("$tag battery check timed out; auto power-on disabled by settings, waiting for explicit power-on")
                calleliaDevice.transitionInitPhase(InitPhase.PowerOnTimeout)
                cancelReadyWatchdog()
                publishDeviceState("battery-timeout-waiting-for-power-on")
            }
        }
        batteryCheckTimeout?.let { main.removeCallbacks(it) }
        batteryCheckTimeout = timeout
        main.postDelayed(timeout, COMMAND_TIMEOUT_MS)
    }

    // Recorded at most once per connection, and only when connect() set a start time.
    private fun trackTimeToReadyIfNeeded() {
        if (timeToReadyTracked) return
        if (connectStartMs <= 0L) return
        timeToReadyTracked = true
        currentPhase = "ready"
        val elapsedMs = SystemClock.elapsedRealtime() - connectStartMs
        AnalyticsManager.trackDevice("time_to_ready", deviceId.deviceType) { put("ms", elapsedMs) }
        Timber.i("$tag time_to_ready=%dms", elapsedMs)
    }

    // Reset in connect() so that each connection queues at most one GAP name read.
    private var gapNameReadEnqueued = false

    // Cancels every callback posted through this instance's Handler, then clears the references to
    // them. gatt is set to null before disconnecting so drain() starts nothing more. Unregistering
    // is wrapped because the receiver may not be registered. The op queue and init phase are left
    // unchanged.
    fun close() {
        Timber.i("$tag close()")
        closed = true
        servicesConfigured = false
        pendingLightPatternConfirm = false
        try { context.unregisterReceiver(bondReceiver) } catch (_: Throwable) {}
        main.removeCallbacksAndMessages(null)
        readyWatchdog = null
        settleDrainTask = null
        settleUntilMs = 0L
        batteryPollTask = null
        batteryPollScheduled = false
        val gattToClose = gatt
        gatt = null
        try { gattToClose?.disconnect() } catch (_: Throwable) {}
        try { gattToClose?.close() } catch (_: Throwable) {}
    }

    // Resets every per-connection flag and timer, marks the device CONNECTING, registers the bond
    // receiver and arms the ready watchdog, all before connectGatt, so callbacks from the new GATT
    // always see fresh state. Without the permission it reports a terminal failure instead.
    fun connect() {
        if (!hasConnectPermission()) {
            Timber.w("$tag connect: missing BLUETOOTH_CONNECT permission")
            emitConnectFailed(-1, "missing_connect_permission")
            calleliaDevice.updateTerminalFailure(true)
            return
        }
        Timber.i("$tag connect mac=${safeAddress() ?: "unknown"} name=${safeName() ?: "unknown"}")
        maybeUpdateDeviceName(scannedName, source = "scan")
        closed = false
        servicesConfigured = false
        gapNameReadEnqueued = false
        connectStartMs = SystemClock.elapsedRealtime()
        pairingStartMs = null
        timeToFirstSyncTracked = false
        timeToReadyTracked = false
        currentPhase = "connectGatt"
        lastBatteryResponseMs = 0L
        auxiliaryInfoRequested = false
        wasColdBooted = false
        fly12BatterySettleUntilMs = 0L
        autoRecordSent = false
        bleModeKnown = false
        hasForcedBleAlwaysOn = false
        lastLowBatteryFlag = false
        fly12WarmupScheduled = false
        fly12WarmupTask?.let { main.removeCallbacks(it) }
        fly12WarmupTask = null
        cancelBatteryPoll()
        pendingLightPatternConfirm = false
        settleDrainTask?.let { main.removeCallbacks(it) }
        settleDrainTask = null
        settleUntilMs = 0L
        batteryCheckTimeout?.let { main.removeCallbacks(it) }
        batteryCheckTimeout = null
        powerOnTimeout?.let { main.removeCallbacks(it) }
        powerOnTimeout = null
        serviceDiscoveryRetryTask?.let { main.removeCallbacks(it) }
        serviceDiscoveryRetryTask = null
        cancelReadyWatchdog()
        calleliaDevice.updateConnectionState(DeviceConnectionState.CONNECTING)
        context.registerReceiver(bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        // After READY_WATCHDOG_MS (30 000 ms), if ReadyWatchdogPolicy says the phase has not
        // progressed far enough, the connection is failed, marked DISCONNECTED, reset to Idle and
        // closed.
        val task = Runnable {
            val phase = calleliaDevice.initPhase.value
            if (!ReadyWatchdogPolicy.shouldFire(phase)) {
                readyWatchdog = null
                return@Runnable
            }

            // Ready was not reached in time: report failure, mark disconnected and tear down.
            readyWatchdog = null
            Timber.w("$tag Ready watchdog timed out in phase=$phase, treating as INVALID")
            emitConnectFailed(-1, "ready_watchdog_timeout")
            calleliaDevice.updateTerminalFailure(true)
            calleliaDevice.updateConnectionState(DeviceConnectionState.DISCONNECTED)
            calleliaDevice.transitionInitPhase(InitPhase.Idle)
            calleliaDevice.updateSync(false, 0L)
            publishDeviceState("ready_watchdog_timeout")
            close()
        }
        readyWatchdog = task
        main.postDelayed(task, READY_WATCHDOG_MS)

        // Ensure we don't reconnect with a pre-existing GATT instance (must close old GATTs).
        gatt?.let { existing ->
            Timber.w("$tag connect(): closing pre-existing GATT before reconnecting")
            try { existing.disconnect() } catch (_: Throwable) {}
            try { existing.close() } catch (_: Throwable) {}
        }

        // autoConnect is false, so the stack connects directly rather than waiting in the
        // background; the discovery retry fires 1 500 ms later only if no profile was resolved by
        // then.
        gatt = device.connectGatt(context, false, gattCallback)
        scheduleServiceDiscoveryRetry()
    }

    // Moves to the next mode in LIGHT_MODE_ORDER allowed by the pattern mask; mask 0 allows every
    // mode. For example, current 2 with mask 0 picks 3. Current 1 with mask 0x42 (bits 1 and 6)
    // picks 6. An unknown mode starts after index 0, so value 2 is tried first. The model is
    // updated before the device replies.
    fun nextLightMode(): Boolean {
        val order = LIGHT_MODE_ORDER
        val current = calleliaDevice.state.value
        val currentValue = current.lightMode?.value ?: -1
        val currentPattern = lightPatternToMask(current.lightPattern)

        var idx = order.indexOf(currentValue)
        if (idx == -1) idx = 0

        // i runs up to order.size, which wraps back to the current mode, so if it is the only
        // allowed mode it is sent again; false is returned only when no listed value's bit is in a
        // non-zero mask.
        for (i in 1..order.size) {
            val nextValue = order[(idx + i) % order.size]
            if (currentPattern == 0 || (currentPattern and (1 shl nextValue)) != 0) {
                Timber.i("$tag nextLightMode -> $nextValue")
                sendCommand(CommandCodec.prefixBytePlusAscii(0x12, "LGT $nextValue"))
                val nextMode = LightMode.fromValue(nextValue)
                calleliaDevice.updateLightMode(nextMode)
                pushLightPatternInfo()
                publishDeviceState("next_light_mode")
                return true
            }
        }
        return false
    }

    // Each read uses the DEFAULT policy, so calling this again replaces the unsent copies from the
    // previous call.
    fun requestStatus() {
        sendCommand(CommandCodec.prefixBytePlusAscii(0x13, "BAT"))
        sendCommand(CommandCodec.prefixBytePlusAscii(0x13, "REC"))
        sendCommand(CommandCodec.prefixBytePlusAscii(0x13, "LGT"))
        sendCommand(CommandCodec.prefixBytePlusAscii(0x13, "BLT"))
    }

    // The OK 25 that answers this write triggers a read of LFS to confirm the pattern the device
    // stored.
    fun setLightPattern(mask: Int) {
        val ascii = BleProtocolParser.lightPatternMaskToWire(mask)
        Timber.i("$tag setLightPattern mask=0x%02X wire=%s", mask, ascii)
        pendingLightPatternConfirm = true
        sendCommand(CommandCodec.prefixBytePlusAscii(0x12, "LFS $ascii"))
    }

    // Writes a power-off directly, bypassing the queue. The flag is set and the queue cleared
    // before the profile and GATT are checked, so even when no write happens, later ordinary
    // commands stay blocked. Non-power-off bytes are rejected with no state change.
    fun sendEmergencyPowerOff(target: CharTarget, bytes: ByteArray): Boolean {
        if (!isPowerOffCommand(bytes)) {
            Timber.w("$tag emergency power-off rejected; command is not POWEROFF")
            return false
        }
        calleliaDevice.updatePowerOffQueued(true)
        clearQueueForEmergencyShutdown()
        publishDeviceState("power_off_emergency")

        val selected = profile
        val g = gatt
        if (selected == null || g == null) {
            Timber.w("$tag emergency power-off skipped; profile/gatt unavailable")
            return false
        }
        val uuid = selected.uuidFor(target)
        val ch = when (uuid) {
            selected.key1 -> chKey1
            selected.key2 -> chKey2
            selected.key4 -> chKey4
            selected.key6 -> chKey6
            else -> null
        } ?: run {
            Timber.w("$tag emergency power-off skipped; characteristic missing for target=$target")
            return false
        }

        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        ch.value = bytes
        // The writing gate is not set here; after a rejected write drain() runs on the queue just
        // emptied.
        currentAwaitResponse = false
        val r = g.writeCharacteristic(ch)
        Timber.i("$tag emergency TX power-off started=$r target=$target ${formatPayload(bytes)}")
        if (!r) {
            writing = false
            drain()
        }
        return r
    }

    // Shared by every client instance in the process.
    companion object {
        const val LIGHT_MODE_ORGANIC = 0
        const val LIGHT_MODE_CAMERA_ONLY = 1
        const val LIGHT_MODE_CONSTANT_HIGH = 2
        const val LIGHT_MODE_CONSTANT_LOW = 3
        const val LIGHT_MODE_PULSE_HIGH = 6
        const val LIGHT_MODE_PULSE_LOW = 7
        const val LIGHT_MODE_FLASH_HIGH = 4
        const val LIGHT_MODE_FLASH_LOW = 5

        /**
         * Cycle order used by nextLightMode; ORGANIC is last, so the cycle wraps from FLASH_LOW to
         * ORGANIC and then to CAMERA_ONLY.
         */
        val LIGHT_MODE_ORDER = listOf(
            LIGHT_MODE_CAMERA_ONLY,
            LIGHT_MODE_CONSTANT_HIGH,
            LIGHT_MODE_CONSTANT_LOW,
            LIGHT_MODE_PULSE_HIGH,
            LIGHT_MODE_PULSE_LOW,
            LIGHT_MODE_FLASH_HIGH,
            LIGHT_MODE_FLASH_LOW,
            LIGHT_MODE_ORGANIC,
        )

        /**
         * All delays are milliseconds: warm-up 30 s, command reply 2 s, power-on OK 15 s,
         * cold-start settle 2.5 s, ready watchdog 30 s.
         */
        private const val FLY12_BATTERY_SETTLE_MS = 30_000L
        private const val COMMAND_TIMEOUT_MS = 2_000L
        private const val POWER_ON_OK_TIMEOUT_MS = 15_000L
        private const val COLD_START_INIT_DELAY_MS = 2_500L
        private const val READY_WATCHDOG_MS = 30_000L
        /**
         * Process-wide caches: uids already auto-recorded, and the last firmware versions
         * registered per device type.
         */
        private val autoRecordedThisProcess: MutableSet<String> = ConcurrentHashMap.newKeySet()
        private val lastDspFwByType = ConcurrentHashMap<DeviceType, String>()
        private val lastBleFwByType = ConcurrentHashMap<DeviceType, String>()

        /**
         * Standard Bluetooth GAP service (0x1800) and Device Name characteristic (0x2A00) on the
         * Bluetooth base UUID.
         */
        private val GAP_SERVICE_UUID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb")
        internal val GAP_DEVICE_NAME_CHARACTERISTIC_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb")
    }
}
