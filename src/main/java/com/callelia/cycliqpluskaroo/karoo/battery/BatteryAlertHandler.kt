package com.callelia.cycliqpluskaroo.karoo.battery

import android.content.Context
import app.callelia.listenerbridge.ListenerAdapter
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView
import com.callelia.cycliqpluskaroo.karoo.CalleliaPlusKarooExtensionContext
import com.callelia.cycliqpluskaroo.karoo.RideHandler
import java.util.function.BiConsumer
import java.util.function.Consumer
import timber.log.Timber

/**
 * In-ride battery alerts: during a ride, a light whose battery reading is at or below the "low"
 * (or "critical") level preference raises one alert in that ride: the configured alert tone when
 * low, the device warning when critical. Off when the low-battery alert or in-ride alerts are
 * switched off. Runs on the main thread, as the service client and the host call it.
 */
class BatteryAlertHandler(extensionContext: CalleliaPlusKarooExtensionContext) : RideHandler(extensionContext) {

    private val records = mutableMapOf<DeviceId, BatteryAlertRecord>()
    private var inRide = false
    private var enabled = false
    private var lowLevel: Int? = null
    private var criticalLevel: Int? = null

    // Held in fields: the service client holds its listeners weakly.
    private val batteryListener = BiConsumer<DeviceId, BatteryInfo> { deviceId, info -> onBattery(deviceId, info) }
    @Suppress("UNCHECKED_CAST")
    private val preferencesListener = ListenerAdapter(2, this, extensionContext) as Consumer<PreferencesView>

    init {
        extensionContext.serviceClient.registerPreferencesWeakListener(preferencesListener)
        extensionContext.serviceClient.registerBatteryInfoWeakListener(batteryListener)
    }

    private fun onPreferences(context: Context, preferences: PreferencesView) {
        enabled = preferences.isAudioAlertsEnabled(context) && preferences.isInRideLowBatteryAlertEnabled(context)
        lowLevel = preferences.getBatteryLevelLow(context)
        criticalLevel = preferences.getBatteryLevelCritical(context)
    }

    private fun onBattery(deviceId: DeviceId, info: BatteryInfo) {
        val record = records.getOrPut(deviceId) { BatteryAlertRecord(deviceId) }
        record.batteryInfo = info
        record.alert = classify(info.value)
        alertIfDue(record)
    }

    private fun classify(level: Int): BatteryAlertType? = when {
        level < 0 -> null
        criticalLevel?.let { level <= it } == true -> BatteryAlertType.CRITICAL
        lowLevel?.let { level <= it } == true -> BatteryAlertType.LOW
        else -> null
    }

    private fun alertIfDue(record: BatteryAlertRecord) {
        val alert = record.alert ?: return
        if (!inRide || !enabled || record.alertedInRide) return
        record.alertedInRide = true
        Timber.i("Battery alert %s for %s at %s%%", alert, record.deviceId, record.batteryInfo?.value)
        when (alert) {
            BatteryAlertType.LOW -> extensionContext.audioManager.playAlert()
            BatteryAlertType.CRITICAL -> extensionContext.audioManager.playKarooDeviceWarning()
        }
    }

    /** A new ride: each light may alert once again, at once if its last reading is low already. */
    override fun onRideStart() {
        inRide = true
        for (record in records.values) {
            record.alertedInRide = false
            alertIfDue(record)
        }
    }

    override fun onRideEnd() {
        inRide = false
    }

    companion object {
        /** The preferences listener (ListenerAdapter default kind). */
        @JvmStatic
        fun handlePreferences(
            handler: BatteryAlertHandler,
            extensionContext: CalleliaPlusKarooExtensionContext,
            preferences: PreferencesView,
        ) {
            handler.onPreferences(extensionContext.context, preferences)
        }
    }
}
