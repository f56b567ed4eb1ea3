/*
 * Drives fly-light devices through the service client in response to ride lifecycle events. Start
 * and resume send power-on, sync and record commands, or ask for a reconnect. Pause, end and
 * shutdown cancel pending work and may power devices off, depending on preferences. Every decision
 * reads connectionStateMap, which is filled by the connection listener. Timed work runs on the
 * main looper: a per-device start retry, a delayed status refresh after each connected burst, and
 * one pause power-off timer. A per-device in-flight mark stops a new start or resume from
 * repeating a burst sent within the last 10 s.
 */
package com.callelia.cycliqpluskaroo.karoo.flow

import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceStateInfo
import com.callelia.cycliqpluskaroo.data.device.DeviceStore
import com.callelia.cycliqpluskaroo.data.device.RecordingState
import com.callelia.cycliqpluskaroo.data.info.DataType
import com.callelia.cycliqpluskaroo.karoo.CalleliaPlusKarooExtensionContext

import java.util.function.BiConsumer

import timber.log.Timber

internal class CalleliaActionHandler(
        private val extensionContext: CalleliaPlusKarooExtensionContext,
        @Suppress("UNUSED") private val sessionState: CalleliaSessionState
) {

    /**
     * Last connection update per fly device; a newer update replaces the older one. A device with
     * no entry counts as not connected and not recording.
     */
    private val connectionStateMap = mutableMapOf<DeviceId, ConnectionDataInfo>()

    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Null when no pause power-off is pending; at most one is pending because starting a new one
     * cancels the old.
     */
    private var pausePowerOffTask: Runnable? = null

    /**
     * At most one pending status refresh per device; the task removes its own entry when it runs.
     */
    private val delayedStatusTasks = mutableMapOf<DeviceId, Runnable>()
    /**
     * At most one pending start retry per device. Entries are removed when the task runs or by
     * cancelStartRetries.
     */
    private val startRetryTasks = mutableMapOf<DeviceId, Runnable>()
    // Per-device in-flight timestamp to prevent duplicate auto-start retry bursts.
    private val startBurstInFlightUntilMs = mutableMapOf<DeviceId, Long>()

    /**
     * Updates for devices that are not fly lights are dropped, so the map never holds them.
     */
    private val connectionDataConsumer =
            BiConsumer<DeviceId, ConnectionDataInfo> { deviceId, update ->
                if (!isFlyDevice(deviceId)) return@BiConsumer
                connectionStateMap[deviceId] = update
            }

    init {
        // Registered once at construction. Until the first update arrives, ride events treat every
        // device as disconnected and take the reconnect path.
        extensionContext.serviceClient.registerConnectionDataInfoWeakListener(connectionDataConsumer)
    }

    private fun cancelPausePowerOffTimer() {
        // Removing a task that has already run is harmless; clearing the field marks that no timer
        // is pending.
        pausePowerOffTask?.let(main::removeCallbacks)
        pausePowerOffTask = null
    }

    /**
     * Drops pending start retries and their in-flight marks, so a later start or resume sends
     * the burst again at once.
     */
    private fun cancelStartRetries() {
        startRetryTasks.values.forEach(main::removeCallbacks)
        startRetryTasks.clear()
        startBurstInFlightUntilMs.clear()
    }

    /**
     * Checks run in order for each device: already recording skips it, an unexpired in-flight mark
     * skips it, connecting only schedules a retry, and otherwise the device gets a command burst
     * or a reconnect. Example: a burst at t=0 marks the device until t=10000, so a resume at
     * t=4000 skips it.
     */
    private fun ensurePoweredOnSyncedAndRecording(reason: String) {
        val client = extensionContext.serviceClient
        val now = System.currentTimeMillis()

        for (id in getEnabledFlyDevices()) {
            val info = connectionStateMap[id]
            val status = info?.connectionStatus
            val stateInfo = extractDeviceStateInfo(info)
            val recording = stateInfo?.recordingState == RecordingState.ON.value
            val connected = info?.isConnected() ?: false

            if (recording) {
                Timber.d("CalleliaActionHandler %s skipped; already recording %s", reason, id)
                continue
            }

            // A missing mark reads as 0, which is always in the past, so the device is not
            // skipped.
            val inFlightUntil = startBurstInFlightUntilMs[id] ?: 0L
            if (now < inFlightUntil) {
                Timber.d("CalleliaActionHandler %s skipped; start burst already in-flight for %s", reason, id)
                continue
            }

            if (status == ConnectionStatus.CONNECTING) {
                Timber.d("CalleliaActionHandler %s deferred; still connecting %s", reason, id)
                scheduleStartRetry(id, reason)
                continue
            }

            // The mark is set before the branch, so both the burst path and the reconnect path are
            // deduplicated. The retry task does not consult this mark.
            startBurstInFlightUntilMs[id] = now + START_BURST_DEDUP_MS

            if (connected) {
                client.sendBlePower(id, true)
                client.sendBleSync(id)
                client.sendBleRecord(id, true)
                scheduleDelayedStatusRefresh(id)
                // A retry is scheduled even after a burst. If recording is not reported within 3
                // s, the retry sends one more burst.
                scheduleStartRetry(id, reason)

                Timber.i("CalleliaActionHandler %s -> %s connected=%s", reason, id, connected)
            } else {
                client.reconnectDevice(id)
                scheduleStartRetry(id, reason)

                Timber.i(
                        "CalleliaActionHandler %s -> %s waiting for connection status=%s",
                        reason,
                        id,
                        status
                )
            }
        }
    }

    private fun extractDeviceStateInfo(info: ConnectionDataInfo?): DeviceStateInfo? {
        // Returns null when there is no update, no DEVICE_STATE entry, or a value of another type.
        // Callers then treat recording as off.
        val dataInfo = info?.getDataMap()?.get(DataType.DEVICE_STATE) ?: return null
        return dataInfo.value as? DeviceStateInfo
    }

    private fun getEnabledFlyDevices(): List<DeviceId> {
        // Builds a new DeviceStore on each call, so store changes take effect on the next ride
        // event.
        return DeviceStore(extensionContext.context).devices
                .asSequence()
                .filter { isFlyDevice(it) }
                .toList()
    }

    /** Public for Function1Dispatcher's default kind. */
    fun isFlyDevice(deviceId: DeviceId): Boolean {
        return deviceId.deviceType.isFlyLight
    }

    private fun powerOffConnectedDevices(reason: String) {
        val client = extensionContext.serviceClient
        val devices = getEnabledFlyDevices()

        // Only devices whose last update reports connected are sent power-off. Disconnected or
        // unknown devices are skipped without a reconnect.
        devices
                .filter { id ->
                    val info = connectionStateMap[id]
                    info?.isConnected() ?: false
                }
                .forEach { id ->
                    client.sendBlePower(id, false)
                    Timber.i("CalleliaActionHandler power-off %s -> %s", reason, id)
                }
    }

    private fun scheduleDelayedStatusRefresh(deviceId: DeviceId) {
        // If a refresh is already pending for the device, that one is kept and no second refresh
        // is scheduled.
        if (delayedStatusTasks.containsKey(deviceId)) return
        val task =
                Runnable {
                    // The entry is removed first so a later burst can schedule a new refresh.
                    delayedStatusTasks.remove(deviceId)
                    val client = extensionContext.serviceClient
                    val info = connectionStateMap[deviceId]
                    // Connection is checked again when the task runs, 1.5 s after the burst,
                    // because it may have dropped in the meantime.
                    if (info?.isConnected() == true) {
                        client.sendBleSetTime(deviceId)
                        client.sendBleRequestStatus(deviceId)
                        Timber.d("CalleliaActionHandler delayed status refresh -> %s", deviceId)
                    } else {
                        Timber.d(
                            "CalleliaActionHandler delayed status refresh skipped -> %s status=%s",
                            deviceId,
                            info?.connectionStatus
                        )
                    }
                }
        delayedStatusTasks[deviceId] = task
        main.postDelayed(task, 1500L)
    }

    private fun scheduleStartRetry(deviceId: DeviceId, reason: String) {
        if (startRetryTasks.containsKey(deviceId)) return
        val task =
                Runnable {
                    // The entry is removed before anything else so the reschedule calls below are
                    // not blocked by the containsKey guard.
                    startRetryTasks.remove(deviceId)
                    val info = connectionStateMap[deviceId]
                    val status = info?.connectionStatus
                    val stateInfo = extractDeviceStateInfo(info)
                    if (stateInfo?.recordingState == RecordingState.ON.value) {
                        Timber.d("CalleliaActionHandler retry skipped; already recording %s", deviceId)
                        return@Runnable
                    }
                    // Keeps retrying every 3 s while connecting or disconnected. It stops once
                    // recording is seen, a connected burst is sent, or the ride ends, pauses or shuts
                    // down.
                    if (status == ConnectionStatus.CONNECTING) {
                        Timber.d("CalleliaActionHandler retry deferred; still connecting %s", deviceId)
                        scheduleStartRetry(deviceId, reason)
                        return@Runnable
                    }
                    val client = extensionContext.serviceClient
                    val connected = info?.isConnected() ?: false
                    // The retry refreshes the in-flight mark, so a start or resume within 10 s
                    // does not repeat its burst.
                    startBurstInFlightUntilMs[deviceId] = System.currentTimeMillis() + START_BURST_DEDUP_MS
                    if (connected) {
                        client.sendBlePower(deviceId, true)
                        client.sendBleSync(deviceId)
                        client.sendBleRecord(deviceId, true)
                        scheduleDelayedStatusRefresh(deviceId)
                        Timber.w(
                            "CalleliaActionHandler retry %s -> %s connected=%s",
                            reason,
                            deviceId,
                            connected
                        )
                    } else {
                        client.reconnectDevice(deviceId)
                        scheduleStartRetry(deviceId, reason)
                        Timber.w(
                            "CalleliaActionHandler retry %s deferred; waiting for connection %s status=%s",
                            reason,
                            deviceId,
                            status
                        )
                    }
                }
        startRetryTasks[deviceId] = task
        main.postDelayed(task, START_RETRY_DELAY_MS)
    }

    private fun startPausePowerOffTimerIfConfigured() {
        // Any earlier timer is cancelled, so a repeated pause restarts the countdown.
        cancelPausePowerOffTimer()

        val prefs = extensionContext.serviceClient.preferences ?: return
        val delayMs = prefs.getActivityPausePowerOffDelayMs(extensionContext.context) ?: return
        // A missing preference store, a missing delay, or a delay of 0 or less leaves no timer.
        // Example: with 60000, connected devices are powered off 60 s after the pause unless a
        // resume, end or shutdown comes first.
        if (delayMs <= 0L) return

        val task = Runnable {
            powerOffConnectedDevices("ride_pause_timeout")
            // Clearing the field after the run keeps a later cancel from acting on a finished
            // task.
            pausePowerOffTask = null
        }
        pausePowerOffTask = task
        main.postDelayed(task, delayMs)
        Timber.i("CalleliaActionHandler pause timer started delayMs=%d", delayMs)
    }

    fun onKarooShutdown() {
        // The pending pause timer and start retries are cancelled even when power-off on shutdown
        // is disabled.
        cancelPausePowerOffTimer()
        cancelStartRetries()

        val prefs = extensionContext.serviceClient.preferences ?: return
        if (!prefs.shouldPowerOffOnKarooShutdown(extensionContext.context)) return

        powerOffConnectedDevices("karoo_shutdown")
    }

    fun onRideEnd() {
        cancelPausePowerOffTimer()
        // Cancellation happens before the preference check, so pending work stops even when
        // power-off on ride end is disabled.
        cancelStartRetries()

        val prefs = extensionContext.serviceClient.preferences ?: return
        if (!prefs.shouldPowerOffOnRideEnd(extensionContext.context)) return

        powerOffConnectedDevices("ride_end")
    }

    fun onRidePaused() {
        // Pending start retries are dropped so a paused ride does not keep sending record
        // commands. Recording itself is not stopped here.
        cancelStartRetries()
        startPausePowerOffTimerIfConfigured()
    }

    fun onRideResume() {
        cancelPausePowerOffTimer()
        // In-flight marks were cleared by the pause, so resume sends a burst at once to any device
        // that is not recording.
        ensurePoweredOnSyncedAndRecording("ride_resume")
    }

    fun onRideStart() {
        cancelPausePowerOffTimer()
        ensurePoweredOnSyncedAndRecording("ride_start")
    }

    companion object {
        /**
         * START_RETRY_DELAY_MS is the retry interval; START_BURST_DEDUP_MS is how long a sent
         * burst blocks a repeat from start or resume.
         */
        private const val START_RETRY_DELAY_MS = 3000L
        private const val START_BURST_DEDUP_MS = 10000L
    }
}
