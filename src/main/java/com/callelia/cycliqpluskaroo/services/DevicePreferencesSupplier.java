package com.callelia.cycliqpluskaroo.services;

import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;

import java.util.function.Supplier;

public final class DevicePreferencesSupplier implements Supplier {
    public final DevicePreferencesView view;
    public final int kind;
    public DevicePreferencesSupplier(DevicePreferencesView view, int kind) { this.kind = kind; this.view = view; }
    @Override
    public Object get() {
        // Both kinds return the view through a named helper. Kind 0 uses the view helper, and any
        // other kind uses the saved helper.
        switch (kind) {
            case 0: return CalleliaPlusKarooService.identityDevicePreferencesView(view);
            default: return CalleliaPlusKarooService.identityDevicePreferencesSaved(view);
        }
    }
}
