package com.callelia.cycliqpluskaroo.ble;

/**
 * Runs one step of the client's lifecycle, chosen by kind.
 */
public final class BleDeviceClientTask implements Runnable {
    public final int kind;

    public final BleDeviceClient client;

    public BleDeviceClientTask(BleDeviceClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                BleDeviceClient.runConnect(client);
                break;
            case 1:
                BleDeviceClient.runDisconnect(client);
                break;
            case 2:
                BleDeviceClient.runServiceDiscovery(client);
                break;
            case 3:
                BleDeviceClient.runClose(client);
                break;
            case 4:
                BleDeviceClient.runReconnect(client);
                break;
            case 5:
                BleDeviceClient.runNextOperation(client);
                break;
            case 6:
                BleDeviceClient.runOperationTimeout(client);
                break;
            // Any kind other than 0 to 6 starts bonding.
            default:
                BleDeviceClient.runBonding(client);
                break;
        }
    }
}
