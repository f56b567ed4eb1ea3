package com.callelia.cycliqpluskaroo.ble;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;

import kotlin.jvm.functions.Function2;

/**
 * Stateless adapter that exposes computeRetryCount as a Function2 over a DeviceId and an Integer.
 */
public final class DeviceIntegerFunction implements Function2 {
    @Override public final Object invoke(Object p1, Object p2) {
        return BleConnectionManager.computeRetryCount((DeviceId) p1, (Integer) p2);
    }
}
