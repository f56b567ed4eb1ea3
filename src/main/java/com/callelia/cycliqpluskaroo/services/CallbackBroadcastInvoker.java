package com.callelia.cycliqpluskaroo.services;

import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo;
import com.callelia.cycliqpluskaroo.data.connection.ConnectionInfo;
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.info.ManufacturerInfo;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;
import com.callelia.cycliqpluskaroo.services.callbacks.IBatteryCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionDataInfoCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionInfoCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IDevicePreferencesCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IManufacturerInfoCallback;

/**
 * Forwards a broadcast to one callback and adds the deviceId fixed at construction, so each
 * notifier knows which device the data is for.
 */
public final class CallbackBroadcastInvoker implements UnsafeBroadcastInvoker {
    public final DeviceId deviceId;
    public final int kind;
    public CallbackBroadcastInvoker(DeviceId deviceId, int kind) { this.kind = kind; this.deviceId = deviceId; }
    @Override
    public void invoke(Object callback, Object data) {
        switch (kind) {
            case 0: CalleliaPlusKarooService.notifyBattery(deviceId, (IBatteryCallback) callback, (BatteryInfo) data); break;
            case 1: CalleliaPlusKarooService.notifyManufacturerInfo(deviceId, (IManufacturerInfoCallback) callback, (ManufacturerInfo) data); break;
            // Kind 2 and the default take the same callback and data types but call different
            // notifiers, one for data and one for status. A swapped kind still compiles.
            case 2: CalleliaPlusKarooService.notifyConnectionDataInfoOnData(deviceId, (IConnectionDataInfoCallback) callback, (ConnectionDataInfo) data); break;
            // Kinds 3 and 4 also share types. Kind 3 sends the preferences, and kind 4 sends the
            // notification that they were saved.
            case 3: CalleliaPlusKarooService.notifyDevicePreferences(deviceId, (IDevicePreferencesCallback) callback, (DevicePreferencesView) data); break;
            case 4: CalleliaPlusKarooService.notifyDevicePreferencesOnSave(deviceId, (IDevicePreferencesCallback) callback, (DevicePreferencesView) data); break;
            case 5: CalleliaPlusKarooService.notifyConnectionInfo(deviceId, (IConnectionInfoCallback) callback, (ConnectionInfo) data); break;
            default: CalleliaPlusKarooService.notifyConnectionDataInfoOnStatus(deviceId, (IConnectionDataInfoCallback) callback, (ConnectionDataInfo) data); break;
        }
    }
}
