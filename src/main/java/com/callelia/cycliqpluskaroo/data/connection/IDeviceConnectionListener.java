package com.callelia.cycliqpluskaroo.data.connection;

import android.os.Parcelable;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.info.DataType;

/**
 * Receives the state of device links and the data read from the devices.
 */
public interface IDeviceConnectionListener {

    void onConnectionStatus(DeviceId deviceId, ConnectionStatus status);

    void onData(DeviceId deviceId, DataType dataType, Parcelable data);
}
