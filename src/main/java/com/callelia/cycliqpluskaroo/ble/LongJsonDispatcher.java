/*
 * A Function1 that writes the bound long under the key ms into the JSONObject it receives and
 * returns that same object; every mode gives the same result.
 */
package com.callelia.cycliqpluskaroo.ble;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class LongJsonDispatcher implements Function1 {
    public final int mode;
    public final long value;

    public LongJsonDispatcher(int mode, long value) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            switch (mode) {
                case 0:
                    return ((JSONObject) arg).put("ms", this.value);
                default:
                    return ((JSONObject) arg).put("ms", this.value);
            }
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked because invoke cannot declare it.
            throw new IllegalArgumentException(e);
        }
    }
}
