package com.callelia.cycliqpluskaroo.ble;

import com.callelia.cycliqpluskaroo.analytics.AnalyticsManager;
import com.callelia.cycliqpluskaroo.karoo.CalleliaPlusKarooExtensionService;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Binds one string and writes it into a JSONObject through the property setter chosen by kind.
 */
public final class StringJsonDispatcher implements Function1 {
    public final int kind;
    public final String json;

    public StringJsonDispatcher(String json, int kind) {
        this.kind = kind;
        this.json = json;
    }

    @Override public final Object invoke(Object arg) {
        switch (kind) {
            case 0: {
                JSONObject params = (JSONObject) arg;
                String value = this.json;
                return BleDeviceClient.putSerial(value, params);
            }
            case 1: {
                JSONObject params = (JSONObject) arg;
                String value = this.json;
                return BleDeviceClient.putRawBytes(value, params);
            }
            case 2: {
                JSONObject params = (JSONObject) arg;
                String value = this.json;
                return CalleliaPlusKarooExtensionService.putActionId(value, params);
            }
            // The same bound string goes to whichever setter is chosen; kind 3 and every other
            // value set the type id.
            default: {
                JSONObject params = (JSONObject) arg;
                String value = this.json;
                return AnalyticsManager.setTypeId(value, params);
            }
        }
    }
}
