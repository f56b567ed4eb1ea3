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
		// the record action (for devices not recording) on the same list.
		switch (opcode) {
			default: return DeviceControlViewProviderKt.deviceControlAction("record", null, devices, false, null, null, null, null);
			case 0: return DeviceControlViewProviderKt.deviceControlAction("power", null, devices, null, null, true, null, null);
			case 1: return DeviceControlViewProviderKt.deviceControlAction("power", null, devices, null, null, false, null, null);
			case 2: return DeviceControlViewProviderKt.deviceControlAction("lock", null, devices, null, null, null, null, null);
			case 3: return DeviceControlViewProviderKt.deviceControlAction("photo", null, devices, null, null, null, null, null);
		}
	}
}
