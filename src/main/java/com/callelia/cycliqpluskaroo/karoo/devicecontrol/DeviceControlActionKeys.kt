/*
 * Holds the typed Glance ActionParameters keys for a device id string and for recording, light-on
 * and device-on booleans.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import androidx.glance.action.ActionParameters

object DeviceControlActionKeys {
    val deviceId: ActionParameters.Key<String> = ActionParameters.Key("device_id")
    val recording: ActionParameters.Key<Boolean> = ActionParameters.Key("recording")
    val lightOn: ActionParameters.Key<Boolean> = ActionParameters.Key("light_on")
    val deviceOn: ActionParameters.Key<Boolean> = ActionParameters.Key("device_on")
}
