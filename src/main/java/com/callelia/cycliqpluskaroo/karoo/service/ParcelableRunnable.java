package com.callelia.cycliqpluskaroo.karoo.service;

import android.os.Parcelable;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.message.Message;
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView;

// Delivers the payload to the listener selected by opcode.
public final class ParcelableRunnable implements Runnable {
    public final int opcode;
    public final Object target;
    public final Parcelable payload;

    public ParcelableRunnable(Object target, Parcelable payload, int opcode) {
        this.opcode = opcode;
        this.target = target;
        this.payload = payload;
    }

    @Override
	public final void run() {
		// target and payload must both match the opcode: ServiceClient$2 with Message for 0,
		// ServiceClient$3 with PreferencesView for 1, otherwise ServiceClient$4 with DeviceId.
		switch (opcode) {
			// The break prevents default falling into sendMessage.
			default: ServiceClient$4.connectDevice((ServiceClient$4) target, (DeviceId) payload); break;
			case 0: ServiceClient$2.sendMessage((ServiceClient$2) target, (Message) payload); break;
			case 1: ServiceClient$3.applyPreferences((ServiceClient$3) target, (PreferencesView) payload);
		}
	}
}
