package com.callelia.cycliqpluskaroo.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner

import com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener
import com.callelia.cycliqpluskaroo.data.device.DeviceId

import kotlin.jvm.internal.Ref

/**
 * Runnable that hands the captured warmup-scan state to
 * [BleConnectionManager] for resolution.
 */
class WarmupConnectTask(
    private val doneFlag: Ref.BooleanRef,
    private val manager: BleConnectionManager,
    private val address: String,
    private val deviceId: DeviceId,
    private val bluetoothDevice: BluetoothDevice,
    private val listener: IDeviceConnectionListener,
    private val scanner: BluetoothLeScanner,
    private val callback: WarmupScanCallback,
) : Runnable {
    /**
     * doneFlag is a Ref.BooleanRef, a mutable box, so the same flag instance is passed on rather
     * than a copied boolean. A write to it through any holder is seen by all.
     */
    override fun run() {
        BleConnectionManager.resolveWarmupScan(doneFlag, manager, address, deviceId, bluetoothDevice, listener, scanner, callback)
    }
}
