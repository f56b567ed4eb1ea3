/*
 * Maps an opcode to one device-control action on the tile's single device. Each invocation issues
 * a fresh deviceControlAction call with that device's uid and no device list; the opcode alone
 * picks the action name and which flag argument is set.
 */
package com.callelia.cycliqpluskaroo.karoo.devicecontrol;

import kotlin.jvm.functions.Function0;

// Runs the tile action selected by opcode.
public final class DeviceTileStateSupplier implements Function0 {
    public final int opcode;
    public final DeviceTileState state;

    public DeviceTileStateSupplier(DeviceTileState state, int opcode) {
        this.opcode = opcode;
        this.state = state;
    }

    @Override
	public final Object invoke() {
		String uid = state.getDeviceId().getUid();
		// A null lightOn reads as false, so only an explicit TRUE is passed on as true.
		boolean lightOn = Boolean.TRUE.equals(state.getLightOn());
		// Opcode 0 powers on and 1 powers off, 2 locks and 6 takes a photo. Opcodes 3 and 5 pass
		// record true and 4 passes false. Opcode 7 and any opcode outside 0 to 7 send the light
		// action.
		switch (opcode) {
			default: return DeviceControlViewProviderKt.deviceControlAction("light", uid, null, null, lightOn, null, null, null);
			case 1: return DeviceControlViewProviderKt.deviceControlAction("power", uid, null, null, null, false, null, null);
			case 2: return DeviceControlViewProviderKt.deviceControlAction("lock", uid, null, null, null, null, null, null);
			case 3: return DeviceControlViewProviderKt.deviceControlAction("record", uid, null, true, null, null, null, null);
			case 4: return DeviceControlViewProviderKt.deviceControlAction("record", uid, null, false, null, null, null, null);
			case 5: return DeviceControlViewProviderKt.deviceControlAction("record", uid, null, true, null, null, null, null);
			case 6: return DeviceControlViewProviderKt.deviceControlAction("photo", uid, null, null, null, null, null, null);
			case 7: return DeviceControlViewProviderKt.deviceControlAction("light", uid, null, null, lightOn, null, null, null);
			case 0: return DeviceControlViewProviderKt.deviceControlAction("power", uid, null, null, null, true, null, null);
		}
	}
}
