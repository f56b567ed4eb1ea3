/*
 * Keeps the device control field's selected device in private SharedPreferences as a uid string
 * plus the time it was selected. A read clears any selection older than 30 seconds.
 * setSelectedDeviceId and bumpSelection refresh the time, and clearSelection empties both keys. A
 * stored value that is not a valid DeviceId is resolved by matching it against each stored
 * device's BLE address.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol

import android.content.Context
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceStore
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences
import timber.log.Timber

/** Stores the currently selected device for the device control data field; the selection expires after a timeout. */
object DeviceControlPreferences {
    private const val PREFS_NAME = "DEVICE_CONTROL_DATAFIELD"
    private const val KEY_SELECTED_DEVICE = "selected_device_uid"
    private const val KEY_SELECTED_AT_MS = "selected_device_at_ms"
    private const val SELECTION_TIMEOUT_MS = 30_000L

    fun getSelectedDeviceId(context: Context): DeviceId? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val uid = prefs.getString(KEY_SELECTED_DEVICE, null) ?: return null

        val selectedAt = prefs.getLong(KEY_SELECTED_AT_MS, 0L)
        // A zero time means no expiry. Otherwise, a device selected at 10_000 and read at 41_000
        // gives 31_000 > 30_000, so the selection is cleared and null is returned.
        if (selectedAt > 0L && System.currentTimeMillis() - selectedAt > SELECTION_TIMEOUT_MS) {
            clearSelection(context)
            return null
        }

        // If the uid cannot build a DeviceId, this falls back to the first stored device whose BLE
        // address equals it, ignoring case, or null if none match.
        return runCatching { DeviceId(uid) }.getOrElse {
            val matchedDevice = DeviceStore(context).getDevices().firstOrNull { deviceId ->
                DevicePreferences(context, deviceId).bleAddress.equals(uid, ignoreCase = true)
            }
            if (matchedDevice == null) {
                Timber.w("Invalid selected device uid: %s", uid)
            }
            matchedDevice
        }
    }

    fun setSelectedDeviceId(context: Context, deviceId: DeviceId?) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED_DEVICE, deviceId?.uid)
            .apply {
                // A null device writes a null uid and a zero time, which is the same state that
                // clearSelection leaves.
                if (deviceId == null) {
                    putLong(KEY_SELECTED_AT_MS, 0L)
                } else {
                    putLong(KEY_SELECTED_AT_MS, System.currentTimeMillis())
                }
            }
            .apply()
    }

    fun bumpSelection(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Does nothing when no device is selected, so a bump never creates a selection.
        val uid = prefs.getString(KEY_SELECTED_DEVICE, null) ?: return
        prefs.edit()
            .putString(KEY_SELECTED_DEVICE, uid)
            .putLong(KEY_SELECTED_AT_MS, System.currentTimeMillis())
            .apply()
    }

    fun clearSelection(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED_DEVICE, null)
            .putLong(KEY_SELECTED_AT_MS, 0L)
            .apply()
    }
}
