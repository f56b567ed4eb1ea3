/*
 * update queues the work on a single background thread, which runs downloadAndInstall. That method
 * opens a package installer session, streams the APK over HTTP into it, posts download progress,
 * syncs the data and commits the session with a PendingIntent for UpdateActivity. On any exception
 * it abandons the session and posts a failure status. Background code uses postValue; setStatus
 * uses setValue and so must be called on the main thread.
 */
package com.callelia.cycliqpluskaroo.fragments.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.activities.update.UpdateActivity;
import com.callelia.cycliqpluskaroo.ble.RunnableDispatcher;
import com.callelia.cycliqpluskaroo.data.update.OngoingUpdateStateInfo;
import com.callelia.cycliqpluskaroo.data.update.ReleaseInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class UpdateViewModel extends ViewModel {

    /** Share of the APK downloaded, 0 to 1; only set when the release knows the APK's size. */
    private final MutableLiveData<Float> progress = new MutableLiveData<>();
    private final MutableLiveData<String> status = new MutableLiveData<>();

    // One worker thread, so a second tap on Update waits for the first download.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void update(Activity activity, ReleaseInfo releaseInfo) {
        executor.submit(new RunnableDispatcher(this, activity, releaseInfo, 1));
    }

    // Entry point for the update runnable
    public static void startUpdate(UpdateViewModel viewModel, Activity activity, ReleaseInfo releaseInfo) {
        viewModel.downloadAndInstall(activity, releaseInfo);
    }

    /**
     * Streams the APK into a package installer session and commits it. The installer's result
     * intent opens UpdateActivity with the ongoing update.
     */
    private void downloadAndInstall(Activity activity, ReleaseInfo releaseInfo) {
        status.postValue(activity.getString(R.string.text_downloading_update));
        PackageInstaller packageInstaller = activity.getPackageManager().getPackageInstaller();
        // -1 means no session exists yet, so the catch abandons only a session that was actually
        // created.
        int sessionId = -1;
        try {
            sessionId = packageInstaller.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            HttpURLConnection connection = (HttpURLConnection) new URL(releaseInfo.getApkUrl()).openConnection();
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                try (InputStream in = connection.getInputStream();
                     OutputStream out = session.openWrite(releaseInfo.getPackageName(), 0, releaseInfo.getApkSizeBytes())) {
                    byte[] buffer = new byte[16 * 1024];
                    long written = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        written += read;
                        // Example: 4 MiB written of a 10 MiB size posts 0.4, which the fragment
                        // shows as 40. With a size of 0 or -1, no progress is posted.
                        if (releaseInfo.getApkSizeBytes() > 0) {
                            progress.postValue((float) written / releaseInfo.getApkSizeBytes());
                        }
                    }
                    // Flushes the written bytes to disk before the stream closes and the session
                    // is committed.
                    session.fsync(out);
                } finally {
                    // Runs whether the copy finished or threw, so the HTTP connection is released
                    // in both cases.
                    connection.disconnect();
                }

                Intent intent = new Intent(activity, UpdateActivity.class)
                        .putExtra("OngoingUpdateStateInfo", new OngoingUpdateStateInfo(releaseInfo));
                // Mutable, so the installer can add its session id and status to the intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, sessionId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                status.postValue(activity.getString(R.string.text_installing_update));
                // commit returns at once. The outcome arrives later as the intent sent to
                // UpdateActivity.
                session.commit(pendingIntent.getIntentSender());
            }
        } catch (Exception e) {
            Timber.e(e, "Unable to download and install the update");
            if (sessionId != -1) {
                packageInstaller.abandonSession(sessionId);
            }
            // Any exception, including HTTP error responses and session errors, ends here with the
            // failed status.
            status.postValue(activity.getString(R.string.text_update_failed));
        }
    }

    @Override
    protected void onCleared() {
        // A download already running is allowed to finish, but no new tasks are accepted.
        executor.shutdown();
    }

    public void setStatus(String text) {
        // setValue, unlike the postValue calls above, must run on the main thread. The fragment
        // calls this from its own callbacks.
        status.setValue(text);
    }

    public LiveData<Float> getProgress() {
        return progress;
    }

    public LiveData<String> getStatus() {
        return status;
    }
}
