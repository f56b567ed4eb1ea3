/*
 * Builds the App Info settings screen and wires its rows to dev mode, update checks, the license
 * viewer and a dev-only shutdown command. Rows from the preferences XML inflated in
 * onCreatePreferences are looked up by key in onViewCreated, and each handler is attached only if
 * its row exists. Update-check results come from a fragment-scoped view model and are shown as
 * dialogs. All dialogs share the single activeDialog field, and each new dialog dismisses the
 * previous one so at most one is tracked. Dev mode state is re-read on resume and after each
 * version tap to refresh the summary and the shutdown row.
 */
package com.callelia.cycliqpluskaroo.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.callelia.cycliqpluskaroo.CalleliaPlusKarooApplication;
import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.activities.update.UpdateActivity;
import com.callelia.cycliqpluskaroo.ble.BleConnectionManager;
import com.callelia.cycliqpluskaroo.data.update.ReleaseInfo;
import com.callelia.cycliqpluskaroo.data.update.UpdateStateStore;
import com.callelia.cycliqpluskaroo.fragments.update.overlay.UpdateCheckStatus;
import com.callelia.cycliqpluskaroo.fragments.update.overlay.UpdateOverlayViewModel;
import com.callelia.cycliqpluskaroo.utils.DevMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

// Settings fragment for the "App Info" section
public class AppInfoSettingsFragment extends PreferenceFragmentCompat {

    /**
     * These keys must match those in the preferences XML, because findPreference returns null for
     * an unknown key and the matching handler is then never attached.
     */
    private static final String PREF_KEY_VERSION = "app_info_version";
    private static final String PREF_KEY_CHECK_FOR_UPDATES = "check_for_updates";
    private static final String PREF_KEY_OPEN_SOURCE_LICENSES = "open_source_licenses";
    private static final String PREF_KEY_DEV_SHUTDOWN = "dev_shutdown";

    private Preference versionPref;
    private Preference devShutdownPref;

