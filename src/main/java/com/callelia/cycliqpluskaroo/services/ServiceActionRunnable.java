package com.callelia.cycliqpluskaroo.services;

import com.callelia.cycliqpluskaroo.utils.function.ThrowingRunnable;

/**
 * Runs one service action chosen by kind, so one class covers several deferred actions.
 */
public final class ServiceActionRunnable implements ThrowingRunnable {
    public final CalleliaPlusKarooService service;
    public final int kind;
    public ServiceActionRunnable(CalleliaPlusKarooService service, int kind) { this.service = service; this.kind = kind; }
    @Override public void run() {
        switch (kind) {
            case 0: service.onRideStartMessage(); break;
            case 1: service.onRideEndMessage(); break;
            case 3: service.processScan(); break;
            // Any kind other than 0, 1 or 3 ends up here and processes connections, so a wrong kind
            // runs this instead of failing.
            default: service.processConnections(); break;
        }
    }
}
