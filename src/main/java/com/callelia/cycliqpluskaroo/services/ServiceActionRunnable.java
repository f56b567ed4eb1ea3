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
            case 0: CalleliaPlusKarooService.invokeOnMessageRideStart(service); break;
            case 1: CalleliaPlusKarooService.invokeOnMessageRideEnd(service); break;
            case 2: CalleliaPlusKarooService.invokeRestartDeviceScan(service); break;
            case 3: CalleliaPlusKarooService.invokeProcessScan(service); break;
            case 4: CalleliaPlusKarooService.invokeRestartDeviceConnections(service); break;
            // Any kind other than 0 to 4 ends up here and processes connections, so a wrong kind
            // runs this instead of failing.
            default: CalleliaPlusKarooService.invokeProcessConnections(service); break;
        }
    }
}