    private UpdateOverlayViewModel viewModel;
    /**
     * Holds the only dialog this fragment tracks. Every show replaces it, and dismissActiveDialog
     * closes and clears it.
     */
    private AlertDialog activeDialog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_app_info, rootKey);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add bottom padding below the last list item
        int padding80dp = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        // Leaves space below the last row. The 80dp value is converted to pixels for the current
        // density, so a density of 2.0 gives 160px.
        getListView().setPadding(0, 0, 0, padding80dp);

        versionPref = findPreference(PREF_KEY_VERSION);
        if (versionPref != null) {
            applyVersionSummary();
            versionPref.setOnPreferenceClickListener(preference -> {
                // When the tap changes dev mode, refresh summary + dev-shutdown visibility
                if (DevMode.recordTap(requireContext())) {
                    applyVersionSummary();
                    updateDevShutdownVisibility();
                }
                return true;
            });
        }

        // The view model belongs to the fragment, but the observer is bound to the view lifecycle.
        // It is therefore removed in onDestroyView and added again for a new view, which then
        // receives the latest status again.
        viewModel = new ViewModelProvider(this).get(UpdateOverlayViewModel.class);
        viewModel.getUpdateCheckStatus().observe(getViewLifecycleOwner(),
                this::handleUpdateStatus);

        Preference checkForUpdates = findPreference(PREF_KEY_CHECK_FOR_UPDATES);
        if (checkForUpdates != null) {
            checkForUpdates.setOnPreferenceClickListener(preference -> {
                viewModel.checkForUpdates();
                return true;
            });
        }

        Preference openSourceLicenses = findPreference(PREF_KEY_OPEN_SOURCE_LICENSES);
        if (openSourceLicenses != null) {
            openSourceLicenses.setOnPreferenceClickListener(preference -> {
                showOpenSourceLicensesDialog();
                return true;
            });
        }

        devShutdownPref = findPreference(PREF_KEY_DEV_SHUTDOWN);
        if (devShutdownPref != null) {
            devShutdownPref.setOnPreferenceClickListener(preference -> {
                triggerDevShutdown();
                return true;
            });
        }

        // Sets the initial visibility from the stored dev mode state, since the click listener
        // only updates it after a toggling tap.
        updateDevShutdownVisibility();
    }

    /// <summary>
    /// Sets the preference object summary (grey sub-text) to the correct version string,
    /// plus a dev-mode indicator line when applicable.
    /// </summary>
    private void applyVersionSummary() {
        if (versionPref == null) return;
        // The version text is fixed here. When dev mode is on, a second summary line is added
        // after a newline.
        String version = "0.6";
        if (DevMode.isEnabled(requireContext())) {
            version += "\n" + getString(R.string.text_developer_mode_enabled);
        }
        versionPref.setSummary(version);
    }

    /// <summary>
    /// Only shows the dev shutdown button if the dev mode setting is enabled
    /// </summary>
    private void updateDevShutdownVisibility() {
        if (devShutdownPref != null) {
            devShutdownPref.setVisible(DevMode.isEnabled(requireContext()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads dev mode each time the fragment comes back to the foreground, so the summary
        // and the shutdown row match the stored state.
        applyVersionSummary();
        updateDevShutdownVisibility();
    }

    @Override
    public void onDestroyView() {
        // Closes any open dialog before the view is torn down, so a dialog does not outlive the
        // view that created it.
        dismissActiveDialog();
        super.onDestroyView();
    }

    /// <summary>Reads the bundled KI2 license text and shows it in a scrollable alert.</summary>
    private void showOpenSourceLicensesDialog() {
        int padding20dp = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        // The acknowledgement text comes first, then a blank line, then the raw license. If
        // reading fails partway, only the lines read so far appear.
        String thirdPartyContent = getString(R.string.text_acknowledgement_ki2) + "\n\n"
                + readRawText(R.raw.license_ki2);

        TextView contentView = new TextView(requireContext());
        contentView.setText(thirdPartyContent);
        contentView.setTextIsSelectable(true);
        contentView.setPadding(padding20dp, padding20dp, padding20dp, padding20dp);

        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(contentView);

        // Closes any earlier dialog before showing this one, keeping activeDialog pointed at the
        // visible dialog.
        dismissActiveDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.text_open_source_licenses);
        builder.setView(scrollView);
        // With a null listener, the OK button just closes the dialog.
        builder.setPositiveButton(R.string.text_ok, null);
        activeDialog = builder.show();
    }

    /// <summary>Shows the dialog that matches the current update-check status</summary>
    public void handleUpdateStatus(UpdateCheckStatus status) {
        // Null and NEW return early without touching the current dialog. Every other status
        // replaces it.
        if (status == null || status == UpdateCheckStatus.NEW) return;

        // Dismissing here means the CHECKING dialog closes as soon as a result status arrives.
        dismissActiveDialog();

        switch (status) {
            case CHECKING: {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(R.string.text_check_for_updates);
                builder.setMessage(R.string.text_checking_for_updates);
                // This dialog has no buttons. It stays until the next status arrives, the view is
                // destroyed, or the user cancels it.
                activeDialog = builder.show();
                break;
            }

            case UPDATE_AVAILABLE: {
                ReleaseInfo releaseInfo = viewModel.getReleaseInfo().getValue();
                // If the release info is null, the message shows an empty version and nothing is
                // recorded in the store.
                String version = releaseInfo == null ? "" : releaseInfo.getName();
                if (releaseInfo != null) {
                    // Record the available update
                    UpdateStateStore.checkedForUpdates(requireContext(), true, releaseInfo.getName());
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(R.string.text_update_available);
                builder.setMessage(getString(R.string.text_param_update_available_version, version));
                builder.setPositiveButton(R.string.text_update, (dialog, which) -> {
                    Intent intent = new Intent(requireContext(), UpdateActivity.class);
                    // The button click has already closed the dialog, so the update screen opens
                    // with no dialog left behind.
                    startActivity(intent);
                });
                builder.setNegativeButton(R.string.text_cancel, null);
                activeDialog = builder.show();
                break;
            }

            case NO_UPDATE_AVAILABLE: {
                // Record that no update is available
                UpdateStateStore.checkedForUpdates(requireContext(), false, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(R.string.text_check_for_updates);
                builder.setMessage(R.string.text_on_latest_version);
                builder.setPositiveButton(R.string.text_ok, null);
                activeDialog = builder.show();
                break;
            }

            case ERROR: {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(R.string.text_check_for_updates);
                builder.setMessage(R.string.text_unable_to_update);
                builder.setPositiveButton(R.string.text_ok, null);
                activeDialog = builder.show();
                break;
            }

            // Any status without a case here shows nothing. activeDialog has already been cleared,
            // so no dialog stays tracked.
            default:
                break;
        }
    }

    private void dismissActiveDialog() {
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        // The field is cleared even when the dialog was no longer showing, so a stale reference is
        // never reused.
        activeDialog = null;
    }

    /// <summary>
    /// Asks the BLE connection manager to force a dev shutdown
    /// </summary>
    private void triggerDevShutdown() {
        BleConnectionManager manager = CalleliaPlusKarooApplication.getBleConnectionManager();
        // A null manager only produces an error toast, and no shutdown request is sent.
        if (manager == null) {
            Toast.makeText(requireContext(), R.string.text_unable_to_communicate_with_service, Toast.LENGTH_SHORT).show();
            return;
        }
        manager.devForceShutdown();
        // This toast confirms that the call returned, not what the device did afterwards.
        Toast.makeText(requireContext(), R.string.text_dev_shutdown_sent, Toast.LENGTH_SHORT).show();
    }

    /// <summary>Reads the contents of a raw resource text file and returns it as a single string</summary>
    private String readRawText(int resId) {
        StringBuilder sb = new StringBuilder();
        // The try-with-resources block closes the reader and the raw resource stream on both
        // normal exit and an IOException.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(getResources().openRawResource(resId), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets a single '\n'. For example,
                // "a\r\nb" becomes "a\nb\n", including a trailing newline after the last line.
                sb.append(line).append('\n');
            }
        } catch (IOException ex) {
            // Ignored; whatever was read so far is returned
        }
        return sb.toString();
    }
}
