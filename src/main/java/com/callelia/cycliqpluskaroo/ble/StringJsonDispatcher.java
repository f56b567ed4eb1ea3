/*
 * A Function1 that writes the bound string into the JSONObject it receives, under a key chosen by
 * kind, and returns that same object: 0 serial, 1 bytes, 2 actionId, any other typeId.
 */
package com.callelia.cycliqpluskaroo.ble;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class StringJsonDispatcher implements Function1 {
    public final int kind;
    public final String json;

    public StringJsonDispatcher(String json, int kind) {
        this.kind = kind;
        this.json = json;
    }

    @Override public final Object invoke(Object arg) {
        JSONObject params = (JSONObject) arg;
        String value = this.json;
        try {
            switch (kind) {
                case 0:
                    // A null string makes put remove the key instead of storing it.
                    return params.put("serial", value);
                case 1:
                    return params.put("bytes", value);
                case 2:
                    return params.put("actionId", value);
                default:
                    return params.put("typeId", value);
            }
        } catch (JSONException e) {
            // The JSONException is wrapped as unchecked because invoke cannot declare it.
            throw new IllegalArgumentException(e);
        }
    }
}
