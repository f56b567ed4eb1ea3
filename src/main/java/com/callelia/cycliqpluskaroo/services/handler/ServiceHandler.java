package com.callelia.cycliqpluskaroo.services.handler;

import android.os.Handler;
import android.os.Looper;

import com.callelia.cycliqpluskaroo.utils.function.ThrowingRunnable;

import timber.log.Timber;

/**
 * The service's serial FIFO queue. It runs on the main looper, the thread the BLE engine works on,
 * so a connect started from an action has taken effect when the action's next command is sent.
 */
public class ServiceHandler {

    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void postAction(Runnable action) {
        handler.post(action);
    }

    /**
     * Runs the action; one that throws is logged and run again later, up to three attempts.
     */
    public void postRetriableAction(ThrowingRunnable action) {
        postAttempt(action, 1);
    }

    private void postAttempt(ThrowingRunnable action, int attempt) {
        handler.postDelayed(() -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                Timber.e(e, "Service action failed (attempt %d of %d)", attempt, MAX_ATTEMPTS);
                if (attempt < MAX_ATTEMPTS) postAttempt(action, attempt + 1);
            }
        }, attempt == 1 ? 0 : RETRY_DELAY_MS);
    }

    public boolean isOnServiceHandlerThread() {
        return Looper.myLooper() == handler.getLooper();
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
    }
}
