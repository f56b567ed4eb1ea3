package com.callelia.cycliqpluskaroo.services;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.utils.function.ThrowingRunnable;

/** Runs one of two static {@code CalleliaPlusKarooService} methods that take a
 *  {@link DeviceId}, selected by {@code kind}. */
public final class DeviceRunnable implements ThrowingRunnable {
    public final int kind;
    public final CalleliaPlusKarooService s;
    public final DeviceId id;

    /**
     * Kind is not range-checked. Only 0 saves; every other value, including unknown ones,
     * reconnects.
     */
    public DeviceRunnable(CalleliaPlusKarooService s, DeviceId id, int kind) {
        this.kind = kind; this.s = s; this.id = id;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: CalleliaPlusKarooService.invokeSaveDevice(s, id); break;
            default: CalleliaPlusKarooService.invokeReconnectDevice(s, id); break;
        }
    }
}
