package com.callelia.cycliqpluskaroo.services;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;

import java.util.function.BiConsumer;

/** Forwards a {@link DeviceId} and its {@link DevicePreferencesView} to the service. */
public final class DevicePreferencesConsumer implements BiConsumer<Object, Object> {
    public final CalleliaPlusKarooService service;

    public DevicePreferencesConsumer(CalleliaPlusKarooService service) { this.service = service; }

    @Override public final void accept(Object deviceId, Object preferences) {
        // Arguments that are not a DeviceId and a DevicePreferencesView throw ClassCastException
        // here.
        service.onDevicePreferencesChanged((DeviceId) deviceId, (DevicePreferencesView) preferences);
    }
}
