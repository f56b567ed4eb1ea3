/*
 * Defers a BleConnectionManager.connect call until invoke runs, holding the manager, the device
 * id, the listener and the queued flag. The fields are typed as Object and cast only in invoke, so
 * a wrong argument type given to the constructor shows up as a ClassCastException when the call
 * runs, not when the object is built.
 */
package com.callelia.cycliqpluskaroo.ble;

import com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Deferred call with three bound arguments plus a queued flag: it connects a device.
 */
public final class Function0Dispatcher implements Function0 {
    public final int kind;

    public final Object owner;
    public final Object deviceId;
    public final Object extra;
    public final boolean queued;

    public Function0Dispatcher(Object owner, Object deviceId, Object extra, boolean queued, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.deviceId = deviceId;
        this.extra = extra;
        this.queued = queued;
    }

    /**
     * Returns Unit.INSTANCE because a Function0 must return an object, so Kotlin callers see a
     * Unit-returning lambda.
     */
    @Override public final Object invoke() {
        BleConnectionManager manager = (BleConnectionManager) owner;
        DeviceId id = (DeviceId) deviceId;
        IDeviceConnectionListener listener = (IDeviceConnectionListener) extra;
        manager.connect(id, listener, queued);
        return Unit.INSTANCE;
    }
}
