/*
 * Tracks one device's link status and the latest value of each data type, each value held in a
 * DataInfoBuilder. The setters report whether anything changed. buildConnectionInfo and
 * buildConnectionDataInfo turn the current state into snapshot objects.
 */
package com.callelia.cycliqpluskaroo.data.connection;

import android.os.Parcelable;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.info.DataInfo;
import com.callelia.cycliqpluskaroo.data.info.DataInfoBuilder;
import com.callelia.cycliqpluskaroo.data.info.DataType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Connection status and latest data of one device. Events (DataType.isEvent) are kept until
 * clearEvents.
 */
public class ConnectionDataManager {

    private final DeviceId deviceId;
    /**
     * An EnumMap keeps its entries in DataType declaration order, and the snapshot map keeps the
     * same order.
     */
    private final Map<DataType, DataInfoBuilder> data = new EnumMap<>(DataType.class);
    private ConnectionStatus connectionStatus = ConnectionStatus.NEW;

    public ConnectionDataManager(DeviceId deviceId) {
        this.deviceId = deviceId;
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    /**
     * @return true when the status changed
     */
    public boolean setConnectionStatus(ConnectionStatus status) {
        if (connectionStatus == status) return false;
        connectionStatus = status;
        return true;
    }

    /**
     * @return true when the value of that type changed
     */
    public boolean setData(DataType type, Parcelable value) {
        DataInfoBuilder builder = data.get(type);
        if (builder == null) {
            builder = new DataInfoBuilder(type);
            data.put(type, builder);
        } else if (!type.isEvent() && Objects.equals(builder.getValue(), value)) {
            return false;
        }
        builder.setValue(value);
        return true;
    }

    public Parcelable getData(DataType type) {
        DataInfoBuilder builder = data.get(type);
        return builder == null ? null : builder.getValue();
    }

    public void clearEvents() {
        data.keySet().removeIf(DataType::isEvent);
    }

    public ConnectionInfo buildConnectionInfo() {
        return new ConnectionInfo(connectionStatus);
    }

    public ConnectionDataInfo buildConnectionDataInfo() {
        // With nothing read yet, the snapshot carries a null map rather than an empty one.
        if (data.isEmpty()) return new ConnectionDataInfo(connectionStatus, null);
        Map<DataType, DataInfo> dataMap = new EnumMap<>(DataType.class);
        for (DataInfoBuilder builder : data.values()) {
            dataMap.put(builder.getType(), builder.buildDataInfo());
        }
        return new ConnectionDataInfo(connectionStatus, dataMap);
    }
}
