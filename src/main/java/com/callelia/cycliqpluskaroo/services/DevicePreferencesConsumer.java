package com.callelia.cycliqpluskaroo.services;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;

import java.util.function.BiConsumer;

/** Forwards a {@link DeviceId} and its {@link DevicePreferencesView} to the service. */
public final class DevicePreferencesConsumer implements BiConsumer<Object, Object> {
    public final CalleliaPlusKarooService s;

    public DevicePreferencesConsumer(CalleliaPlusKarooService s) { this.s = s; }

    @Override public final void accept(Object id, Object prefs) {
        // Arguments that are not a DeviceId and a DevicePreferencesView throw ClassCastException
        // here.
        s.onDevicePreferencesChanged((DeviceId) id, (DevicePreferencesView) prefs);
    }
}
