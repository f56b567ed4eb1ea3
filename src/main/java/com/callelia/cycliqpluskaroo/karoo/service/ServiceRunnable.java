package com.callelia.cycliqpluskaroo.karoo.service;

// Runs the service client task selected by opcode.
public final class ServiceRunnable implements Runnable {
    public final int opcode;
    public final Object target;

    public ServiceRunnable(Object target, int opcode) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
	public final void run() {
		// target is the ServiceClient (its own ServiceConnection) for every opcode.
		switch (opcode) {
			default: ServiceClient.unbindAll((ServiceClient) target); break;
			case 0: ((ServiceClient) target).startListening(); break;
			case 1: ((ServiceClient) target).stopListening();
		}
	}
}
