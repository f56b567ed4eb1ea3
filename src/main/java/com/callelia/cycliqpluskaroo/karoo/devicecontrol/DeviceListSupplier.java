package com.callelia.cycliqpluskaroo.karoo.devicecontrol;

import java.util.List;

import kotlin.jvm.functions.Function0;

// Runs the device list action selected by opcode.
public final class DeviceListSupplier implements Function0 {
    public final int opcode;
    public final List devices;

    public DeviceListSupplier(List devices, int opcode) {
        this.opcode = opcode;
        this.devices = devices;
    }

    @Override
	public final Object invoke() {
		// Opcodes 0 to 3 select an all-devices action; any other opcode, not only 4, runs
		// stopRecordUidsAction on the same list.
		switch (opcode) {
			default: return DeviceControlViewProviderKt$DeviceControlButtons$1.stopRecordUidsAction(devices);
			case 0: return DeviceControlViewProviderKt$DeviceControlButtons$1.powerAllOffAction(devices);
			case 1: return DeviceControlViewProviderKt$DeviceControlButtons$1.powerAllOnAction(devices);
			case 2: return DeviceControlViewProviderKt$DeviceControlButtons$1.lockAllUidsAction(devices);
			case 3: return DeviceControlViewProviderKt$DeviceControlButtons$1.photoAllAction(devices);
		}
	}
}
