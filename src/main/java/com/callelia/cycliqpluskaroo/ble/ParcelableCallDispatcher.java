package com.callelia.cycliqpluskaroo.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Parcelable;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;

import kotlin.jvm.functions.Function0;

/**
 * Deferred call bound to an owner and a Parcelable argument; kinds 0 and 1 need a
 * BluetoothGattCharacteristic, all other kinds a DeviceId.
 */
public final class ParcelableCallDispatcher implements Function0 {
    public final int kind;
    public final Object owner;
    public final Parcelable parcelable;

    public ParcelableCallDispatcher(Object owner, Parcelable parcelable, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.parcelable = parcelable;
    }

    @Override public final Object invoke() {
        switch (kind) {
            case 0:
                BleDeviceClient c = (BleDeviceClient) owner;
                BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) parcelable;
                return BleDeviceClient.readCharacteristic(c, ch);
            case 1:
                BleDeviceClient client = (BleDeviceClient) owner;
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) parcelable;
                return BleDeviceClient$cb$1.retryCharacteristicWrite(client, characteristic);
            default:
                // Every kind other than 0 and 1 asks the manager for the device's next retry
                // count.
                BleConnectionManager mgr = (BleConnectionManager) owner;
                DeviceId id = (DeviceId) parcelable;
                return BleConnectionManager.nextRetryCount(mgr, id);
        }
    }
}
