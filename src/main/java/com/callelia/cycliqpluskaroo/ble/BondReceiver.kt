/*
 * Listens for Bluetooth bond-state broadcasts and applies them to the one BleDeviceClient it was
 * built with. A broadcast is dropped if the client has no address or the broadcast's device
 * address does not match it. BOND_NONE and BOND_BONDED both record a pairing_duration event and a
 * result event, clear pairingStartMs and awaitingBond, and end by calling client.drain(). Only
 * BOND_BONDED runs the stored afterBondAction; BOND_NONE discards it.
 */
package com.callelia.cycliqpluskaroo.ble

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.callelia.cycliqpluskaroo.analytics.AnalyticsManager
import timber.log.Timber

class BondReceiver(
    private val client: BleDeviceClient
) : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val device =
            i.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // With no client address there is nothing to match against, so the broadcast is ignored.
        val filterAddress = client.safeAddress() ?: return

        // Reading the address can throw SecurityException when Bluetooth permission is missing;
        // the resulting null then fails the match below.
        val deviceAddress =
            try {
                device?.address
            } catch (_: SecurityException) {
                null
            }

        if (deviceAddress != filterAddress) return

        // A missing bond-state extra defaults to BOND_NONE and is handled as a failure.
        // BOND_BONDING and any other value fall through with no change.
        when (i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
            BluetoothDevice.BOND_NONE -> {
                Timber.w("${client.tag} BOND_NONE (failed/canceled)")
                // ms is sent only when pairingStartMs was set; for example, a start of 1000 and a
                // current time of 4500 gives ms=3500.
                val durationMs = client.pairingStartMs?.let { SystemClock.elapsedRealtime() - it }
                AnalyticsManager.trackDevice(
                    "pairing_duration",
                    client.deviceId.deviceType
                ) {
                    put("success", false)
                    if (durationMs != null) put("ms", durationMs)
                }
                AnalyticsManager.track("bleBondFailed")
                client.pairingStartMs = null
                client.awaitingBond = false
                client.afterBondAction = null
                client.drain()
            }

            BluetoothDevice.BOND_BONDED -> {
                Timber.i("${client.tag} BOND_BONDED")
                val durationMs = client.pairingStartMs?.let { SystemClock.elapsedRealtime() - it }
                AnalyticsManager.trackDevice(
                    "pairing_duration",
                    client.deviceId.deviceType
                ) {
                    put("success", true)
                    if (durationMs != null) put("ms", durationMs)
                }
                AnalyticsManager.track("devicePaired")
                client.pairingStartMs = null
                client.awaitingBond = false
                // The action runs before it is cleared and before drain(), so anything it sets up
                // is in place when the client drains.
                client.afterBondAction?.invoke()
                client.afterBondAction = null
                client.drain()
            }
        }
    }
}
