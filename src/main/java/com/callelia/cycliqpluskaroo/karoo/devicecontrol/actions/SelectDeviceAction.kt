/*
 * Handles a tile tap by storing the tapped device as the selected one in DeviceControlPreferences.
 * Unlike the other actions, it sends no BLE command and records no analytics.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol.actions

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.karoo.devicecontrol.DeviceControlActionKeys
import com.callelia.cycliqpluskaroo.karoo.devicecontrol.DeviceControlPreferences
import timber.log.Timber

/**
 * Writes the tapped tile's id to prefs as the selected device.
 */
class SelectDeviceAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val uidStr = parameters[DeviceControlActionKeys.deviceId] ?: return
        // If the id is missing or the DeviceId constructor throws, this call writes nothing, so
        // the stored selection stays as it was.
        val deviceId = runCatching { DeviceId(uidStr) }.getOrNull() ?: return
        Timber.i("DeviceControlAction: select tile uid=%s", uidStr)
        DeviceControlPreferences.setSelectedDeviceId(context, deviceId)
    }
}
