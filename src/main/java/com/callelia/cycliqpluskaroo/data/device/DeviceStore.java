package com.callelia.cycliqpluskaroo.data.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved devices, kept in a preferences file so that every component that makes its own store
 * sees the same list. Each line is "typeValue|uid"; a uid of the number-type-transmission form is
 * read back as that triple, any other uid as a BLE address.
 */
public class DeviceStore {

    private static final String PREFS_NAME = "device_store";
    private static final String KEY_DEVICES = "devices";
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;

    public DeviceStore(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public List<DeviceId> getDevices() {
        synchronized (LOCK) {
            List<DeviceId> devices = new ArrayList<>();
            for (String line : preferences.getString(KEY_DEVICES, "").split("\n")) {
                int separator = line.indexOf('|');
                if (separator <= 0) continue;
                int typeValue = Integer.parseInt(line.substring(0, separator));
                String uid = line.substring(separator + 1);
                devices.add(uid.matches("\\d+-\\d+-\\d+") ? new DeviceId(uid) : DeviceId.fromBle(uid, typeValue));
            }
            return devices;
        }
    }

    public void saveDevice(DeviceId deviceId) {
        synchronized (LOCK) {
            List<DeviceId> devices = getDevices();
            if (devices.contains(deviceId)) return;
            devices.add(deviceId);
            write(devices);
        }
    }

    public void deleteDevice(DeviceId deviceId) {
        synchronized (LOCK) {
            List<DeviceId> devices = getDevices();
            if (devices.remove(deviceId)) write(devices);
        }
    }

    private void write(List<DeviceId> devices) {
        StringBuilder lines = new StringBuilder();
        for (DeviceId device : devices) {
            lines.append(device.getDeviceTypeValue()).append('|').append(device.getUid()).append('\n');
        }
        preferences.edit().putString(KEY_DEVICES, lines.toString()).commit();
    }
}
