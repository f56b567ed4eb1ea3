package com.callelia.cycliqpluskaroo.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Parcelable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Deferred call bound to an owner and a Parcelable argument: it sends the value of a
 * BluetoothGattCharacteristic to that characteristic again.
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
        BleDeviceClient client = (BleDeviceClient) owner;
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) parcelable;
        byte[] value = characteristic.getValue();
        client.sendCommandToUuid(characteristic.getUuid(), value != null ? value : new byte[0], BleDeviceClient.QueuePolicy.DEFAULT);
        return Unit.INSTANCE;
    }
}
