/*
 * Sets up logging and analytics when the process starts, and holds two process-wide handles: the
 * BLE manager that the service publishes while it runs, and a ServiceClient that is made on first
 * request and then shared by every caller.
 */
package com.callelia.cycliqpluskaroo;

import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;

import com.callelia.cycliqpluskaroo.analytics.AnalyticsManager;
import com.callelia.cycliqpluskaroo.ble.BleConnectionManager;
import com.callelia.cycliqpluskaroo.karoo.service.ServiceClient;

import timber.log.Timber;

public class CalleliaPlusKarooApplication extends Application {

    /**
     * The service's BLE manager while the service runs; null otherwise.
     */
    @Nullable
    private static volatile BleConnectionManager bleConnectionManager;

    /**
     * The process's client of the main service, shared by the extension and its actions.
     */
    @Nullable
    private ServiceClient serviceClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // Plants the debug tree only when no tree is planted yet, so lines are not logged twice.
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

    public static ServiceClient getServiceClient(Context context) {
        CalleliaPlusKarooApplication app = (CalleliaPlusKarooApplication) context.getApplicationContext();
        // Locking on the application object makes the null check and the creation one step, so
        // concurrent callers get the same client.
        synchronized (app) {
            if (app.serviceClient == null) app.serviceClient = new ServiceClient(app);
            return app.serviceClient;
        }
    }
}
