package com.callelia.cycliqpluskaroo.data.connection;

import com.callelia.cycliqpluskaroo.data.info.DataInfo;
import com.callelia.cycliqpluskaroo.data.info.DataType;

import java.util.Map;

/**
 * Status of the link to one device with the latest data of each type read from it.
 */
public class ConnectionDataInfo extends ConnectionInfo {

    private final Map<DataType, DataInfo> dataMap;

    public ConnectionDataInfo(ConnectionStatus connectionStatus, Map<DataType, DataInfo> dataMap) {
        super(connectionStatus);
        this.dataMap = dataMap;
    }

    /**
     * @return the latest data per type, or null when nothing was read yet
     */
    public Map<DataType, DataInfo> getDataMap() {
        return dataMap;
    }

    public boolean isConnected() {
        return getConnectionStatus() == ConnectionStatus.ESTABLISHED;
    }
}
