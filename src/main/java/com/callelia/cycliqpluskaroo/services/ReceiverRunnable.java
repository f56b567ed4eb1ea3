package com.callelia.cycliqpluskaroo.services;

import android.content.BroadcastReceiver;

import com.callelia.cycliqpluskaroo.utils.function.ThrowingRunnable;

/** Runs a static method of one of the service's broadcast receivers
 *  ($1/$2/$3), selected by {@code kind}, as a {@link ThrowingRunnable}. */
public final class ReceiverRunnable implements ThrowingRunnable {
    public final int kind;
    public final BroadcastReceiver receiver;

    public ReceiverRunnable(BroadcastReceiver receiver, int kind) {
        this.kind = kind; this.receiver = receiver;
    }

    @Override public final void run() {
        switch (kind) {
            // Kind must match the receiver's class: 0 needs $1, 1 needs $2, anything else $3. A
            // mismatch fails only here, at run time.
            case 0: CalleliaPlusKarooService$1.runReconnectDevices((CalleliaPlusKarooService$1) receiver); break;
            case 1: CalleliaPlusKarooService$2.runInRide((CalleliaPlusKarooService$2) receiver); break;
            default: CalleliaPlusKarooService$3.runShutdown((CalleliaPlusKarooService$3) receiver); break;
        }
    }
}
