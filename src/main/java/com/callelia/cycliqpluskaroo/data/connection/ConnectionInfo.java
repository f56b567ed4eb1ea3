/*
 * A snapshot of one device's link status, built by ConnectionDataManager and extended with data by
 * ConnectionDataInfo.
 */
package com.callelia.cycliqpluskaroo.data.connection;

/**
 * Status of the link to one device.
 */
public class ConnectionInfo {

    private final ConnectionStatus connectionStatus;

    public ConnectionInfo(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }
}
