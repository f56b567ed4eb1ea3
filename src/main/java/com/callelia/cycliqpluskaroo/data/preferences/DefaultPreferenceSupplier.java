/*
 * Supplies a default preference value on demand, choosing which default by an integer kind fixed
 * at construction. PreferencesView passes instances as fallbacks to its boolean getters, so the
 * resource lookup runs only when the snapshot lacks the key. It is a raw Supplier, so the returned
 * Object is cast by the caller.
 */
package com.callelia.cycliqpluskaroo.data.preferences;

import android.content.Context;

import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;

import java.util.function.Supplier;

public final class DefaultPreferenceSupplier implements Supplier {
    public final int kind;
    public final Context context;

    public DefaultPreferenceSupplier(
        Context context,
        int kind
    ) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object get() {
        // Kinds 0 to 5 select the in-ride alert and audio defaults; any other kind, including
        // negative ones, falls through to the device default from DevicePreferencesView.
        switch (kind) {
            case 0:
                return PreferencesView.getDefaultInRideChargeConnectedAlertEnabled(context);
            case 1:
                return PreferencesView.getDefaultInRideShutdownAlertEnabled(context);
            case 2:
                return PreferencesView.getDefaultInRideChargeDisconnectedAlertEnabled(context);
            case 3:
                return PreferencesView.getDefaultInRideIncidentAlertEnabled(context);
            case 4:
                return PreferencesView.getDefaultInRideLowBatteryAlertEnabled(context);
            case 5:
                return PreferencesView.getDefaultAudioAlertsEnabled(context);
            default:
                return DevicePreferencesView.getDefaultPreference(context);
        }
    }
}
