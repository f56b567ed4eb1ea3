package com.callelia.cycliqpluskaroo.karoo.service;

import java.util.function.Consumer;

// Runs the client observation selected by opcode.
public final class ServiceClientRunnable implements Runnable {
    public final int opcode;
    public final ServiceClient client;
    public final Consumer consumer;

    public ServiceClientRunnable(ServiceClient client, Consumer consumer, int opcode) {
        this.opcode = opcode;
        this.client = client;
        this.consumer = consumer;
    }

    @Override
	public final void run() {
		// Opcodes 0 to 3 observe devices, connections, recording and battery; any other opcode
		// observes alerts.
		switch (opcode) {
			// This break keeps default from falling into the device observation.
			default: ServiceClient.observeAlerts(client, consumer); break;
			case 0: ServiceClient.observeDevices(client, consumer); return;
			case 1: ServiceClient.observeConnections(client, consumer); return;
			case 2: ServiceClient.observeRecording(client, consumer); return;
			case 3: ServiceClient.observeBattery(client, consumer); return;
		}
	}
}
