/*
 * Keeps one DevicePreferencesEntry per followed device, each passing its changes to the shared
 * listener, and hands out their latest snapshots. setDevices brings the entries in line with a
 * device list, and deletePreferences forgets one device and empties its file. Every method locks
 * the store.
 */
package com.callelia.cycliqpluskaroo.data.preferences.device;

import android.content.Context;

import androidx.annotation.Nullable;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The preferences of each saved device; the listener hears of every change to one of them.
 */
public class DevicePreferencesStore {

    private final Context context;
    private final BiConsumer<DeviceId, DevicePreferencesView> listener;
    private final Map<DeviceId, DevicePreferencesEntry> entries = new HashMap<>();

    public DevicePreferencesStore(Context context, BiConsumer<DeviceId, DevicePreferencesView> listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Follows the given devices: entries are made for new ones and dropped for the others.
     */
    public synchronized void setDevices(Collection<DeviceId> deviceIds) {
        // Dropped entries are disposed before removal, so their files stop calling the listener.
        // Following A and B, then setting B and C, disposes A, keeps B as it is and makes an entry
        // for C.
        entries.entrySet().removeIf(entry -> {
            boolean gone = !deviceIds.contains(entry.getKey());
            if (gone) entry.getValue().dispose();
            return gone;
        });
        for (DeviceId deviceId : deviceIds) {
            if (!entries.containsKey(deviceId)) {
                entries.put(deviceId, new DevicePreferencesEntry(context, deviceId, listener));
            }
        }
    }

    @Nullable
    public synchronized DevicePreferencesView getDevicePreferences(DeviceId deviceId) {
        DevicePreferencesEntry entry = entries.get(deviceId);
        return entry == null ? null : entry.getView();
    }

    public synchronized Map<DeviceId, DevicePreferencesView> getDevicePreferences() {
        // Returns a new map, so later changes to the followed devices do not alter it.
        Map<DeviceId, DevicePreferencesView> views = new HashMap<>();
        for (Map.Entry<DeviceId, DevicePreferencesEntry> entry : entries.entrySet()) {
            views.put(entry.getKey(), entry.getValue().getView());
        }
        return views;
    }

    public synchronized void deletePreferences(DeviceId deviceId) {
        DevicePreferencesEntry entry = entries.remove(deviceId);
        if (entry != null) entry.dispose();
        // The file is emptied even when the device was not followed.
        new DevicePreferences(context, deviceId).clear();
    }
}
