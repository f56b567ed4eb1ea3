package com.callelia.cycliqpluskaroo;

import android.app.Application;

import androidx.annotation.Nullable;

import com.callelia.cycliqpluskaroo.analytics.AnalyticsManager;
import com.callelia.cycliqpluskaroo.ble.BleConnectionManager;

import timber.log.Timber;

public class CalleliaPlusKarooApplication extends Application {

    /**
     * The service's BLE manager while the service runs; null otherwise.
     */
    @Nullable
    private static volatile BleConnectionManager bleConnectionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Timber.treeCount() == 0) Timber.plant(new Timber.DebugTree());
        AnalyticsManager.INSTANCE.init(this);
    }

    public static void setBleConnectionManager(@Nullable BleConnectionManager manager) {
        bleConnectionManager = manager;
    }

    @Nullable
    public static BleConnectionManager getBleConnectionManager() {
        return bleConnectionManager;
    }
}
