/*
 * Defers building the extension context until invoke is called; each call returns a new
 * CalleliaPlusKarooExtensionContext over the service's current extension and the service itself.
 */
package com.callelia.cycliqpluskaroo.karoo;

import kotlin.jvm.functions.Function0;

// Creates the extension context of the service (the service's lazy extensionContext).
public final class ServiceTaskFunction implements Function0 {
    public final int opcode;
    public final CalleliaPlusKarooExtensionService service;

    public ServiceTaskFunction(CalleliaPlusKarooExtensionService service, int opcode) {
        this.opcode = opcode;
        this.service = service;
    }

    @Override
	public final Object invoke() {
		return new CalleliaPlusKarooExtensionContext(service.getExtension(), service);
	}
}
