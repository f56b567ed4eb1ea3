package com.callelia.cycliqpluskaroo.data.preferences.device;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.device.DeviceName;

import java.util.Map;

/**
 * A snapshot of one device's stored preferences; the per-device counterpart of PreferencesView.
 */
public class DevicePreferencesView {

    private final DeviceId deviceId;
    private final Map<String, ?> preferenceMap;

    public DevicePreferencesView(DeviceId deviceId, Map<String, ?> preferenceMap) {
        this.deviceId = deviceId;
        this.preferenceMap = preferenceMap;
    }

    /**
     * A device has no stored default of its own: its unset values fall back to what DeviceName
     * derives from its id.
     */
    @Nullable
    public static Object getDefaultPreference(Context context) {
        return null;
    }

    public static String resolveValue(DevicePreferencesView view, Context context) {
        return view.getName(context);
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    /**
     * The stored name, or the default name of the device's type.
     */
    @NonNull
    public String getName(Context context) {
        Object name = preferenceMap.get("name");
        return name instanceof String && !((String) name).isEmpty()
            ? (String) name
            : DeviceName.getDefaultName(context, deviceId);
    }
}
