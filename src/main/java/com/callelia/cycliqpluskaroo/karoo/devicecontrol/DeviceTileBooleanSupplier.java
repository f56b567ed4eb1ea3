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
		// Both branches get the same enabled flag; opcode 0 picks powerTileAction, any other
		// opcode powerTileFlagAction.
		switch (opcode) {
			default: return DeviceControlViewProviderKt$DeviceControlButtons$1.powerTileFlagAction(state, enabled);
			case 0: return DeviceControlViewProviderKt$DeviceControlButtons$1.powerTileAction(state, enabled);
		}
	}
}
