package com.callelia.cycliqpluskaroo.ble;

import android.app.Activity;

import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus;
import com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.update.ReleaseInfo;
import com.callelia.cycliqpluskaroo.fragments.update.UpdateViewModel;
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService;

import java.util.function.Supplier;

/**
 * Runnable that binds an owner and two arguments, with kind choosing the static helper; kinds 0 to
 * 2 are explicit and every other value runs the connection status callback.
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
            // Each case uses distinct local names because all cases share one switch scope.
            case 0:
                BleConnectionManager mgr = (BleConnectionManager) owner;
                DeviceId dev = (DeviceId) arg;
                IDeviceConnectionListener listener = (IDeviceConnectionListener) extra;
                BleConnectionManager.connectForced(mgr, dev, listener);
                break;
            case 1:
                UpdateViewModel vm = (UpdateViewModel) owner;
                Activity act = (Activity) arg;
                ReleaseInfo info = (ReleaseInfo) extra;
                UpdateViewModel.startUpdate(vm, act, info);
                break;
            // Here owner is a String name rather than a receiver, so the meaning of the
            // constructor's first argument depends on kind.
            case 2:
                String name = (String) owner;
                DeviceId id = (DeviceId) arg;
                Supplier cond = (Supplier) extra;
                CalleliaPlusKarooService.runForDevice(name, id, cond);
                break;
            default:
                CalleliaPlusKarooService svc = (CalleliaPlusKarooService) owner;
                DeviceId deviceId = (DeviceId) arg;
                ConnectionStatus status = (ConnectionStatus) extra;
                CalleliaPlusKarooService.onConnectionStatusChanged(svc, deviceId, status);
                break;
        }
    }
}
