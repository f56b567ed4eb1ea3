/*
 * Defers one of three calls until run executes. owner, arg and extra are cast inside run according
 * to kind, so they must be the types that branch expects or run throws ClassCastException. Kind 1
 * hands an Activity and a ReleaseInfo to UpdateViewModel to start an update.
 */
package com.callelia.cycliqpluskaroo.ble;

import android.app.Activity;

import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus;
import com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.update.ReleaseInfo;
import com.callelia.cycliqpluskaroo.fragments.update.UpdateViewModel;
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService;

/**
 * Runnable that binds an owner and two arguments, with kind choosing the call; kinds 0 and 1 are
 * explicit and every other value runs the connection status callback.
 */
public final class RunnableDispatcher implements Runnable {
    public final int kind;

    public final Object owner;
    public final Object arg;
    public final Object extra;

    public RunnableDispatcher(Object owner, Object arg, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
        this.extra = extra;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                BleConnectionManager mgr = (BleConnectionManager) owner;
                DeviceId dev = (DeviceId) arg;
                IDeviceConnectionListener listener = (IDeviceConnectionListener) extra;
                // The queued flag is fixed to true here, whereas Function0Dispatcher takes it from
                // its constructor.
                mgr.connect(dev, listener, true);
                break;
            case 1:
                UpdateViewModel vm = (UpdateViewModel) owner;
                Activity act = (Activity) arg;
                ReleaseInfo info = (ReleaseInfo) extra;
                // startUpdate is static, so the view model is passed to it explicitly together
                // with the activity and the release to install.
                UpdateViewModel.startUpdate(vm, act, info);
                break;
            default:
                CalleliaPlusKarooService svc = (CalleliaPlusKarooService) owner;
                DeviceId deviceId = (DeviceId) arg;
                ConnectionStatus status = (ConnectionStatus) extra;
                svc.onConnectionStatus(deviceId, status);
                break;
        }
    }
}
