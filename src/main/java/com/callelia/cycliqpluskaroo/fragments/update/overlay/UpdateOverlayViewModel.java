/*
 * Runs an update check off the main thread and exposes its progress and result as LiveData for a
 * UI to observe. checkForUpdates sets CHECKING at once, then one background thread fetches the
 * latest release, posts it, and posts a final status. Any exception during the fetch posts ERROR
 * instead. The executor lives as long as the view model and is shut down when it is cleared.
 */
package com.callelia.cycliqpluskaroo.fragments.update.overlay;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.callelia.cycliqpluskaroo.data.update.ReleaseInfo;
import com.callelia.cycliqpluskaroo.update.GetLatestReleaseInfoTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class UpdateOverlayViewModel extends ViewModel {

    private final MutableLiveData<UpdateCheckStatus> updateCheckStatus;
    private final MutableLiveData<ReleaseInfo> releaseInfo;

    /**
     * A single thread, so repeated checkForUpdates calls run their fetches one after another in
     * submission order.
     */
    private final ExecutorService executor;

    public UpdateOverlayViewModel() {
        super();
        this.updateCheckStatus = new MutableLiveData<>(UpdateCheckStatus.NEW);
        this.releaseInfo = new MutableLiveData<>();
        this.executor = Executors.newSingleThreadExecutor();
    }

    public void checkForUpdates() {
        // Uses setValue rather than postValue, so this must be called on the main thread;
        // observers see CHECKING before the fetch begins.
        updateCheckStatus.setValue(UpdateCheckStatus.CHECKING);
        executor.submit(this::fetchReleaseInfo);
    }

    private void fetchReleaseInfo() {
        try {
            ReleaseInfo latestRelease = new GetLatestReleaseInfoTask().call();
            // If the task returns null, null is posted here and the getName call below throws,
            // ending in ERROR.
            releaseInfo.postValue(latestRelease);

            // Only a name exactly equal to 0.6 counts as up to date; any other name gives
            // UPDATE_AVAILABLE, and a null name throws into the ERROR branch.
            if (latestRelease.getName().equals("0.6")) {
                updateCheckStatus.postValue(UpdateCheckStatus.NO_UPDATE_AVAILABLE);
            } else {
                updateCheckStatus.postValue(UpdateCheckStatus.UPDATE_AVAILABLE);
            }
        } catch (Exception e) {
            Timber.e(e, "Unable to check for updates");
            updateCheckStatus.postValue(UpdateCheckStatus.ERROR);
        }
    }

    @Override
    protected void onCleared() {
        // Stops new tasks from being accepted but lets a fetch already running finish.
        executor.shutdown();
    }

    public LiveData<UpdateCheckStatus> getUpdateCheckStatus() {
        return updateCheckStatus;
    }

    public LiveData<ReleaseInfo> getReleaseInfo() {
        return releaseInfo;
    }
}
