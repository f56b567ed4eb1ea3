package com.callelia.cycliqpluskaroo.services;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;
import com.callelia.cycliqpluskaroo.utils.function.ThrowingRunnable;

public final class PreferencesActionRunnable implements ThrowingRunnable {
    public final CalleliaPlusKarooService service;
    public final DevicePreferencesView view;
    public final DeviceId deviceId;
    public final int kind;
    public PreferencesActionRunnable(CalleliaPlusKarooService service, DevicePreferencesView view, DeviceId deviceId, int kind) { this.kind = kind; this.service = service; this.view = view; this.deviceId = deviceId; }
    @Override public void run() {
        switch (kind) {
            // Both kinds broadcast view for deviceId to the device preferences listeners. Kind 0
            // calls broadcastData itself, and any other kind goes through the service's
            // broadcastDevicePreferencesChanged.
            case 0: service.broadcastData(service.callbackListDevicePreferences, () -> view, (callback, data) -> callback.onDevicePreferences(deviceId, data)); break;
            default: service.broadcastDevicePreferencesChanged(view, deviceId); break;
        }
    }
}
