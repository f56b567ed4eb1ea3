package com.callelia.cycliqpluskaroo.ble;

import java.util.function.BiFunction;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.future.FutureKt;

/**
 * BiFunction wrapping owner, with kind choosing the call.
 */
public final class BiFunctionDispatcher implements BiFunction {
    public final int kind;

    public final Object owner;

    public BiFunctionDispatcher(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public final Object apply(Object p1, Object p2) {
        switch (kind) {
            // Kind 0 requires owner to be a DeviceIntegerFunction.
            case 0:
                return BleConnectionManager.applyRetryCountFunction((DeviceIntegerFunction) owner, p1, p2);
            case 1:
                // Kinds 1 and 2 cast p2 to Throwable, so it must be a Throwable or null.
                return FutureKt.a((Function2) owner, p1, (Throwable) p2);
            default:
                return FutureKt.b((Job) owner, p1, (Throwable) p2);
        }
    }
}
