package com.callelia.cycliqpluskaroo.karoo.service;

import java.util.function.BiConsumer;

// Runs the device observation selected by opcode.
public final class ServiceClientBiRunnable implements Runnable {
    public final int opcode;
    public final ServiceClient client;
    public final BiConsumer consumer;

    public ServiceClientBiRunnable(ServiceClient client, BiConsumer consumer, int opcode) {
        this.opcode = opcode;
        this.client = client;
        this.consumer = consumer;
    }

    @Override
	public final void run() {
		// Opcode 0 observes device states; any other opcode observes device events, and its break
		// keeps it from also observing states.
		switch (opcode) {
			default: ServiceClient.observeDeviceEvents(client, consumer); break;
			case 0: ServiceClient.observeDeviceStates(client, consumer);
		}
	}
}
