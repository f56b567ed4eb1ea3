package com.callelia.cycliqpluskaroo.karoo;

import com.callelia.cycliqpluskaroo.ble.Function1Dispatcher;

import io.hammerhead.karooext.models.RideState;

import kotlin.Unit;

import timber.log.Timber;

/**
 * Base of the extension's ride handlers: consumes the host's RideState events and turns each
 * transition into one hook (Idle to Recording: start; Recording to Paused: pause; Paused to
 * Recording: resume; Recording or Paused to Idle: end). The Karoo shutdown hook arrives through
 * handleKarooShutdown. Events and hooks run on the thread the host delivers on (the main thread).
 */
public abstract class RideHandler {

    protected final CalleliaPlusKarooExtensionContext extensionContext;

    private RideState rideState = RideState.Idle.INSTANCE;

    /**
     * Subscribes at once: the host delivers no event during addConsumer, so a subclass's fields
     * are set before the first hook runs.
     */
    @SuppressWarnings("unchecked")
    protected RideHandler(CalleliaPlusKarooExtensionContext extensionContext) {
        this.extensionContext = extensionContext;
        extensionContext.getKarooSystem().addConsumer(RideState.class, new Function1Dispatcher(this, 3));
    }

    /** The RideState consumer (Function1Dispatcher kind 3). */
    public static Unit onRideStateChanged(RideHandler receiver, RideState state) {
        receiver.onRideState(state);
        return Unit.INSTANCE;
    }

    private void onRideState(RideState state) {
        RideState previous = rideState;
        rideState = state;
        Timber.d("%s ride state %s -> %s", getClass().getSimpleName(), previous, state);
        if (state instanceof RideState.Recording) {
            if (previous instanceof RideState.Paused) {
                onRideResume();
            } else if (previous instanceof RideState.Idle) {
                onRideStart();
            }
        } else if (state instanceof RideState.Paused) {
            if (!(previous instanceof RideState.Paused)) {
                onRidePause();
            }
        } else if (state instanceof RideState.Idle && !(previous instanceof RideState.Idle)) {
            onRideEnd();
        }
    }

    public final void handleKarooShutdown() {
        onKarooShutdown();
    }

    protected void onKarooShutdown() {}

    protected void onRideStart() {}

    protected void onRidePause() {}

    protected void onRideResume() {}

    protected void onRideEnd() {}
}
