/*
 * A Glance widget callback reads a device uid from the action parameters and, if it parses, logs
 * the tap, records analytics and asks the service client for the next light mode. Unlike the
 * activity path, it has no BLE-address fallback and does not call bumpSelection.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol.actions

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.callelia.cycliqpluskaroo.CalleliaPlusKarooApplication
import com.callelia.cycliqpluskaroo.analytics.AnalyticsManager
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.karoo.devicecontrol.DeviceControlActionKeys
import timber.log.Timber

/**
 * Glance action callback that switches a device to its next light mode.
 */
class LightToggleAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val uid = parameters[DeviceControlActionKeys.deviceId] ?: return
        // A missing or unparseable uid ends the callback silently, before any logging or
        // analytics.
        val deviceId = runCatching { DeviceId(uid) }.getOrNull() ?: return
        Timber.i("DeviceControlAction: next light mode uid=%s", uid)
        AnalyticsManager.track("device_interaction") {
            put("action", "changeLightMode")
        }
        AnalyticsManager.incrementProfile("lightModeChanges")
        val serviceClient = CalleliaPlusKarooApplication.getServiceClient(context)
        serviceClient.sendBleNextLightMode(deviceId)
    }
}
