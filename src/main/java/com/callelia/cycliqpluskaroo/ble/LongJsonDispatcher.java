package com.callelia.cycliqpluskaroo.ble;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Writes a fixed long into a JSONObject; mode 0 records it as elapsed ms and any other mode as
 * ready ms.
 */
public final class LongJsonDispatcher implements Function1 {
    public final int mode;
    public final long value;

    public LongJsonDispatcher(int mode, long value) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (mode) {
            case 0:
                return BleDeviceClient.putElapsedMs(this.value, (JSONObject) arg);
            default:
                return BleDeviceClient.putReadyMs(this.value, (JSONObject) arg);
        }
    }
}
