package com.callelia.cycliqpluskaroo.karoo.datatypes;

import com.callelia.cycliqpluskaroo.data.connection.ConnectionInfo;
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;

import io.hammerhead.karooext.internal.Emitter;

import java.util.function.BiConsumer;

// Forwards device updates to the data type handler selected by opcode.
public final class BatteryPercentageConsumer implements BiConsumer {
    public final int opcode;
    public final FlyDeviceBatteryPercentageDataType type;
    public final Emitter emitter;

    public BatteryPercentageConsumer(FlyDeviceBatteryPercentageDataType type, Emitter emitter, int opcode) {
        this.opcode = opcode;
        this.type = type;
        this.emitter = emitter;
    }

    @Override
	public final void accept(Object object, Object object2) {
		// Opcode 0 handles connection info and any other opcode battery info; the second argument
		// must match or the cast throws ClassCastException.
		switch (opcode) {
			default: FlyDeviceBatteryPercentageDataType.onBatteryInfo(type, emitter, (DeviceId) object, (BatteryInfo) object2);
			// Without this break, default would fall through into the connection handler.
			break;
			case 0: FlyDeviceBatteryPercentageDataType.onConnectionInfo(type, emitter, (DeviceId) object, (ConnectionInfo) object2);
		}
	}
}
