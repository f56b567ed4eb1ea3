/*
 * Keeps a snapshot view of one device's preferences file. The constructor takes a first snapshot
 * and registers a change listener on the file. notifyPreferenceChanged replaces the snapshot with
 * a fresh one and passes it to the listener. dispose unregisters the listener, so the file stops
 * calling back once the entry is dropped.
 */
package com.callelia.cycliqpluskaroo.data.preferences.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesChangeDispatcher;

import java.util.function.BiConsumer;

/**
 * Holds a snapshot of one device's preferences file and replaces it with a fresh snapshot on every
 * change, as PreferencesStore does for the app's preferences.
 */
public class DevicePreferencesEntry {

    private final DeviceId deviceId;
    private final SharedPreferences sharedPreferences;
    private final BiConsumer<DeviceId, DevicePreferencesView> listener;
    private DevicePreferencesView view;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChanged;

    public DevicePreferencesEntry(Context context, DeviceId deviceId, BiConsumer<DeviceId, DevicePreferencesView> listener) {
        this.deviceId = deviceId;
        this.listener = listener;
        this.onSharedPreferenceChanged = new PreferencesChangeDispatcher(this, 1);
        this.sharedPreferences = context.getSharedPreferences(DevicePreferences.getPreferencesName(deviceId), Context.MODE_PRIVATE);
        this.view = new DevicePreferencesView(deviceId, sharedPreferences.getAll());
        sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChanged);
    }

    public static void notifyPreferenceChanged(DevicePreferencesEntry owner, SharedPreferences preferences, String key) {
        // The whole file is read again, whichever key changed. The view is replaced before the
        // listener runs, so getView already returns the new snapshot inside the callback.
        owner.view = new DevicePreferencesView(owner.deviceId, preferences.getAll());
        owner.listener.accept(owner.deviceId, owner.view);
    }

    public DevicePreferencesView getView() {
        return view;
    }

    public void dispose() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChanged);
    }
}
