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
            // Both helpers take deviceId, view and service in that order, which differs from the
            // constructor. Kind 0 saves the preferences, and any other kind runs the other
            // handler.
            case 0: CalleliaPlusKarooService.invokeSaveDevicePreferences(deviceId, view, service); break;
            default: CalleliaPlusKarooService.invokeOnDevicePreferencesLambda(deviceId, view, service); break;
        }
    }
}
