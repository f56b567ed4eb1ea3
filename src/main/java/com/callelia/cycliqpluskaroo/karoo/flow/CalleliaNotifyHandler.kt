package com.callelia.cycliqpluskaroo.karoo.flow

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceStateInfo
import com.callelia.cycliqpluskaroo.data.info.DataType
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView
import com.callelia.cycliqpluskaroo.karoo.CalleliaPlusKarooExtensionContext
import com.callelia.cycliqpluskaroo.karoo.audio.AudioManager
import java.util.function.BiConsumer
import timber.log.Timber

/**
 * In-ride notifications about the lights, as audio alerts: a saved light still not ready
 * [NOT_FOUND_DELAY_MS] after the ride starts (once per session); and, while recording, a light that
 * shuts down or drops its link (shutdown alert, once until it is back), triggers incident mode
 * (incident alert), or has its charger connected or disconnected (charge alerts). Each alert has
 * its preference, and in-ride alerts must be on. Paused rides raise none: the pause preference may
 * power the lights off on purpose. Main thread.
 */
internal class CalleliaNotifyHandler(
    private val extensionContext: CalleliaPlusKarooExtensionContext,
    private val sessionState: CalleliaSessionState,
) {
    private val main = Handler(Looper.getMainLooper())
    private val latest = mutableMapOf<DeviceId, ConnectionDataInfo>()
    private var recording = false
    /** Lights that were up (linked and ready) and have not gone down since. */
    private val upSinceDown = mutableSetOf<DeviceId>()

    @Suppress("UNCHECKED_CAST")
    private val matchesFly = NotifyHandlerFunction(this, 0) as (DeviceId) -> Boolean

    @Suppress("UNCHECKED_CAST")
    private val withState = NotifyHandlerFunction(this, 1) as (Map.Entry<DeviceId, ConnectionDataInfo>) -> Pair<DeviceId, DeviceStateInfo?>

    private val notFoundCheck = Runnable { notifyLightsNotFound() }

    // Held in a field: the service client holds its listeners weakly.
    private val connectionDataListener = BiConsumer<DeviceId, ConnectionDataInfo> { deviceId, info ->
        if (matchesFly(deviceId)) onConnectionData(deviceId, info)
    }

    init {
        extensionContext.serviceClient.registerConnectionDataInfoWeakListener(connectionDataListener)
    }

    private fun stateOf(info: ConnectionDataInfo): DeviceStateInfo? =
        info.dataMap?.get(DataType.DEVICE_STATE)?.value as? DeviceStateInfo

    private fun isUp(info: ConnectionDataInfo) = info.isConnected() && stateOf(info)?.isInitReady == true

    /**
     * Link closed or failed, or the light no longer answers. (Re)connecting and turning on, as after
     * a power-on command, are not down.
     */
    private fun isDown(info: ConnectionDataInfo) =
        info.connectionStatus == ConnectionStatus.CLOSED || info.connectionStatus == ConnectionStatus.INVALID ||
            stateOf(info)?.initState == DeviceStateInfo.INIT_STATE_NOT_RESPONDING

    private fun onConnectionData(deviceId: DeviceId, info: ConnectionDataInfo) {
        val before = latest.put(deviceId, info)
        val flags = sessionState.flagsFor(deviceId)
        // A light dies when it goes down after being up; one that never came up did not die.
        when {
            isUp(info) -> {
                flags.deviceDied = false
                upSinceDown += deviceId
            }
            isDown(info) && upSinceDown.remove(deviceId) -> {
                flags.deviceDied = true
                if (recording) alert("shutdown", deviceId, PreferencesView::isInRideShutdownAlertEnabled) { playKarooDeviceWarning() }
            }
        }
        if (before == null || !recording) return
        val was = stateOf(before) ?: return
        val now = stateOf(info) ?: return
        if (!was.isIncidentModeTriggered && now.isIncidentModeTriggered) {
            alert("incident", deviceId, PreferencesView::isInRideIncidentAlertEnabled) { playAlert() }
        }
        if (!was.isCharging && now.isCharging) {
            alert("charge connected", deviceId, PreferencesView::isInRideChargeConnectedAlertEnabled) { playAlert() }
        } else if (was.isCharging && !now.isCharging) {
            alert("charge disconnected", deviceId, PreferencesView::isInRideChargeDisconnectedAlertEnabled) { playAlert() }
        }
    }

    private fun notifyLightsNotFound() {
        // Found: linked and answering (ready, or loading or turning on after a power-on).
        val found = latest.entries.map(withState)
            .filter { (deviceId, state) -> latest.getValue(deviceId).isConnected() && state != null && state.initState != DeviceStateInfo.INIT_STATE_NOT_RESPONDING }
            .map { it.first }
        val missing = extensionContext.serviceClient.savedDevices.filter(matchesFly).filter { it !in found }
        val newlyMissing = missing.filter { !sessionState.flagsFor(it).notFoundNotified }
        newlyMissing.forEach { sessionState.flagsFor(it).notFoundNotified = true }
        newlyMissing.firstOrNull()?.let { alert("not found", it, { _, _ -> true }) { playKarooDeviceWarning() } }
    }

    private fun alert(
        reason: String,
        deviceId: DeviceId,
        enabled: (PreferencesView, Context) -> Boolean,
        play: AudioManager.() -> Unit,
    ) {
        val preferences = extensionContext.serviceClient.preferences ?: return
        val context = extensionContext.context
        if (!preferences.isAudioAlertsEnabled(context) || !enabled(preferences, context)) return
        Timber.i("In-ride alert %s for %s", reason, deviceId)
        extensionContext.audioManager.play()
    }

    fun onRideStart() {
        recording = true
        main.removeCallbacks(notFoundCheck)
        main.postDelayed(notFoundCheck, NOT_FOUND_DELAY_MS)
    }

    fun onRidePaused() {
        recording = false
    }

    fun onRideResume() {
        recording = true
    }

    fun onRideEnd() {
        recording = false
        main.removeCallbacks(notFoundCheck)
    }

    companion object {
        const val NOT_FOUND_DELAY_MS = 30_000L

        /** NotifyHandlerFunction kind 0. */
        @JvmStatic
        fun matchesFlyDevice(@Suppress("UNUSED_PARAMETER") handler: CalleliaNotifyHandler, deviceId: DeviceId): Boolean =
            deviceId.deviceType.isFlyLight

        /** NotifyHandlerFunction kind 1: a device with the state its connection data holds. */
        @JvmStatic
        fun pairDeviceWithState(
            handler: CalleliaNotifyHandler,
            entry: Map.Entry<DeviceId, ConnectionDataInfo>,
        ): Pair<DeviceId, DeviceStateInfo?> = entry.key to handler.stateOf(entry.value)
    }
}
