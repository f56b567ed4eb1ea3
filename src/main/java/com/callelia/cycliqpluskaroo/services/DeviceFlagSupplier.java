package com.callelia.cycliqpluskaroo.services;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;

import java.util.function.Supplier;

/** Calls one of two {@code CalleliaPlusKarooService} methods that take a
 *  {@link DeviceId} plus one boolean flag and returns its result. The
 *  constructor's argument order selects the method. */
public final class DeviceFlagSupplier implements Supplier<Object> {
    public final int kind;
    public final CalleliaPlusKarooService service;
    public final DeviceId deviceId;
    public final boolean flag;

    /**
     * Putting deviceId before flag sets kind 1, the send-record call. Swapping the two arguments
     * silently picks the other method.
     */
    public DeviceFlagSupplier(CalleliaPlusKarooService service, DeviceId deviceId, boolean flag) {
        this.kind = 1;
        this.service = service; this.deviceId = deviceId; this.flag = flag;
    }

    /**
     * Putting flag before deviceId sets kind 0, the power call.
     */
    public DeviceFlagSupplier(CalleliaPlusKarooService service, boolean flag, DeviceId deviceId) {
        this.kind = 0;
        this.service = service; this.flag = flag; this.deviceId = deviceId;
    }

    @Override public final Object get() {
        // Only kind 0 sends power; any other value sends the record.
        switch (kind) {
            case 0: return service.sendBlePowerCommand(flag, deviceId);
            default: return service.sendBleRecordCommand(deviceId, flag);
        }
    }
}
