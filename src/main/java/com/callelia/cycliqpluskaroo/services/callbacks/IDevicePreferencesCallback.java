/*
 * Single-method callback that receives one device's preferences, passing its DeviceId along with a
 * DevicePreferencesView of them.
 */
package com.callelia.cycliqpluskaroo.services.callbacks;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;

public interface IDevicePreferencesCallback {
    void onDevicePreferences(DeviceId deviceId, DevicePreferencesView devicePreferences);
}
