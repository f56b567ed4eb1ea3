package com.callelia.cycliqpluskaroo.karoo.service;

import android.os.Parcelable;

import com.callelia.cycliqpluskaroo.data.message.Message;
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView;
import com.callelia.cycliqpluskaroo.karoo.service.messages.CustomMessageClient;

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
		// target and payload must both match the opcode: CustomMessageClient with Message for 0,
		// otherwise ServiceClient with PreferencesView.
		switch (opcode) {
			// The break prevents default falling into the message delivery.
			default: ((ServiceClient) target).applyPreferences((PreferencesView) payload); break;
			case 0: ((CustomMessageClient) target).onMessage((Message) payload);
		}
	}
}
