package com.callelia.cycliqpluskaroo.karoo.devicecontrol;

import kotlin.jvm.functions.Function0;

// Runs the flagged tile action selected by opcode.
public final class DeviceTileBooleanSupplier implements Function0 {
    public final int opcode;
    public final DeviceTileState state;
    public final boolean enabled;

    public DeviceTileBooleanSupplier(DeviceTileState state, boolean enabled, int opcode) {
        this.opcode = opcode;
        this.state = state;
        this.enabled = enabled;
    }

    @Override
	public final Object invoke() {
		// Opcode 0 (the left button) and any other (the right) send the same power action, with
		// the enabled flag as the device's current state.
		return DeviceControlViewProviderKt.deviceControlAction("power", state.getDeviceId().getUid(), null, null, null, enabled, null, null);
	}
}
