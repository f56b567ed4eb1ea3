/*
 * Saves the outcome of an update check into private shared preferences: the current time, whether
 * an update was found, and the latest version, which may be null. apply returns before the write
 * reaches disk.
 */
package com.callelia.cycliqpluskaroo.data.update;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * Records the result of the last update check.
 */
public final class UpdateStateStore {
    private static final String PREFS_NAME = "update_state";

    /**
     * Only the static method is used, so instances are blocked.
     */
    private UpdateStateStore() {}

    public static void checkedForUpdates(Context context, boolean updateAvailable, @Nullable String latestVersion) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong("last_check_at", System.currentTimeMillis())
                .putBoolean("update_available", updateAvailable)
                .putString("latest_version", latestVersion)
                .apply();
    }
}
