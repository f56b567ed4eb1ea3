package com.callelia.cycliqpluskaroo.data.connection;

import android.os.Parcelable;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.info.DataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One ConnectionDataManager per connected device. Used on the service handler thread only.
 */
public class ConnectionsDataManager {

    private final Map<DeviceId, ConnectionDataManager> dataManagers = new LinkedHashMap<>();

    public Collection<ConnectionDataManager> getDataManagers() {
        return new ArrayList<>(dataManagers.values());
    }

    public ConnectionDataManager getDataManager(DeviceId deviceId) {
        return dataManagers.get(deviceId);
    }

    /**
     * @return true when the status of a known device changed
     */
    public boolean onConnectionStatus(DeviceId deviceId, ConnectionStatus status) {
        ConnectionDataManager dataManager = dataManagers.get(deviceId);
        return dataManager != null && dataManager.setConnectionStatus(status);
    }

    /**
     * @return true when the data of a known device changed
     */
    public boolean onData(DeviceId deviceId, DataType dataType, Parcelable data) {
        ConnectionDataManager dataManager = dataManagers.get(deviceId);
        return dataManager != null && dataManager.setData(dataType, data);
    }

    public Parcelable getData(DeviceId deviceId, DataType dataType) {
        ConnectionDataManager dataManager = dataManagers.get(deviceId);
        return dataManager == null ? null : dataManager.getData(dataType);
    }

    public ConnectionInfo buildConnectionInfo(DeviceId deviceId) {
        ConnectionDataManager dataManager = dataManagers.get(deviceId);
        return dataManager == null ? null : dataManager.buildConnectionInfo();
    }

    public ConnectionDataInfo buildConnectionDataInfo(DeviceId deviceId) {
        ConnectionDataManager dataManager = dataManagers.get(deviceId);
        return dataManager == null ? null : dataManager.buildConnectionDataInfo();
    }

    public void clearEvents(DeviceId deviceId) {
        ConnectionDataManager dataManager = dataManagers.get(deviceId);
        if (dataManager != null) dataManager.clearEvents();
    }

    public void addConnection(DeviceId deviceId) {
        if (!dataManagers.containsKey(deviceId)) dataManagers.put(deviceId, new ConnectionDataManager(deviceId));
    }

    public void removeConnection(DeviceId deviceId) {
        dataManagers.remove(deviceId);
    }

    public void clearConnections() {
        dataManagers.clear();
    }

    /**
     * Adds a manager for each listed device that has none; existing managers are kept.
     */
    public void addConnections(List<DeviceId> deviceIds) {
        for (DeviceId deviceId : deviceIds) addConnection(deviceId);
    }

    /**
     * Keeps only the managers of the listed devices, adding the missing ones.
     */
    public void setConnections(List<DeviceId> deviceIds) {
        dataManagers.keySet().retainAll(deviceIds);
        addConnections(deviceIds);
    }
}
