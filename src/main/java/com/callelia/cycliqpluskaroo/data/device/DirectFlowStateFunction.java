package com.callelia.cycliqpluskaroo.data.device;

import kotlin.jvm.functions.Function1;

public final class DirectFlowStateFunction implements Function1 {

    // Selects which direct flow collector handles the state
    public final int index;
    public final DeviceState state;

    public DirectFlowStateFunction(DeviceState state, int index) {
        this.index = index;
        this.state = state;

    }

    @Override
    public final Object invoke(Object obj) {

        // Index 0 routes to the first collector and any other index to the second. Each gets the
        // captured state and the incoming one.
        switch(index) {
            case 0:
                return DeviceControlStateProvider$startDirectFlowCollection$1$1$1.replaceDeviceState(state, (DeviceState) obj);
            default:
                return DeviceControlStateProvider$startDirectFlowCollection$2$1$1.replaceDeviceState(state, (DeviceState) obj);
        }

    }
}
