/*
 * Turns a widget tap into a photo capture. The id from the action parameters becomes a DeviceId,
 * and the tap is logged, tracked as takePhoto and counted in the profile. Then the service client
 * sends the capture request.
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

/** BLE image-capture on the tapped device. */
class PhotoAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val uidStr = parameters[DeviceControlActionKeys.deviceId] ?: return
        val deviceId = runCatching { DeviceId(uidStr) }.getOrNull() ?: return
        Timber.i("DeviceControlAction: photo capture uid=%s", uidStr)
        AnalyticsManager.track("device_interaction") {
            put("action", "takePhoto")
        }
        // The profile count goes up before the capture is sent, so it counts requests that reach
        // this point whether or not the capture later succeeds.
        AnalyticsManager.incrementProfile("photosTaken")
        CalleliaPlusKarooApplication.getServiceClient(context)
            .sendBleImageCapture(deviceId)
    }
}
