/*
 * Holds back one service lookup or command until get is called. Kinds 0 and 1 both cast data to
 * DataType and return the connections data manager's value for deviceId. Any other kind casts data
 * to String and returns the light-mode command's result.
 */
package com.callelia.cycliqpluskaroo.services;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.info.DataType;

import java.util.function.Supplier;

public final class ServiceDataSupplier implements Supplier {
    public final CalleliaPlusKarooService service;
    public final DeviceId deviceId;
    public final Object data;
    public final int kind;
    public ServiceDataSupplier(CalleliaPlusKarooService service, DeviceId deviceId, Object data, int kind) { this.kind = kind; this.service = service; this.deviceId = deviceId; this.data = data; }
    @Override
    public Object get() {
        switch (kind) {
            case 0: return service.connectionsDataManager.getData(deviceId, (DataType) data);
            case 1: return service.connectionsDataManager.getData(deviceId, (DataType) data);
            default: return service.sendBleLightModeCommand(deviceId, (String) data);
        }
    }
}
