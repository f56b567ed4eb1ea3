/*
 * Reads and writes one saved device's name, BLE address, versions and serial number in a
 * preferences file named after the device's type value and uid. Writes go through apply, which
 * updates the in-memory values at once and writes to disk in the background.
 * DevicePreferencesEntry watches this same file.
 */
package com.callelia.cycliqpluskaroo.data.preferences.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;

/**
 * Values stored for one saved device, in a preferences file of its own.
 */
public class DevicePreferences {

    private static final String KEY_BLE_ADDRESS = "ble_address";
    private static final String KEY_NAME = "name";
    private static final String KEY_BT_VERSION = "bt_version";
    private static final String KEY_DSP_VERSION = "dsp_version";
    private static final String KEY_SERIAL_NUMBER = "serial_number";

    private final SharedPreferences preferences;

    public DevicePreferences(Context context, DeviceId deviceId) {
        this.preferences = context.getSharedPreferences(getPreferencesName(deviceId), Context.MODE_PRIVATE);
    }

    public static String getPreferencesName(DeviceId deviceId) {
        // Lowercases the uid and turns colons into underscores, so the address AA:BB:CC:DD:EE:FF
        // with type value 3 gives device_3_aa_bb_cc_dd_ee_ff. The case of an address therefore
        // does not split one device into two files.
        return "device_" + deviceId.getDeviceTypeValue() + "_" + deviceId.getUid().toLowerCase().replace(':', '_');
    }

    public String getBleAddress() {
        // Each getter returns null when its value was never stored.
        return preferences.getString(KEY_BLE_ADDRESS, null);
    }

    public void setBleAddress(String bleAddress) {
        preferences.edit().putString(KEY_BLE_ADDRESS, bleAddress).apply();
    }

    public String getName() {
        return preferences.getString(KEY_NAME, null);
    }

    public void setName(String name) {
        preferences.edit().putString(KEY_NAME, name).apply();
    }

    public String getBtVersion() {
        return preferences.getString(KEY_BT_VERSION, null);
    }

    public void setBtVersion(String btVersion) {
        preferences.edit().putString(KEY_BT_VERSION, btVersion).apply();
    }

    public String getDspVersion() {
        return preferences.getString(KEY_DSP_VERSION, null);
    }

    public void setDspVersion(String dspVersion) {
        preferences.edit().putString(KEY_DSP_VERSION, dspVersion).apply();
    }

    /** Forgets every value stored for the device. */
    public void clear() {
        // Empties the file's contents. DevicePreferencesStore.deletePreferences calls this when a
        // device is forgotten.
        preferences.edit().clear().apply();
    }

    public String getSerialNumber() {
        return preferences.getString(KEY_SERIAL_NUMBER, null);
    }

    public void setSerialNumber(String serialNumber) {
        preferences.edit().putString(KEY_SERIAL_NUMBER, serialNumber).apply();
    }
}
