/*
 * Runs as the Karoo extension service. It offers saved lights to the host as sensors, streams
 * their link status and battery, and turns bonus actions into BLE commands for the front and rear
 * devices. onCreate registers a shutdown receiver, starts an analytics session, connects to the
 * Karoo system and starts the device-control state provider; onDestroy undoes these in reverse.
 * Ride handlers are created inside the first connect callback and kept in handlers, which the
 * shutdown path walks. startScan and connectDevice both read the saved devices from the service
 * client, and both tie their work to the emitter's cancel hook.
 */
package com.callelia.cycliqpluskaroo.karoo

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.callelia.cycliqpluskaroo.analytics.AnalyticsManager
import com.callelia.cycliqpluskaroo.data.connection.ConnectionInfo
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo
import com.callelia.cycliqpluskaroo.data.device.DeviceConnectionState
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceName
import com.callelia.cycliqpluskaroo.data.device.DeviceState
import com.callelia.cycliqpluskaroo.data.device.DeviceType
import com.callelia.cycliqpluskaroo.data.device.RecordingState
import com.callelia.cycliqpluskaroo.karoo.battery.BatteryAlertHandler
import com.callelia.cycliqpluskaroo.karoo.datatypes.FlyDeviceBatteryPercentageDataType
import com.callelia.cycliqpluskaroo.karoo.devicecontrol.DeviceControlDataType
import com.callelia.cycliqpluskaroo.karoo.flow.CalleliaFlowHandler
import com.callelia.cycliqpluskaroo.karoo.update.UpdateHandler

import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.extension.KarooExtension
import io.hammerhead.karooext.internal.Emitter
import io.hammerhead.karooext.models.ConnectionStatus as KarooConnectionStatus
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.DataType
import io.hammerhead.karooext.models.Device
import io.hammerhead.karooext.models.DeviceEvent
import io.hammerhead.karooext.models.OnConnectionStatus
import io.hammerhead.karooext.models.OnDataPoint
import io.hammerhead.karooext.models.ReleaseBluetooth
import io.hammerhead.karooext.models.RequestBluetooth

import java.util.UUID
import java.util.function.BiConsumer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Karoo Extension Service for CalleliaPlusKaroo
 *
 * Registers the ride handlers (UpdateHandler, CalleliaFlowHandler) once connected to the Karoo system.
 *
 * Bluetooth is requested from the Karoo SDK on connect and released when the service is destroyed.
 */
