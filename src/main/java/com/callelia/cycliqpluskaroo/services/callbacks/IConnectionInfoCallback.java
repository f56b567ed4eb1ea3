/*
 * Single-method callback that receives connection info for one device as its DeviceId plus a
 * ConnectionInfo.
 */
package com.callelia.cycliqpluskaroo.services.callbacks;

import com.callelia.cycliqpluskaroo.data.connection.ConnectionInfo;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;

public interface IConnectionInfoCallback {
    void onConnectionInfo(DeviceId deviceId, ConnectionInfo connectionInfo);
}
