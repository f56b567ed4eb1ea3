package com.callelia.cycliqpluskaroo.data.device;

import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo;

import kotlin.jvm.functions.Function1;

public final class DeviceStateFunction implements Function1 {

    // Selects which provider callback invoke() runs
    public final int index;

    public final DeviceControlStateProvider stateProvider;
    public final DeviceId deviceId;
    public final ConnectionDataInfo connectionInfo;

    public DeviceStateFunction(DeviceControlStateProvider stateProvider, DeviceId deviceId, ConnectionDataInfo connectionInfo,int index) {

        this.index = index;
        this.stateProvider = stateProvider;
        this.deviceId = deviceId;
        this.connectionInfo = connectionInfo;

    }

    @Override
    public final Object invoke(Object previous) {

        // Index 0 applies the connection info to the front state and any other index to the back
        // state, in the same way. The argument must be a DeviceState.
        return stateProvider.applyConnectionInfo((DeviceState) previous, deviceId, connectionInfo);
    }
}
