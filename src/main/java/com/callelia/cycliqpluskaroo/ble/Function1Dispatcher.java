/*
 * A single Function1 whose kind picks one of four calls on the bound target: passing a DeviceId to
 * a Consumer, writing a level into a JSONObject, passing a RideState to
 * RideHandler.onRideStateChanged, or calling isFlyDevice on a CalleliaActionHandler. The target is
 * cast per kind inside invoke, so the constructor arguments must match the chosen kind or invoke
 * throws ClassCastException.
 */
package com.callelia.cycliqpluskaroo.ble;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.karoo.RideHandler;
import com.callelia.cycliqpluskaroo.karoo.flow.CalleliaActionHandler;

import io.hammerhead.karooext.models.RideState;

import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class Function1Dispatcher implements Function1 {
    public final Object target;
    public final int kind;

    public Function1Dispatcher(Object target, int kind) { this.target = target; this.kind = kind; }

    @Override public final Object invoke(Object arg) {
        Object t = this.target;
        switch (this.kind) {
            case 0: {
                Consumer callback = (Consumer) t;
                DeviceId id = (DeviceId) arg;
                callback.accept(id);
                // The Consumer returns nothing, so Unit.INSTANCE is returned to meet the Function1
                // contract.
                return Unit.INSTANCE;
            }
            case 1: {
                Integer value = (Integer) t;
                JSONObject obj = (JSONObject) arg;
                try {
                    // put returns the same JSONObject, so the caller gets the mutated payload
                    // back; a null Integer removes the level key instead of writing it.
                    return obj.put("level", value);
                } catch (JSONException e) {
                    // invoke cannot declare checked exceptions, so JSONException is rethrown
                    // unchecked.
                    throw new IllegalArgumentException(e);
                }
            }
            case 3: {
                RideHandler receiver = (RideHandler) t;
                RideState state = (RideState) arg;
                return RideHandler.onRideStateChanged(receiver, state);
            }
            // Every other kind lands here.
            default: {
                CalleliaActionHandler receiver = (CalleliaActionHandler) t;
                DeviceId id = (DeviceId) arg;
                return receiver.isFlyDevice(id);
            }
        }
    }
}
