/*
 * Adapts the provider's two update handlers to a BiConsumer that takes a device id and an update,
 * with index choosing the handler.
 */
package com.callelia.cycliqpluskaroo.data.device;

import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;

import java.util.function.BiConsumer;

public final class DeviceUpdateConsumer implements BiConsumer {

    // Selects which provider callback accept() runs
    public final int index;
    public final DeviceControlStateProvider stateProvider;

    public DeviceUpdateConsumer(DeviceControlStateProvider stateProvider,int index){
        this.index = index;
        this.stateProvider = stateProvider;
    }

    @Override
    public final void accept(Object deviceId, Object update) {

        // Index 0 treats the update as ConnectionDataInfo and any other index treats it as
        // DevicePreferencesView. If the caller passes the wrong type for its index, the cast
        // throws ClassCastException.
        switch(index) {
            case 0:
                stateProvider.handleConnectionDataInfo((DeviceId) deviceId, (ConnectionDataInfo) update);
                break;
            default:
                stateProvider.handlePreferencesChange((DeviceId) deviceId, (DevicePreferencesView) update);
                break;
        }

    }
}
