/*
 * Holds back one integer-valued BLE command for a device until get is called, then returns the
 * service's command result. Kind 0 sets the light pattern and any other kind sets the BLE mode,
 * both using value.
 */
package com.callelia.cycliqpluskaroo.services;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;

import java.util.function.Supplier;

public final class DeviceIntSupplier implements Supplier {
    public final CalleliaPlusKarooService service;
    public final DeviceId deviceId;
    public final int value;
    public final int kind;
    public DeviceIntSupplier(CalleliaPlusKarooService service, DeviceId deviceId, int value, int kind) { this.kind = kind; this.service = service; this.deviceId = deviceId; this.value = value; }
    @Override
    public Object get() {
        switch (kind) {
            case 0: return service.sendBleSetLightPatternCommand(deviceId, value);
            default: return service.sendBleSetBleModeCommand(deviceId, value);
        }
    }
}
