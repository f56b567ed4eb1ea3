package com.callelia.cycliqpluskaroo.ble;

import com.callelia.cycliqpluskaroo.karoo.devicecontrol.actions.PowerToggleAction;
import com.callelia.cycliqpluskaroo.karoo.devicecontrol.actions.RecordToggleAction;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Binds a boolean and writes it through one of three setters: mode 0 sets the queued flag, mode 1
 * the power toggle, and any other mode the record toggle.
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
        switch (mode) {
            case 0:
                return BleDeviceClient.putQueued(this.value, (JSONObject) arg);
            case 1:
                return PowerToggleAction.putPowerToggleAction(this.value, (JSONObject) arg);
            default:
                return RecordToggleAction.putRecordToggleAction(this.value, (JSONObject) arg);
        }
    }
}
