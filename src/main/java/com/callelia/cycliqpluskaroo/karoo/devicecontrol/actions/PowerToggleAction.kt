/*
 * Turns a widget tap into a power command. The id from the action parameters becomes a DeviceId,
 * and the on flag stored with the action is inverted to choose the state to send. Logging,
 * analytics and the command all use the same flag, so the tracked label always matches the state
 * sent.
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

/** BLE power on/off toggle on the tapped device. */
class PowerToggleAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val uidStr = parameters[DeviceControlActionKeys.deviceId] ?: return
        val deviceId = runCatching { DeviceId(uidStr) }.getOrNull() ?: return
        // Flip the state passed in with the action. Default to off if the slot is empty.
        val wasOn = parameters[DeviceControlActionKeys.deviceOn] ?: false
        Timber.i("DeviceControlAction: power toggle uid=%s wasOn=%s", uidStr, wasOn)
        AnalyticsManager.track("device_interaction") {
            // If wasOn is true, this tracks turnOff and sends false; if it is false or missing, it
            // tracks turnOn and sends true.
            put("action", if (!wasOn) "turnOn" else "turnOff")
        }
        CalleliaPlusKarooApplication.getServiceClient(context)
            .sendBlePower(deviceId, !wasOn)
    }
}
