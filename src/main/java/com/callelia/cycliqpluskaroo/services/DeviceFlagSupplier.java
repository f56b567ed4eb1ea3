package com.callelia.cycliqpluskaroo.services;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;

import java.util.function.Supplier;

/** Calls one of two {@code CalleliaPlusKarooService} methods that take a
 *  {@link DeviceId} plus one boolean flag and returns its result. The
 *  constructor's argument order selects the method. */
public final class DeviceFlagSupplier implements Supplier<Object> {
    public final int kind;
    public final CalleliaPlusKarooService s;
    public final DeviceId id;
    public final boolean flag;

    /**
     * Putting id before flag sets kind 1, the send-record call. Swapping the two arguments
     * silently picks the other method.
     */
    public DeviceFlagSupplier(CalleliaPlusKarooService s, DeviceId id, boolean flag) {
        this.kind = 1;
        this.s = s; this.id = id; this.flag = flag;
    }

    /**
     * Putting flag before id sets kind 0, the power call.
     */
    public DeviceFlagSupplier(CalleliaPlusKarooService s, boolean flag, DeviceId id) {
        this.kind = 0;
        this.s = s; this.flag = flag; this.id = id;
    }

    @Override public final Object get() {
        // Only kind 0 sends power; any other value sends the record.
        switch (kind) {
            case 0: return s.sendBlePowerCommand(flag, id);
            default: return s.sendBleRecordCommand(id, flag);
        }
    }
}
