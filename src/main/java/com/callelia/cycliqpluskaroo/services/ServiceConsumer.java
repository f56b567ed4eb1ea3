/*
 * Passes a consumed value to one service handler that kind selects. Kind 0 casts the value to
 * DeviceId and reports a BLE scan result, and any other kind casts it to PreferencesView and
 * reports changed preferences.
 */
package com.callelia.cycliqpluskaroo.services;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView;

import java.util.function.Consumer;

public final class ServiceConsumer implements Consumer {
    public final CalleliaPlusKarooService service;
    public final int kind;
    public ServiceConsumer(CalleliaPlusKarooService service, int kind) { this.kind = kind; this.service = service; }
    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0: service.onBleScanResult((DeviceId) value); break;
            default: service.onPreferencesChanged((PreferencesView) value); break;
        }
    }
}
