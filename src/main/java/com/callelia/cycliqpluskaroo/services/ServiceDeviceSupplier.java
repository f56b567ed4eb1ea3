/*
 * Wraps one per-device service call in a Supplier so that it runs only when get is called. kind
 * picks the call, and the two Object fields are cast to whatever that call needs. Most kinds send
 * a BLE command and return its result. Kinds 10 and 11 instead build connection info or
 * connection-data info from the connections data manager, and the default case resolves a device
 * preferences view against an Android Context.
 */
package com.callelia.cycliqpluskaroo.services;

import android.content.Context;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;

import java.util.function.Supplier;

/**
 * Returns the result of one per-device service call chosen by kind. Kinds 0 and 2 to 13 treat
 * target as the service and arg as a DeviceId.
 */
public final class ServiceDeviceSupplier implements Supplier {
    public final Object target;
    public final Object arg;
    public final int kind;
    /**
     * The constructor takes kind first, which is not the order the fields are declared in.
     */
    public ServiceDeviceSupplier(int kind, Object target, Object arg) { this.kind = kind; this.target = target; this.arg = arg; }
    @Override
    public Object get() {
        switch (kind) {
            case 0: return ((CalleliaPlusKarooService) target).sendBleGetBatteryLevelCommand((DeviceId) arg);
            case 2: return ((CalleliaPlusKarooService) target).sendBleSetTimeCommand((DeviceId) arg);
            case 3: return ((CalleliaPlusKarooService) target).sendBleGetLightModeCommand((DeviceId) arg);
            case 4: return ((CalleliaPlusKarooService) target).sendBleTriggerIncidentCommand((DeviceId) arg);
            case 5: return ((CalleliaPlusKarooService) target).sendBleHandshakeCommand((DeviceId) arg);
            case 6: return ((CalleliaPlusKarooService) target).sendBleNextLightModeCommand((DeviceId) arg);
            case 7: return ((CalleliaPlusKarooService) target).sendBleImageCaptureCommand((DeviceId) arg);
            case 8: return ((CalleliaPlusKarooService) target).sendBleGetSerialNumberCommand((DeviceId) arg);
            case 9: return ((CalleliaPlusKarooService) target).sendBleGetBleModeCommand((DeviceId) arg);
            case 10: return ((CalleliaPlusKarooService) target).connectionsDataManager.buildConnectionInfo((DeviceId) arg);
            case 11: return ((CalleliaPlusKarooService) target).connectionsDataManager.buildConnectionDataInfo((DeviceId) arg);
            case 12: return ((CalleliaPlusKarooService) target).sendBleRequestStatusCommand((DeviceId) arg);
            case 13: return ((CalleliaPlusKarooService) target).sendBleSyncCommand((DeviceId) arg);
            // Kind 1 and any value outside 0 to 13 arrive here, so target must then be a
            // DevicePreferencesView and arg a Context, and passing the service instead throws
            // ClassCastException.
            default: return DevicePreferencesView.resolveValue((DevicePreferencesView) target, (Context) arg);
        }
    }
}
