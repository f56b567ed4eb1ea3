/*
 * Compares the installed versionName with the name of the latest release from
 * GetLatestReleaseInfoTask and tells the listener when the two differ. Each check runs on one
 * worker thread, so checks queued by tryCheckForUpdates run one after another and never overlap;
 * dispose ends that thread.
 */
package com.callelia.cycliqpluskaroo.update.background;

import android.content.Context;
import android.content.pm.PackageManager;

import com.callelia.cycliqpluskaroo.data.update.ReleaseInfo;
import com.callelia.cycliqpluskaroo.update.GetLatestReleaseInfoTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Checks the update manifest on a background thread and reports a release whose version differs
 * from the installed one.
 */
public class BackgroundUpdateChecker {

    private final Context context;
    private final IUpdateCheckerListener listener;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public BackgroundUpdateChecker(Context context, IUpdateCheckerListener listener) {
        // The application context is kept, so a queued check holds no activity alive.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void tryCheckForUpdates() {
        executor.submit(this::checkForUpdates);
    }

    private void checkForUpdates() {
        try {
            String installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            ReleaseInfo latestRelease = new GetLatestReleaseInfoTask().call();
            // Any difference counts, not only a newer release: a release named 0.6 against an
            // installed 0.7 is reported too. The listener is called on the worker thread.
            if (!latestRelease.getName().equals(installed)) {
                listener.onNewUpdateAvailable(latestRelease);
            }
        } catch (PackageManager.NameNotFoundException | java.io.IOException | RuntimeException e) {
            // A failure is only logged, and the listener hears nothing.
            Timber.w(e, "Background update check failed");
        }
    }

    public void dispose() {
        // shutdownNow interrupts a running check; a later tryCheckForUpdates is rejected by the
        // executor with RejectedExecutionException.
        executor.shutdownNow();
    }
}
