package com.callelia.cycliqpluskaroo.services;

import android.content.Context;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;

import java.util.function.Supplier;

/**
 * Returns the result of one per-device service call chosen by kind. Kinds 0 to 13 treat target as
 * the service and arg as a DeviceId.
 */
public final class ServiceDeviceSupplier implements Supplier {
    public final Object target;
    public final Object arg;
    public final int kind;
    public ServiceDeviceSupplier(int kind, Object target, Object arg) { this.kind = kind; this.target = target; this.arg = arg; }
    @Override
    public Object get() {
        // Casts happen when get runs, not in the constructor, so a kind paired with the wrong
        // arguments only fails here.
        switch (kind) {
            case 0: return CalleliaPlusKarooService.invokeSendBleGetBatteryLevel((CalleliaPlusKarooService) target, (DeviceId) arg);
            case 1: return CalleliaPlusKarooService.invokeBuildDataConnectionInfo((CalleliaPlusKarooService) target, (DeviceId) arg);
            case 2: return CalleliaPlusKarooService.invokeSendBleSetTime((CalleliaPlusKarooService) target, (DeviceId) arg);
            case 3: return CalleliaPlusKarooService.invokeSendBleGetLightMode((CalleliaPlusKarooService) target, (DeviceId) arg);
            case 4: return CalleliaPlusKarooService.invokeSendBleTriggerIncident((CalleliaPlusKarooService) target, (DeviceId) arg);
            case 5: return CalleliaPlusKarooService.invokeSendBleHandshake((CalleliaPlusKarooService) target, (DeviceId) arg);
            case 6: return CalleliaPlusKarooService.invokeSendBleNextLightMode((CalleliaPlusKarooService) target, (DeviceId) arg);
            case 7: return CalleliaPlusKarooService.invokeSendBleImageCapture((CalleliaPlusKarooService) target, (DeviceId) arg);
            case 8: return CalleliaPlusKarooService.invokeSendBleGetSerialNumber((CalleliaPlusKarooService) target, (DeviceId) arg);
            case 9: return CalleliaPlusKarooService.invokeSendBleGetBleMode((CalleliaPlusKarooService) target, (DeviceId) arg);
            case 10: return CalleliaPlusKarooService.invokeBuildConnectionInfo((CalleliaPlusKarooService) target, (DeviceId) arg);
            case 11: return CalleliaPlusKarooService.invokeBuildConnectionDataInfo((CalleliaPlusKarooService) target, (DeviceId) arg);
            case 12: return CalleliaPlusKarooService.invokeSendBleRequestStatus((CalleliaPlusKarooService) target, (DeviceId) arg);
            case 13: return CalleliaPlusKarooService.invokeSendBleSync((CalleliaPlusKarooService) target, (DeviceId) arg);
            // Any other kind treats target as a DevicePreferencesView and arg as a Context. If the
            // kind is wrong, these casts throw ClassCastException.
            default: return DevicePreferencesView.resolveValue((DevicePreferencesView) target, (Context) arg);
        }
    }
}
