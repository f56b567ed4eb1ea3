package com.callelia.cycliqpluskaroo.karoo;

import kotlin.jvm.functions.Function0;

// Calls the service function selected by opcode.
public final class ServiceTaskFunction implements Function0 {
    public final int opcode;
    public final CalleliaPlusKarooExtensionService service;

    public ServiceTaskFunction(CalleliaPlusKarooExtensionService service, int opcode) {
        this.opcode = opcode;
        this.service = service;
    }

    @Override
	public final Object invoke() {
		// Only opcode 0 creates the extension context; every other opcode, not just 1, reads
		// types.
		switch (opcode) {
			default: return CalleliaPlusKarooExtensionService.readTypes(service);
			case 0: return CalleliaPlusKarooExtensionService.createExtensionContext(service);
		}
	}
}
