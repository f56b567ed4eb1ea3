/*
 * Routes SharedPreferences change callbacks to the static notifier of the owner it was built for,
 * with an integer kind choosing the owner type. PreferencesStore registers one with kind 0 and
 * itself as owner.
 */
package com.callelia.cycliqpluskaroo.data.preferences;

import android.content.SharedPreferences;

import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesEntry;

public final class PreferencesChangeDispatcher implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final int kind;
    public final Object owner;

    public PreferencesChangeDispatcher(
            Object owner,
            int kind
    ) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onSharedPreferenceChanged(
            SharedPreferences preferences,
            String key
    ) {
        // Kind 0 casts the owner to PreferencesStore and any other kind casts it to
        // DevicePreferencesEntry, so an owner that does not match its kind throws
        // ClassCastException on the first change.
        switch (this.kind) {
            case 0:
                PreferencesStore.notifyPreferenceChanged(
                        (PreferencesStore) owner,
                        preferences,
                        key
                );
                return;
            default:
                DevicePreferencesEntry.notifyPreferenceChanged(
                        (DevicePreferencesEntry) owner,
                        preferences,
                        key
                );
        }
    }
}
