package com.callelia.cycliqpluskaroo.ble;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a boolean and writes it through one of two setters: mode 0 sets the queued flag, any other
 * mode the power toggle.
 */
public final class BooleanJsonDispatcher implements Function1 {
    public final int mode;
    public final boolean value;

    public BooleanJsonDispatcher(int mode, boolean value) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            switch (mode) {
                case 0:
                    return ((JSONObject) arg).put("queued", this.value);
                default:
                    return ((JSONObject) arg).put("action", !this.value ? "turnOn" : "turnOff");
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
