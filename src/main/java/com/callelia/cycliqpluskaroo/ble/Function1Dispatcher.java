package com.callelia.cycliqpluskaroo.ble;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.karoo.CalleliaPlusKarooExtensionService;
import com.callelia.cycliqpluskaroo.karoo.RideHandler;
import com.callelia.cycliqpluskaroo.karoo.flow.CalleliaActionHandler;

import io.hammerhead.karooext.models.RideState;

import java.util.function.Consumer;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * One Function1 class covering several callbacks; kind picks the call and target is its bound
 * receiver or value.
 */
public final class Function1Dispatcher implements Function1 {
    public final Object target;
    public final int kind;

    public Function1Dispatcher(Object target, int kind) { this.target = target; this.kind = kind; }

    /**
     * Casts are unchecked: target and arg must match the types the chosen kind expects, or invoke
     * throws ClassCastException.
     */
    @Override public final Object invoke(Object arg) {
        Object t = this.target;
        switch (this.kind) {
            case 0: {
                Consumer callback = (Consumer) t;
                DeviceId id = (DeviceId) arg;
                return BleConnectionManager.acceptDeviceId(callback, id);
            }
            case 1: {
                Integer value = (Integer) t;
                JSONObject obj = (JSONObject) arg;
                return BleDeviceClient.putIntegerValue(value, obj);
            }
            case 2: {
                // Unboxing throws NullPointerException if arg is null.
                boolean status = ((Boolean) arg);
                CalleliaPlusKarooExtensionService receiver = (CalleliaPlusKarooExtensionService) t;
                return CalleliaPlusKarooExtensionService.onStatusChanged(receiver, status);
            }
            case 3: {
                RideHandler receiver = (RideHandler) t;
                RideState state = (RideState) arg;
                return RideHandler.onRideStateChanged(receiver, state);
            }
            // Every kind outside 0 to 3 lands here.
            default: {
                CalleliaActionHandler receiver = (CalleliaActionHandler) t;
                DeviceId id = (DeviceId) arg;
                return CalleliaActionHandler.isFlyDeviceFor(receiver, id);
            }
        }
    }
}
