/*
 * Delivers one piece of device data to one listener callback, with the device id and a kind number
 * fixed when the object is built. invoke casts the callback and the data to the interface and
 * value type that kind selects, then calls that callback's method with the stored device id. The
 * class implements the invoker interface as a raw type, so both parameters arrive as Object. A
 * callback or data object that doesn't match the kind fails as a ClassCastException at the moment
 * invoke runs.
 */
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

public final class CallbackBroadcastInvoker implements UnsafeBroadcastInvoker {
    public final DeviceId deviceId;
    public final int kind;
    public CallbackBroadcastInvoker(DeviceId deviceId, int kind) { this.kind = kind; this.deviceId = deviceId; }
    @Override
    public void invoke(Object callback, Object data) {
        switch (kind) {
            // Example: kind 0 with an IBatteryCallback and a BatteryInfo calls onBattery(deviceId,
            // info), while kind 0 with preferences data throws at the cast.
            case 0: ((IBatteryCallback) callback).onBattery(deviceId, (BatteryInfo) data); break;
            case 1: ((IManufacturerInfoCallback) callback).onManufacturerInfo(deviceId, (ManufacturerInfo) data); break;
            // Kind 2 and the default take the same callback and data types and make the same
            // call.
            case 2: ((IConnectionDataInfoCallback) callback).onConnectionDataInfo(deviceId, (ConnectionDataInfo) data); break;
            // Kinds 3 and 4 also share types and make the same call: both send the preferences.
            case 3: ((IDevicePreferencesCallback) callback).onDevicePreferences(deviceId, (DevicePreferencesView) data); break;
            case 4: ((IDevicePreferencesCallback) callback).onDevicePreferences(deviceId, (DevicePreferencesView) data); break;
            case 5: ((IConnectionInfoCallback) callback).onConnectionInfo(deviceId, (ConnectionInfo) data); break;
            default: ((IConnectionDataInfoCallback) callback).onConnectionDataInfo(deviceId, (ConnectionDataInfo) data); break;
        }
    }
}
