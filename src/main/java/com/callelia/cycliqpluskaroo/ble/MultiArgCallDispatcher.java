package com.callelia.cycliqpluskaroo.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.callelia.cycliqpluskaroo.karoo.datatypes.BatteryPercentageConsumer;
import com.callelia.cycliqpluskaroo.karoo.datatypes.FlyDeviceBatteryPercentageDataType;

import java.util.UUID;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.Job;

/**
 * Deferred call with an owner and three arguments whose types depend on kind; kind 0 enables
 * notifications on a GATT characteristic and any other kind stops the battery percentage stream.
 */
public final class MultiArgCallDispatcher implements Function0 {
    public final int kind;

    public final Object owner;
    public final Object uuid;
    public final Object first;
    public final Object second;

    public MultiArgCallDispatcher(Object owner, Object uuid, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.uuid = uuid;
        this.first = first;
        this.second = second;
    }

    @Override public final Object invoke() {
        switch (kind) {
            case 0: {
                BleDeviceClient receiver = (BleDeviceClient) owner;
                UUID characteristicUuid = (UUID) uuid;
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) first;
                BluetoothGatt gatt = (BluetoothGatt) second;
                return BleDeviceClient$cb$1.enableNotifications(receiver, characteristicUuid, descriptor, gatt);
            }
            default: {
                Job parentJob = (Job) owner;
                // Here the uuid field carries the destination data type, not a UUID.
                FlyDeviceBatteryPercentageDataType destination = (FlyDeviceBatteryPercentageDataType) uuid;
                BatteryPercentageConsumer primarySource = (BatteryPercentageConsumer) first;
                BatteryPercentageConsumer secondarySource = (BatteryPercentageConsumer) second;
                return FlyDeviceBatteryPercentageDataType.stopStream(parentJob, destination, primarySource, secondarySource);
            }
        }
    }
}
