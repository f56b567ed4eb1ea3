/*
 * Turns a widget tap into an incident trigger. The id from the action parameters becomes a
 * DeviceId, and the tap is logged and tracked as lockVideo. Then the service client sends the
 * trigger for that device.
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
 * BLE "lock / incident" trigger on the tapped device.
 */
class LockAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val uidStr = parameters[DeviceControlActionKeys.deviceId] ?: return
        // Any exception from the DeviceId constructor is swallowed, so a bad id ends the tap
        // without a log line or a trigger.
        val deviceId = runCatching { DeviceId(uidStr) }.getOrNull() ?: return
        Timber.i("DeviceControlAction: lock/incident uid=%s", uidStr)
        AnalyticsManager.track("device_interaction") {
            put("action", "lockVideo")
        }
        CalleliaPlusKarooApplication.getServiceClient(context)
            .sendBleTriggerIncident(deviceId)
    }
}
