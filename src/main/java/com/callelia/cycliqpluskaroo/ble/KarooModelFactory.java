package com.callelia.cycliqpluskaroo.ble;

import io.hammerhead.karooext.models.ActiveRidePage;
import io.hammerhead.karooext.models.ActiveRideProfile;
import io.hammerhead.karooext.models.BatteryStatus;
import io.hammerhead.karooext.models.Bikes;
import io.hammerhead.karooext.models.ConnectionStatus;
import io.hammerhead.karooext.models.DeviceEvent;
import io.hammerhead.karooext.models.HardwareType;
import io.hammerhead.karooext.models.HttpResponseState;
import io.hammerhead.karooext.models.KarooEffect;
import io.hammerhead.karooext.models.KarooEvent;
import io.hammerhead.karooext.models.KarooEventParams;
import io.hammerhead.karooext.models.Lap;
import io.hammerhead.karooext.models.MapEffect;
import io.hammerhead.karooext.models.MarkLap;
import io.hammerhead.karooext.models.OnGlobalPOIs;
import io.hammerhead.karooext.models.OnLocationChanged;
import io.hammerhead.karooext.models.OnMapZoomLevel;
import io.hammerhead.karooext.models.OnNavigationState;
import io.hammerhead.karooext.models.PauseRide;
import io.hammerhead.karooext.models.PerformHardwareAction;

import kotlin.jvm.functions.Function0;

/**
 * Zero-argument factory indexed by kind: 0 yields the client's default attempt number and 1 to 29
 * return values from the Karoo extension model classes.
 */
public final class KarooModelFactory implements Function0 {
    public final int kind;

    public KarooModelFactory(int kind) { this.kind = kind; }

    /**
     * Kinds are positional, so inserting a case shifts every later index and changes what existing
     * callers get.
     */
    @Override public final Object invoke() {
        switch (kind) {
            case 0:
                return BleDeviceClient.defaultAttemptNumber();
            case 1:
                return ActiveRidePage.Params.b();
            case 2:
                return ActiveRideProfile.Params.b();
            case 3:
                return BatteryStatus.b();
            case 4:
                return Bikes.Params.b();
            case 5:
                return ConnectionStatus.b();
            case 6:
                return DeviceEvent.a();
            case 7:
                return HardwareType.b();
            case 8:
                return HttpResponseState.a();
            case 9:
                return HttpResponseState.InProgress.b();
            case 10:
                return HttpResponseState.Queued.b();
            case 11:
                return KarooEffect.a();
            case 12:
                return KarooEvent.a();
            case 13:
                return KarooEventParams.a();
            case 14:
                return Lap.Params.b();
            case 15:
                return MapEffect.a();
            case 16:
                return MarkLap.b();
            case 17:
                return OnGlobalPOIs.Params.b();
            case 18:
                return OnLocationChanged.Params.b();
            case 19:
                return OnMapZoomLevel.Params.b();
            case 20:
                return OnNavigationState.NavigationState.a();
            case 21:
                return OnNavigationState.NavigationState.Idle.b();
            case 22:
                return OnNavigationState.Params.b();
            case 23:
                return PauseRide.b();
            case 24:
                return PerformHardwareAction.b();
            case 25:
                return PerformHardwareAction.BottomLeftPress.c();
            case 26:
                return PerformHardwareAction.BottomRightPress.c();
            case 27:
                return PerformHardwareAction.ControlCenterComboPress.c();
            case 28:
                return PerformHardwareAction.DrawerActionComboPress.c();
            // Kind 29 and every larger or negative value fall through to TopLeftPress.
            default:
                return PerformHardwareAction.TopLeftPress.c();
        }
    }
}
