/*
 * Picks a default display name from string resources: a fixed name for each of the two known light
 * types, or a parameterized name built from the device number.
 */
package com.callelia.cycliqpluskaroo.data.device;

import android.content.Context;

import androidx.annotation.NonNull;

import com.callelia.cycliqpluskaroo.R;

public final class DeviceName {

    private DeviceName() {}

    @NonNull
    public static String getDefaultName(Context context, DeviceId deviceId) {
        String sensorId = String.valueOf(deviceId.getDeviceNumber());

        // BLE ids carry device number 0, so a BLE id whose type is neither known light gets a name
        // built with 0.
        switch (deviceId.getDeviceType()) {
            case FLY12_SPORT:
                return context.getString(R.string.text_fly12_sport);
            case FLY6_PRO:
                return context.getString(R.string.text_fly6_pro);
            default:
                return context.getString(R.string.text_param_sensor_name, sensorId);
        }
    }
}
