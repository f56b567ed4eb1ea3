package io.hammerhead.karooext.models;

import kotlin.jvm.functions.Function0;

/**
 * Function0 whose target is picked by the selector a. Because a is final, one instance always
 * calls the same target.
 */
public final class a_2 implements Function0 {

    public final int a;

    public a_2(int i) {
        this.a = i;
    }

    @Override
    public final Object invoke() {
        switch (this.a) {
            case 0:
                return PerformHardwareAction.TopRightPress.c();
            case 1:
                return ResumeRide.b();
            case 2:
                return RideState.b();
            case 3:
                return RideState.Idle.c();
            case 4:
                return RideState.Params.b();
            case 5:
                return RideState.Recording.c();
            case 6:
                return SavedDevices.Params.b();
            case 7:
                return StreamState.a();
            case 8:
                return StreamState.Idle.b();
            case 9:
                return StreamState.NotAvailable.b();
            case 10:
                return StreamState.Searching.b();
            case 11:
                return TurnScreenOff.b();
            case 12:
                return TurnScreenOn.b();
            case 13:
                return UserProfile.Params.b();
            case 14:
                return ViewConfig.Alignment.b();
            // Any selector outside 0 to 14, negatives included, lands here.
            default:
                return ViewEvent.a();
        }
    }
}
