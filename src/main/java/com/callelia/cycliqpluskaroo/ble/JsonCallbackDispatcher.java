/*
 * A Function1 whose kind chooses between writing a fixed phase or action string into a JSONObject
 * and one of three text forms of a byte. Each JSON branch returns the same object it was given, so
 * the caller can chain further puts.
 */
package com.callelia.cycliqpluskaroo.ble;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonCallbackDispatcher implements Function1 {
    public final int kind;

    public JsonCallbackDispatcher(int kind) { this.kind = kind; }

    @Override public final Object invoke(Object arg) {
        try {
            switch (kind) {
                case 0: {
                    JSONObject param = (JSONObject) arg;
                    return param.put("phase", "startPairingDevice");
                }
                // Kinds 1 to 3 expect a Byte and all other kinds a JSONObject.
                case 1: {
                    Byte b = (Byte) arg;
                    // Formatter treats a negative Byte as unsigned, so (byte) 10 gives 0A and
                    // (byte) -1 gives FF.
                    return String.format("%02X", b);
                }
                case 2: {
                    Byte b = (Byte) arg;
                    // Masking widens the byte to its unsigned value, so (byte) -1 gives 255 and
                    // (byte) 10 gives 10.
                    return String.valueOf(b & 0xFF);
                }
                case 3: {
                    Byte b = (Byte) arg;
                    // Signed decimal, so (byte) -1 gives -1, unlike kind 2.
                    return b.toString();
                }
                case 6: {
                    JSONObject param = (JSONObject) arg;
                    return param.put("action", "changeLightMode");
                }
                case 7: {
                    JSONObject param = (JSONObject) arg;
                    return param.put("action", "lockVideo");
                }
                // Every other kind builds the photo action payload.
                default: {
                    JSONObject param = (JSONObject) arg;
                    return param.put("action", "takePhoto");
                }
            }
        } catch (JSONException e) {
            // The JSONException is wrapped because invoke cannot declare checked exceptions.
            throw new IllegalArgumentException(e);
        }
    }
}
