/*
 * Handles a tap on a device-control element: it reads the requested action and device identifiers
 * from the launching intent, forwards the matching command to the service client, and closes at
 * once. An identifier is resolved as a DeviceId string or, when that construction fails, by
 * matching a stored device's BLE address. Light and selection act on the single device extra,
 * while record, lock, photo and power act on the merged set of single and list extras. Every
 * handled branch except debug calls DeviceControlPreferences.bumpSelection, and finish always runs
 * last.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol.actions

import android.app.Activity
import android.os.Bundle
import com.callelia.cycliqpluskaroo.CalleliaPlusKarooApplication
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus
import com.callelia.cycliqpluskaroo.data.device.DeviceId
import com.callelia.cycliqpluskaroo.data.device.DeviceStore
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences
import com.callelia.cycliqpluskaroo.karoo.devicecontrol.DeviceControlPreferences
import timber.log.Timber

class DeviceControlActionActivity : Activity() {

    /**
     * Returns null for a null or blank uid. If building a DeviceId from the raw string throws, the
     * string is treated as a BLE address and compared case-insensitively with each stored device's
     * saved address; the first match is returned, or null if none matches. Devices without a saved
     * address are skipped.
     */
    private fun resolveDeviceId(uid: String?): DeviceId? {
        if (uid.isNullOrBlank()) return null
        return runCatching { DeviceId(uid) }.getOrElse {
            DeviceStore(this).devices.firstOrNull { id ->
                val bleAddress = DevicePreferences(this, id).bleAddress
                bleAddress != null && bleAddress.equals(uid, ignoreCase = true)
            }
        }
    }

    /**
     * Merges the list extra and the single extra into one list with no duplicates, list entries
     * first in their given order; entries that resolve to null are dropped. For example, uids [A,
     * B] with uid A gives [A, B], and null uids with uid C gives [C].
     */
    private fun resolveDeviceIds(uid: String?, uids: List<String>?): List<DeviceId> {
        val values = mutableSetOf<DeviceId>()
        uids?.forEach { value ->
            resolveDeviceId(value)?.let { values.add(it) }
        }
        resolveDeviceId(uid)?.let { values.add(it) }
        return values.toList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any of these extras may be absent; the resolvers turn missing values into null or an
        // empty list instead of failing.
        val action = intent?.getStringExtra(DeviceControlBroadcast.EXTRA_ACTION)
        val deviceUid = intent?.getStringExtra(DeviceControlBroadcast.EXTRA_DEVICE_ID)
        val deviceUids = intent?.getStringArrayListExtra(DeviceControlBroadcast.EXTRA_DEVICE_IDS)
        val deviceId = resolveDeviceId(deviceUid)
        val deviceIds = resolveDeviceIds(deviceUid, deviceUids)
        val serviceClient = CalleliaPlusKarooApplication.getServiceClient(this)

        Timber.i("DeviceControlAction: activity action=%s uid=%s", action, deviceUid)
        // Actions not listed here do nothing, and the activity still finishes.
        when (action) {
            DeviceControlBroadcast.ACTION_LIGHT -> {
                Timber.i("tap %s deviceUid=%s at=%dns", DeviceControlBroadcast.ACTION_LIGHT, deviceUid, android.os.SystemClock.elapsedRealtimeNanos())
                if (deviceId != null) {
                    Timber.i("DeviceControlAction: light tap")
                    DeviceControlPreferences.bumpSelection(this)
                    serviceClient.sendBleNextLightMode(deviceId)
                } else {
                    Timber.w("DeviceControlAction: light tap missing deviceId")
                }
            }
            DeviceControlBroadcast.ACTION_RECORD -> {
                Timber.i("tap %s deviceUid=%s at=%dns", DeviceControlBroadcast.ACTION_RECORD, deviceUid, android.os.SystemClock.elapsedRealtimeNanos())
                // The extra carries the state shown at tap time and defaults to false, so the
                // command sent is its negation: a tile showing recording sends false, and a
                // missing extra sends true.
                val recording = intent.getBooleanExtra(DeviceControlBroadcast.EXTRA_RECORDING, false)
                if (deviceIds.isNotEmpty()) {
                    Timber.i("DeviceControlAction: record tap recording=%s devices=%d", recording, deviceIds.size)
                    DeviceControlPreferences.bumpSelection(this)
                    deviceIds.forEach { id ->
                        serviceClient.sendBleRecord(id, !recording)
                    }
                } else {
                    Timber.w("DeviceControlAction: record tap missing deviceIds")
                }
            }
            DeviceControlBroadcast.ACTION_LOCK -> {
                Timber.i("tap %s deviceUid=%s at=%dns", DeviceControlBroadcast.ACTION_LOCK, deviceUid, android.os.SystemClock.elapsedRealtimeNanos())
                if (deviceIds.isNotEmpty()) {
                    Timber.i("DeviceControlAction: lock tap devices=%d", deviceIds.size)
                    DeviceControlPreferences.bumpSelection(this)
                    deviceIds.forEach { id ->
                        serviceClient.sendBleTriggerIncident(id)
                    }
                } else {
                    Timber.w("DeviceControlAction: lock tap missing deviceIds")
                }
            }
            DeviceControlBroadcast.ACTION_PHOTO -> {
                Timber.i("tap %s deviceUid=%s at=%dns", DeviceControlBroadcast.ACTION_PHOTO, deviceUid, android.os.SystemClock.elapsedRealtimeNanos())
                if (deviceIds.isNotEmpty()) {
                    Timber.i("DeviceControlAction: photo tap devices=%d", deviceIds.size)
                    DeviceControlPreferences.bumpSelection(this)
                    deviceIds.forEach { id ->
                        serviceClient.sendBleImageCapture(id)
                    }
                } else {
                    Timber.w("DeviceControlAction: photo tap missing deviceIds")
                }
            }
            DeviceControlBroadcast.ACTION_POWER -> {
                Timber.i("tap %s deviceUid=%s at=%dns", DeviceControlBroadcast.ACTION_POWER, deviceUid, android.os.SystemClock.elapsedRealtimeNanos())
                // As with recording, the extra is the current power state and the command inverts
                // it; without the extra, sendBlePower receives true for every device.
                val deviceOn = intent.getBooleanExtra(DeviceControlBroadcast.EXTRA_DEVICE_ON, false)
                if (deviceIds.isNotEmpty()) {
                    Timber.i("DeviceControlAction: power tap deviceOn=%s devices=%d", deviceOn, deviceIds.size)
                    DeviceControlPreferences.bumpSelection(this)
                    deviceIds.forEach { id ->
                        serviceClient.sendBlePower(id, !deviceOn)
                    }
                } else {
                    Timber.w("DeviceControlAction: power tap missing deviceIds")
                }
            }
            DeviceControlBroadcast.ACTION_SELECT_DEVICE -> {
                Timber.i("tap %s deviceUid=%s at=%dns", DeviceControlBroadcast.ACTION_SELECT_DEVICE, deviceUid, android.os.SystemClock.elapsedRealtimeNanos())
                if (deviceId != null) {
                    val current = DeviceControlPreferences.getSelectedDeviceId(this)
                    // A value of -1 marks a missing extra. It maps to a null status, which falls
                    // into the else branch and toggles the selection like any other status.
                    val statusValue = intent.getIntExtra(DeviceControlBroadcast.EXTRA_CONNECTION_STATUS, -1)
                    val status = if (statusValue >= 0) ConnectionStatus.fromValue(statusValue) else null
                    Timber.i("DeviceControlAction: select tap current=%s next=%s status=%s", current?.uid, deviceId.uid, status)
                    when (status) {
                        // A failed tile clears any selection, even one held by another device, and
                        // asks the service to reconnect the tapped device instead of selecting it.
                        ConnectionStatus.INVALID -> {
                            if (current != null) {
                                DeviceControlPreferences.clearSelection(this)
                                Timber.i("DeviceControlAction: selection cleared (failed state)")
                            }
                            serviceClient.reconnectDevice(deviceId)
                            Timber.i("DeviceControlAction: reconnect requested for failed state")
                            DeviceControlPreferences.bumpSelection(this)
                        }
                        // While a device is still connecting, a tap never selects it; it only
                        // drops a selection held by a different device.
                        ConnectionStatus.CONNECTING, ConnectionStatus.NEW -> {
                            if (current != null && current != deviceId) {
                                DeviceControlPreferences.clearSelection(this)
                                Timber.i("DeviceControlAction: selection cleared (other tile tapped while connecting)")
                            }
                            DeviceControlPreferences.bumpSelection(this)
                        }
                        else -> {
                            // Tapping the device that is already selected deselects it; tapping
                            // any other device moves the selection to it.
                            if (current != null && current == deviceId) {
                                DeviceControlPreferences.clearSelection(this)
                                Timber.i("DeviceControlAction: selection cleared")
                            } else {
                                DeviceControlPreferences.setSelectedDeviceId(this, deviceId)
                                Timber.i("DeviceControlAction: selection set to %s", deviceId.uid)
                            }
                            DeviceControlPreferences.bumpSelection(this)
                        }
                    }
                } else {
                    Timber.w("DeviceControlAction: select tap missing deviceId")
                }
            }
            DeviceControlBroadcast.ACTION_DEBUG -> {
                Timber.i("tap %s deviceUid=%s at=%dns", DeviceControlBroadcast.ACTION_DEBUG, deviceUid, android.os.SystemClock.elapsedRealtimeNanos())
                val source = intent.getStringExtra(DeviceControlBroadcast.EXTRA_DEBUG)
                Timber.i("DeviceControlAction: debug tap source=%s", source ?: "unknown")
            }
        }
        // Called on every path, including unknown actions and missing identifiers, so the activity
        // closes after dispatching.
        finish()
    }
}
