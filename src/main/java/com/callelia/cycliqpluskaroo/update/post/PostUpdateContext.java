package com.callelia.cycliqpluskaroo.update.post;

import android.content.Context;

import androidx.annotation.Nullable;

import com.callelia.cycliqpluskaroo.data.device.DeviceStore;

/**
 * What post-update actions work on; the device store is null before the service's init.
 */
public class PostUpdateContext {

    private final Context context;
    @Nullable
    private final DeviceStore deviceStore;

    public PostUpdateContext(Context context, @Nullable DeviceStore deviceStore) {
        this.context = context;
        this.deviceStore = deviceStore;
    }

    public Context getContext() {
        return context;
    }

    @Nullable
    public DeviceStore getDeviceStore() {
        return deviceStore;
    }
}
