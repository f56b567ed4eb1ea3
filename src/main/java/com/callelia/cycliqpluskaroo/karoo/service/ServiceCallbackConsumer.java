/*
 * Lets one ThrowingConsumer type stand for six add or remove operations on a ServiceClient's
 * callbacks, chosen by opcode. Opcodes 1 and 2 remove and add connection-data callbacks, 3 and 4
 * add and remove message callbacks, and 5 adds preferences callbacks.
 */
package com.callelia.cycliqpluskaroo.karoo.service;

import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionDataInfoCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IMessageCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IPreferencesCallback;
import com.callelia.cycliqpluskaroo.utils.function.ThrowingConsumer;

// Registers or unregisters the callback kind selected by opcode.
public final class ServiceCallbackConsumer implements ThrowingConsumer {
    public final int opcode;
    public final ServiceClient client;

    public ServiceCallbackConsumer(ServiceClient client, int opcode) {
        this.opcode = opcode;
        this.client = client;
    }

    @Override
	public final void accept(Object object) {
		// Each case casts the argument to its callback interface, so a mismatched type throws
		// ClassCastException; the breaks stop a case falling into the next registration call.
		switch (opcode) {
			case 1: ServiceClient.removeConnectionDataCallback(client, (IConnectionDataInfoCallback) object); break;
			case 2: ServiceClient.addConnectionDataCallback(client, (IConnectionDataInfoCallback) object); break;
			case 3: ServiceClient.addMessageCallback(client, (IMessageCallback) object); break;
			case 4: ServiceClient.removeMessageCallback(client, (IMessageCallback) object); break;
			case 5: ServiceClient.addPreferencesCallback(client, (IPreferencesCallback) object); break;
			// 6, and any opcode outside 1 to 5.
			default: ServiceClient.removePreferencesCallback(client, (IPreferencesCallback) object);
		}
	}
}
