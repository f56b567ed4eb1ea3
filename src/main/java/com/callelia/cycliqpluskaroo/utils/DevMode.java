package com.callelia.cycliqpluskaroo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Dev mode is toggled by seven taps, each no more than two seconds after the previous one.
 */
public final class DevMode {
    private static final String PREFS_NAME = "dev_mode_prefs";
    private static final String KEY_ENABLED = "dev_mode_enabled";
    private static final int TAP_TARGET = 7;
    private static final long TAP_RESET_MS = 2000L;

    /**
     * Shared by every caller in the process; only read and written inside synchronized recordTap.
     */
    private static int taps;
    private static long lastTapAt;

    private DevMode() {}

    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Records one tap. Once the target count is reached the mode is toggled and the
     * counter reset. Taps further apart than the reset window start a fresh count.
     *
     * @return true exactly when the mode flipped
     */
    public static synchronized boolean recordTap(Context context) {
        long now = System.currentTimeMillis();
        // The first tap always restarts the count, since lastTapAt starts at 0. A gap over 2000 ms
        // also restarts it.
        if (now - lastTapAt > TAP_RESET_MS) taps = 0;
        lastTapAt = now;

        taps++;
        if (taps < TAP_TARGET) return false;

        // Reset before toggling so the eighth tap begins a fresh count of seven.
        taps = 0;
        boolean enabled = toggle(context);
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context,
                enabled ? "Developer mode enabled" : "Developer mode disabled",
                Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Not synchronized, so the read and the write are separate steps. apply() writes to disk
     * later, but a following isEnabled read already sees the new value.
     */
    public static boolean toggle(Context context) {
        boolean next = !isEnabled(context);
        prefs(context).edit().putBoolean(KEY_ENABLED, next).apply();
        return next;
    }
}
