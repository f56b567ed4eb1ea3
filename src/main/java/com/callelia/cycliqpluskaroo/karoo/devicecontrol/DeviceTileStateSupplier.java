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
		// Opcodes 0 to 7 each pick a tile action; any opcode outside that range, such as 8 or -1,
		// runs the light tile action instead of throwing.
		switch (opcode) {
			default: return DeviceControlViewProviderKt$DeviceControlButtons$1.lightTileAction(state);
			case 1: return DeviceControlViewProviderKt$DeviceControlButtons$1.powerOnTileAction(state);
			case 2: return DeviceControlViewProviderKt$DeviceControlButtons$1.lockTileAction(state);
			case 3: return DeviceControlViewProviderKt$DeviceControlButtons$1.recordStopTileAction(state);
			case 4: return DeviceControlViewProviderKt$DeviceControlButtons$1.startRecordTileAction(state);
			case 5: return DeviceControlViewProviderKt$DeviceControlButtons$1.stopRecordTileAction(state);
			case 6: return DeviceControlViewProviderKt$DeviceControlButtons$1.photoTileAction(state);
			case 7: return DeviceControlViewProviderKt$DeviceControlButtons$1.lightStateTileAction(state);
			// Case order does not affect matching, so case 0 listed last still wins over default.
			case 0: return DeviceControlViewProviderKt$DeviceControlButtons$1.powerOffTileAction(state);
		}
	}
}
