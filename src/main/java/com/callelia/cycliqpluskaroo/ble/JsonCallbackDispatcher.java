package com.callelia.cycliqpluskaroo.ble;

import com.callelia.cycliqpluskaroo.analytics.AnalyticsManager;
import com.callelia.cycliqpluskaroo.karoo.devicecontrol.actions.LightToggleAction;
import com.callelia.cycliqpluskaroo.karoo.devicecontrol.actions.LockAction;
import com.callelia.cycliqpluskaroo.karoo.devicecontrol.actions.PhotoAction;

import io.hammerhead.karooext.internal.EmitterKt;

import kotlin.jvm.functions.Function1;

import kotlinx.serialization.json.JsonBuilder;

import org.json.JSONObject;

/**
 * Stateless Function1 covering JSON property builders and byte formatters, with kind choosing
 * which one runs.
 */
public final class JsonCallbackDispatcher implements Function1 {
    public final int kind;

    public JsonCallbackDispatcher(int kind) { this.kind = kind; }

    @Override public final Object invoke(Object arg) {
        switch (kind) {
            case 0: {
                JSONObject param = (JSONObject) arg;
                return BleDeviceClient.putPairingPhase(param);
            }
            // Kinds 1 to 3 expect a Byte, kind 5 a JsonBuilder, and all other kinds a JSONObject.
            case 1: {
                Byte b = (Byte) arg;
                return BleDeviceClient.hexByte(b);
            }
            case 2: {
                Byte b = (Byte) arg;
                return BleDeviceClient.unsignedByteString(b);
            }
            case 3: {
                Byte b = (Byte) arg;
                return BleDeviceClient.rawByteString(b);
            }
            case 4: {
                JSONObject param = (JSONObject) arg;
                return AnalyticsManager.ignoreProperties(param);
            }
            case 5: {
                return EmitterKt.a((JsonBuilder) arg);
            }
            case 6: {
                JSONObject param = (JSONObject) arg;
                return LightToggleAction.trackLightMode(param);
            }
            case 7: {
                JSONObject param = (JSONObject) arg;
                return LockAction.putLockAction(param);
            }
            // Kind 8 and every larger or negative value build the photo action payload.
            default: {
                JSONObject param = (JSONObject) arg;
                return PhotoAction.putPhotoAction(param);
            }
        }
    }
}