class CalleliaPlusKarooExtensionService : KarooExtension("cycliqpluskaroo", "0.6") {
    /**
     * Makes the shutdown work run at most once. Only the first call to handleKarooShutdown reaches
     * the handlers; any later call returns at once.
     */
    private var shutdownHandled = false
    private val shutdownReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SHUTDOWN) {
                handleKarooShutdown("broadcast")
            }
        }
    }
    /**
     * Holds one battery type per light device type plus the device-control type. batteryDataTypeId
     * picks from this list with first, so a light type with no entry here would throw
     * NoSuchElementException in startScan and connectDevice.
     */
    override val types: List<DataTypeImpl> by lazy {
        listOf(
            FlyDeviceBatteryPercentageDataType(extensionContext, DeviceType.FLY12_SPORT),
            FlyDeviceBatteryPercentageDataType(extensionContext, DeviceType.FLY6_PRO),
            DeviceControlDataType(extensionContext),
        )
    }
    /**
     * Stays empty until the Karoo connect callback first fires. A shutdown before that point
     * reaches no handler.
     */
    private val handlers = mutableListOf<RideHandler>()
    /**
     * Lazy because it needs the extension and the service instance. onCreate reads it once so it
     * is built before connect, scan or bonus actions use it.
     */
    private val extensionContext by lazy {
        CalleliaPlusKarooExtensionContext(
            extension,
            this,
        )
    }

    companion object {
        /**
         * The same id is sent in RequestBluetooth and ReleaseBluetooth, so the release matches the
         * earlier request.
         */
        private const val BT_RESOURCE_ID = "cycliqpluskaroo-ble"

        /**
         * Builds a new explicit Intent on each access. It names this service class inside the
         * app's package.
         */
        val intent get() = Intent().apply {
            component = ComponentName(
                "com.callelia.cycliqpluskaroo",
                CalleliaPlusKarooExtensionService::class.java.name,
            )
        }
    }

    private fun handleKarooShutdown(source: String) {
        if (shutdownHandled) return
        shutdownHandled = true
        Timber.i("Karoo shutdown hook invoked source=%s", source)
        for (handler in handlers) {
            handler.handleKarooShutdown()
        }
    }

    private fun isConnected(state: DeviceState) = state.deviceState == DeviceConnectionState.ON

    private fun logNoConnected(actionId: String) =
        Timber.i("BonusAction: %s no connected cameras, no-op", actionId)

    /** The battery field of the device's type: what a light offered as a Karoo sensor feeds. */
    private fun batteryDataTypeId(deviceId: DeviceId) =
        types.first { it.typeId == FlyDeviceBatteryPercentageDataType.typeIdFor(deviceId.deviceType) }.dataTypeId

    /**
     * Streams the light's link status and battery to the host until it cancels. The uid is the one
     * startScan offered, DeviceId.uid (the MAC address for BLE lights, which DeviceId(String)
     * cannot parse), so it is looked up among the saved lights.
     */
    override fun connectDevice(uid: String, emitter: Emitter<DeviceEvent>) {
        Timber.i("[%s] Device connect", uid)
        // Matches on uid and also requires a light type. A saved device with the same uid but
        // another type is treated as unknown.
        val deviceId = extensionContext.serviceClient.getSavedDevices().firstOrNull { it.uid == uid && it.deviceType.isFlyLight }
        if (deviceId == null) {
            Timber.w("[%s] Device connect: not a saved light", uid)
            // Returns without setting a cancel hook or emitting any event, so the host gets no
            // status for this uid.
            return
        }
        extensionContext.karooDeviceTracking.deviceConnect(deviceId)
        val dataTypeId = batteryDataTypeId(deviceId)
        // The service client calls this for every device. Updates for other ids are dropped.
        val connectionListener = BiConsumer<DeviceId, ConnectionInfo> { id, info ->
            if (id != deviceId) return@BiConsumer
            // ESTABLISHED maps to CONNECTED, and NEW or CONNECTING map to SEARCHING. Every other
            // status, including any added later, reports DISCONNECTED.
            val status = when (info.connectionStatus) {
                ConnectionStatus.ESTABLISHED -> KarooConnectionStatus.CONNECTED
                ConnectionStatus.NEW, ConnectionStatus.CONNECTING -> KarooConnectionStatus.SEARCHING
                else -> KarooConnectionStatus.DISCONNECTED
            }
            emitter.onNext(OnConnectionStatus(status))
        }
        val batteryListener = BiConsumer<DeviceId, BatteryInfo> { id, info ->
            if (id == deviceId) {
                // A battery value of 80 is sent as 80.0 in the SINGLE field of this light's
                // battery data type.
                emitter.onNext(OnDataPoint(DataPoint(dataTypeId, mapOf(DataType.Field.SINGLE to info.value.toDouble()))))
            }
        }
        // The lambdas are kept in locals so the cancel block can unregister the very instances
        // registered here.
        extensionContext.serviceClient.registerConnectionInfoWeakListener(connectionListener)
        extensionContext.serviceClient.registerBatteryInfoWeakListener(batteryListener)
        emitter.setCancellable {
            extensionContext.serviceClient.unregisterConnectionInfoWeakListener(connectionListener)
            extensionContext.serviceClient.unregisterBatteryInfoWeakListener(batteryListener)
        }
    }

    override fun onBonusAction(actionId: String) {
        Timber.i("BonusAction: id=%s", actionId)
        AnalyticsManager.track("bonus_action") { put("actionId", actionId) }
        AnalyticsManager.markProfileFlag("usesAxsActions")

        // Uses a snapshot of the front and back state taken when the action fires. Changes during
        // the commands below are not seen.
        val state = extensionContext.deviceControlStateProvider.state.value
        // The suffix picks the slots: _all gives front then back, _front gives front, _rear gives
        // back. An unknown suffix returns here, but the analytics calls above have already run.
        val devices = when {
            actionId.endsWith("_all") -> listOf(state.front, state.back)
            actionId.endsWith("_front") -> listOf(state.front)
            actionId.endsWith("_rear") -> listOf(state.back)
            else -> {
                Timber.w("BonusAction: unknown actionId=%s", actionId)
                return
            }
        }
        // Only devices whose connection state is ON get commands. The power-on branch is the one
        // exception.
        val target = devices.filter { isConnected(it) }
        val client = extensionContext.serviceClient

        when {
            actionId.startsWith("cycle_light_mode_") -> {
                if (target.isEmpty()) return logNoConnected(actionId)
                for (device in target) client.sendBleNextLightMode(device.deviceId)
                AnalyticsManager.incrementProfile("lightModeChanges")
            }
            actionId.startsWith("toggle_record_") -> {
                if (target.isEmpty()) return logNoConnected(actionId)
                // If any connected device is recording, only those are stopped; otherwise every
                // connected one starts. Example: front recording, rear idle stops the front and
                // leaves the rear alone.
                val recording = target.filter { it.recordingState == RecordingState.ON }
                if (recording.isNotEmpty()) {
                    for (device in recording) client.sendBleRecord(device.deviceId, false)
                } else {
                    for (device in target) client.sendBleRecord(device.deviceId, true)
                }
            }
            actionId.startsWith("trigger_incident_") -> {
                if (target.isEmpty()) return logNoConnected(actionId)
                for (device in target) client.sendBleTriggerIncident(device.deviceId)
            }
            actionId.startsWith("take_photo_") -> {
                if (target.isEmpty()) return logNoConnected(actionId)
                for (device in target) client.sendBleImageCapture(device.deviceId)
                AnalyticsManager.incrementProfile("photosTaken")
            }
            // No empty-target early return here. With nothing connected, power-on goes to every
            // selected device, connected or not, but not to an empty slot (UNPAIRED: no saved light
            // of that type, only the state provider's placeholder id).
            actionId.startsWith("toggle_power_") -> {
                // With at least one connected device, every connected device is switched off, and
                // devices that are not connected are left alone.
                if (target.isNotEmpty()) {
                    for (device in target) client.sendBlePower(device.deviceId, false)
                } else {
                    for (device in devices) {
                        if (device.deviceState != DeviceConnectionState.UNPAIRED) client.sendBlePower(device.deviceId, true)
                    }
                }
            }
            else -> Timber.w("BonusAction: unknown actionId=%s", actionId)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // The ACTION_SHUTDOWN broadcast comes from the system, so the receiver is registered as
        // exported to receive it.
        registerReceiver(
            shutdownReceiver,
            IntentFilter(Intent.ACTION_SHUTDOWN),
            Context.RECEIVER_EXPORTED,
        )

        // Each service creation starts a new random session id. It is registered before appStart
        // so that event carries it.
        val sid = UUID.randomUUID().toString()
        AnalyticsManager.registerSuperProperty("sessionId", sid)
        Timber.i("Analytics sessionId=%s", sid)
        AnalyticsManager.track("appStart")
        AnalyticsManager.incrementProfile("rideCount")
        (getSystemService(BATTERY_SERVICE) as? BatteryManager)
            ?.let { bm ->
                if (bm.isCharging) AnalyticsManager.track("karooCharging")
            }

        // Forces the lazy context here, before connect and the state provider need it.
        extensionContext // initialize the lazy context

        Timber.i("CalleliaPlusKaroo Extension initialized")
        // Handlers are added whatever the connect result is, but Bluetooth is requested only when
        // it succeeds. The callback may fire again (reconnects): handlers are added on the first
        // call only.
        extensionContext.karooSystem.connect {
            Timber.i("Connected to Karoo System: $it")
            if (it) {
                // Request Bluetooth access from Karoo SDK (ownership held until extension destroyed)
                Timber.i("Requesting Bluetooth via Karoo SDK (hold for service lifetime)")
                extensionContext.karooSystem.dispatch(RequestBluetooth(BT_RESOURCE_ID))
            }
            if (handlers.isEmpty()) {
                handlers += UpdateHandler(extensionContext)
                handlers += CalleliaFlowHandler(extensionContext)
                handlers += BatteryAlertHandler(extensionContext)
            }
        }
        // Starts straight after connect is called, without waiting for the callback. Bonus actions
        // can therefore read state before the handlers exist.
        extensionContext.deviceControlStateProvider.start()
    }

    override fun onDestroy() {
        AnalyticsManager.track("appFinish")
        AnalyticsManager.flush()
        // Stops the state provider first, so no state updates arrive while teardown runs.
        extensionContext.deviceControlStateProvider.stop()
        Timber.i("Releasing Bluetooth via Karoo SDK")
        // Sent before disconnect so the release goes out while the Karoo system connection is
        // still open.
        extensionContext.karooSystem.dispatch(ReleaseBluetooth(BT_RESOURCE_ID))
        // Pairs with the registration in onCreate.
        unregisterReceiver(shutdownReceiver)
        extensionContext.karooSystem.disconnect()
        super.onDestroy()
    }

    override fun startScan(emitter: Emitter<Device>) {
        // Waits 1000 ms, then offers the saved lights as sensors. Cancelling the emitter cancels
        // this job, including during the delay.
        val job = CoroutineScope(Dispatchers.IO).launch {
            delay(1000)
            // Offers only saved light types, each under its uid. connectDevice later looks the
            // light up again by that same uid.
            for (deviceId in extensionContext.serviceClient.getSavedDevices().filter { it.deviceType.isFlyLight }) {
                val name = DeviceName.getDefaultName(this@CalleliaPlusKarooExtensionService, deviceId)
                // Each sensor advertises a single data type, the battery field for its device
                // type. Its name is the default name from DeviceName.
                emitter.onNext(Device(extension, deviceId.uid, listOf(batteryDataTypeId(deviceId)), name))
            }
        }
        emitter.setCancellable { job.cancel() }
    }
}
