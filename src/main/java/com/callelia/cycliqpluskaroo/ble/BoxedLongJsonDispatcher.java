package com.callelia.cycliqpluskaroo.ble;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Binds a bond attempt's start time; kind 0 reports bond success and any other kind bond failure.
 */
public final class BoxedLongJsonDispatcher implements Function1 {
    public final int kind;

    /**
     * Stored boxed, so a null start time is passed to the tracking call unchanged.
     */
    public final Long value;

    public BoxedLongJsonDispatcher(int kind, Long value) {
        this.kind = kind;
        this.value = value;
    }

    @Override public final Object invoke(Object target) {
        switch (kind) {
            case 0: {
                JSONObject payload = (JSONObject) target;
                Long startedAt = this.value;
                return BleDeviceClient$bondReceiver$1.trackBondSuccess(startedAt, payload);
            }
            default: {
                JSONObject payload = (JSONObject) target;
                Long startedAt = this.value;
                return BleDeviceClient$bondReceiver$1.trackBondFailure(startedAt, payload);
            }
        }
    }
}
