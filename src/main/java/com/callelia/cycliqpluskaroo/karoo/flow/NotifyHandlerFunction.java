/*
 * Adapts two static CalleliaNotifyHandler helpers to a Kotlin one-argument function, chosen by
 * opcode.
 */
package com.callelia.cycliqpluskaroo.karoo.flow;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;

import java.util.Map;

import kotlin.jvm.functions.Function1;

// Applies the notify handler function selected by opcode.
public final class NotifyHandlerFunction implements Function1 {
    public final int opcode;
    public final CalleliaNotifyHandler handler;

    public NotifyHandlerFunction(CalleliaNotifyHandler handler, int opcode) {
        this.opcode = opcode;
        this.handler = handler;
    }

    @Override
	public final Object invoke(Object object) {
		// Opcode 0 needs a DeviceId and every other opcode a Map.Entry; an argument of the wrong
		// type throws ClassCastException.
		switch (opcode) {
			default: return CalleliaNotifyHandler.pairDeviceWithState(handler, (Map.Entry) object);
			case 0: return CalleliaNotifyHandler.matchesFlyDevice(handler, (DeviceId) object);
		}
	}
}
