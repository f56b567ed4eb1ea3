/*
 * Wraps a device id and preferences view into a one-argument function that takes a previous
 * DeviceState and returns the state with those preferences applied through the provider. The index
 * field picks the front or back variant.
 */
package com.callelia.cycliqpluskaroo.data.device;

import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;

import kotlin.jvm.functions.Function1;

public final class DeviceStateHandler implements Function1 {

    // Selects which provider callback invoke() runs
    public final int index;

    public final DeviceId deviceId;
    public final DevicePreferencesView preferencesView;

    public final DeviceControlStateProvider stateProvider;

    public DeviceStateHandler(DeviceId deviceId, DevicePreferencesView preferencesView, DeviceControlStateProvider stateProvider, int index){
        this.index = index;
        this.deviceId = deviceId;
        this.preferencesView = preferencesView;
        this.stateProvider = stateProvider;

    }

    @Override
    public final Object invoke(Object previous) {


        // Index 0 calls applyPreferencesFront, and every other value, including negatives, goes to
        // applyPreferencesBack. The argument is cast to DeviceState, so any other type throws
        // ClassCastException.
        switch(index) {
            case 0:
                return stateProvider.applyPreferencesFront(deviceId, preferencesView, (DeviceState) previous);
            default:
                return stateProvider.applyPreferencesBack(deviceId, preferencesView, (DeviceState) previous);
        }
    }
}
