/*
 * Three factories decide where the shown release comes from: a ReleaseInfo argument, an ongoing
 * update's release with the status preset to installing, or nothing, in which case checkForUpdates
 * finds one through UpdateOverlayViewModel. The Update button passes the release to
 * UpdateViewModel, which downloads and installs in the background and posts status and progress
 * that this fragment observes. The host activity tests intents with isUpdateIntent and hands
 * installer results to onUpdateIntent, which asks for confirmation or shows the outcome.
 */
package com.callelia.cycliqpluskaroo.fragments.update;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.data.update.OngoingUpdateStateInfo;
import com.callelia.cycliqpluskaroo.data.update.ReleaseInfo;
import com.callelia.cycliqpluskaroo.fragments.update.overlay.UpdateCheckStatus;
import com.callelia.cycliqpluskaroo.fragments.update.overlay.UpdateOverlayViewModel;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Shows a release and installs it: the APK is downloaded with progress and handed to the package
 * installer, whose result intent UpdateActivity passes to onUpdateIntent.
 */
public class UpdateFragment extends Fragment {

    private UpdateViewModel viewModel;
    /**
     * Both view models are scoped to this fragment and survive view recreation.
     */
    private UpdateOverlayViewModel updateCheckViewModel;
    /** The release on screen: from the arguments, or from the update check once it finds one. */
    private ReleaseInfo releaseInfo;

    private TextView textViewTitle;
    private TextView textViewReleaseNotes;
    private Button buttonUpdate;

    public static UpdateFragment newInstance(ReleaseInfo releaseInfo) {
        UpdateFragment fragment = new UpdateFragment();
        Bundle args = new Bundle();
        args.putParcelable("ReleaseInfo", releaseInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public static UpdateFragment newInstance(OngoingUpdateStateInfo ongoingUpdateStateInfo) {
        UpdateFragment fragment = new UpdateFragment();
        Bundle args = new Bundle();
        args.putParcelable("OngoingUpdateStateInfo", ongoingUpdateStateInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public static UpdateFragment newInstance() {
        return new UpdateFragment();
    }

    // Entry point for the progress observer
    public static void onProgressChanged(UpdateFragment fragment, TextView textViewProgress,
                                         LinearProgressIndicator progressIndicator, Float progress) {
        // Turns the 0 to 1 share into a whole percent; for example 0.456 rounds to 46.
        int percent = Math.round(progress * 100);
        // The bar is made visible by the first value that arrives.
        progressIndicator.setVisibility(View.VISIBLE);
        progressIndicator.setProgress(percent);
        textViewProgress.setText(fragment.getString(R.string.text_param_download_progress, percent));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(UpdateViewModel.class);
        updateCheckViewModel = new ViewModelProvider(this).get(UpdateOverlayViewModel.class);

        Bundle args = getArguments();
        // A ReleaseInfo argument wins when both keys are present. With neither key, releaseInfo
        // stays null until an update check finds a release.
        if (args != null && args.containsKey("ReleaseInfo")) {
            releaseInfo = args.getParcelable("ReleaseInfo");
        } else if (args != null && args.containsKey("OngoingUpdateStateInfo")) {
            OngoingUpdateStateInfo ongoingUpdateStateInfo = args.getParcelable("OngoingUpdateStateInfo");
            releaseInfo = ongoingUpdateStateInfo.getReleaseInfo();
            // Set before any view exists. LiveData keeps the value and delivers it when
            // onViewCreated starts observing.
            viewModel.setStatus(getString(R.string.text_installing_update));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        textViewTitle = view.findViewById(R.id.textview_update_title);
        textViewReleaseNotes = view.findViewById(R.id.textview_update_release_notes);
        buttonUpdate = view.findViewById(R.id.button_update);
        TextView textViewStatus = view.findViewById(R.id.textview_update_status);
        TextView textViewProgress = view.findViewById(R.id.textview_update_progress);
        LinearProgressIndicator progressIndicator = view.findViewById(R.id.progress_update);

        // The field is read at tap time, so a release found later by the update check is the one
        // installed.
        buttonUpdate.setOnClickListener(v -> viewModel.update(requireActivity(), releaseInfo));
        showRelease();

        // The check's status is observed first, so a recreated view ends on the update's own status.
        updateCheckViewModel.getUpdateCheckStatus().observe(getViewLifecycleOwner(),
                status -> applyUpdateCheckStatus(textViewStatus, status));
        viewModel.getStatus().observe(getViewLifecycleOwner(), textViewStatus::setText);
        viewModel.getProgress().observe(getViewLifecycleOwner(),
                progress -> onProgressChanged(this, textViewProgress, progressIndicator, progress));
    }

    public void checkForUpdates() {
        updateCheckViewModel.checkForUpdates();
    }

    public boolean isUpdateIntent(Intent intent) {
        // The result intent from the installer carries the session id, unlike other intents
        // reaching the activity.
        return intent.hasExtra(PackageInstaller.EXTRA_SESSION_ID);
    }

    /** Acts on the package installer's result for the committed session. */
    public void onUpdateIntent(Intent intent) {
        // A missing status defaults to STATUS_FAILURE, so an intent without a result reads as a
        // failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer's own screen asks the user to confirm the update.
            startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            viewModel.setStatus(getString(R.string.text_update_installed));
        } else {
            // Every other installer status, such as aborted or conflict, shows the same failure
            // text.
            viewModel.setStatus(getString(R.string.text_update_failed));
        }
    }

    private void applyUpdateCheckStatus(TextView textViewStatus, UpdateCheckStatus status) {
        switch (status) {
            case CHECKING:
                textViewStatus.setText(R.string.text_checking_for_updates);
                break;
            case UPDATE_AVAILABLE:
                // The release comes from the check's LiveData. If that value is null, showRelease
                // returns early and the screen is left unchanged.
                releaseInfo = updateCheckViewModel.getReleaseInfo().getValue();
                textViewStatus.setText(null);
                showRelease();
                break;
            case NO_UPDATE_AVAILABLE:
                textViewStatus.setText(R.string.text_on_latest_version);
                break;
            case ERROR:
                textViewStatus.setText(R.string.text_unable_to_update);
                break;
            // Any other status leaves the text as it was.
            default:
                break;
        }
    }

    private void showRelease() {
        // Until a release is known, the title, notes and button stay as the layout sets them.
        if (releaseInfo == null) return;
        textViewTitle.setText(getString(R.string.text_param_update_available_version, releaseInfo.getName()));
        textViewReleaseNotes.setText(releaseInfo.getReleaseNotes());
        buttonUpdate.setVisibility(View.VISIBLE);
    }
}
