package com.callelia.cycliqpluskaroo.karoo.service;

// Runs the service task selected by opcode; the target type depends on the opcode.
public final class ServiceRunnable implements Runnable {
    public final int opcode;
    public final Object target;

    public ServiceRunnable(Object target, int opcode) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
	public final void run() {
		// target must match the opcode: ServiceClient$1 for 0 to 2 and ServiceClient for any
		// other, or the cast throws ClassCastException.
		switch (opcode) {
			default: ServiceClient.unbindAll((ServiceClient) target); break;
			case 0: ServiceClient$1.startListening((ServiceClient$1) target); break;
			case 1: ServiceClient$1.stopListening((ServiceClient$1) target); break;
			case 2: ServiceClient$1.restartListening((ServiceClient$1) target);
		}
	}
}
