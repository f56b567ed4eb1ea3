/*
 * Shows the update screen with one UpdateFragment in the container, and the launch intent decides
 * how it starts: with a release to install, with an ongoing update to resume, or with neither,
 * which runs a fresh update check. Package installer callbacks carry the session id extra and
 * reach the fragment either at creation or later through onNewIntent. Leaving through the back
 * button or the back key brings MainActivity forward when the screen was opened for an ongoing
 * update. Key presses are routed to the fragment the same way as in the settings screen.
 */
package com.callelia.cycliqpluskaroo.activities.update;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.activities.main.MainActivity;
import com.callelia.cycliqpluskaroo.data.input.KarooKey;
import com.callelia.cycliqpluskaroo.data.update.OngoingUpdateStateInfo;
import com.callelia.cycliqpluskaroo.data.update.ReleaseInfo;
import com.callelia.cycliqpluskaroo.fragments.IKarooKeyListener;
import com.callelia.cycliqpluskaroo.fragments.devices.add.AddDevicesClickListener;
import com.callelia.cycliqpluskaroo.fragments.update.UpdateFragment;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

public class UpdateActivity extends AppCompatActivity {
    /**
     * Set in onCreate and later used by onNewIntent. After recreation it holds the restored
     * instance, otherwise the newly committed one.
     */
    private UpdateFragment updateFragment;

    // Entry point for the back button's click listener
    public static void onBackButtonClick(UpdateActivity activity, OngoingUpdateStateInfo ongoingUpdateStateInfo, View view) {
        activity.finishAndOpenMain(ongoingUpdateStateInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An installer session intent that was not relaunched from here yet is restarted once with the activity marker.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(PackageInstaller.EXTRA_SESSION_ID) &&
                !"UpdateActivity".equals(getIntent().getExtras().getString("Activity"))) {
            finish();

            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            // The marker makes the check above fail on the relaunched instance; without it, every
            // launch would finish and restart again.
            intent.putExtra("Activity", "UpdateActivity");
            startActivity(intent);
            return;
        }

        setContentView(R.layout.activity_update);

        ReleaseInfo releaseInfo = getIntent().getParcelableExtra("ReleaseInfo");
        OngoingUpdateStateInfo ongoingUpdateStateInfo = getIntent().getParcelableExtra("OngoingUpdateStateInfo");

        if (savedInstanceState != null) {
            // Recreated: the fragment the framework restored is kept, with its state.
            updateFragment = (UpdateFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        } else if (releaseInfo != null) {
            // When both extras are present, the release wins because this branch is tested first.
            updateFragment = UpdateFragment.newInstance(releaseInfo);
        } else if (ongoingUpdateStateInfo != null) {
            updateFragment = UpdateFragment.newInstance(ongoingUpdateStateInfo);
        } else {
            updateFragment = UpdateFragment.newInstance();
        }

        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, updateFragment);
            // commitNow runs the transaction synchronously, so the fragment is attached before
            // isUpdateIntent, onUpdateIntent or checkForUpdates are called on it below.
            transaction.commitNow();
        }

        ExtendedFloatingActionButton backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(new AddDevicesClickListener(2, UpdateActivity.this, ongoingUpdateStateInfo));

        // A recreated screen has handled its intent already. Otherwise an installer callback goes
        // straight to the fragment, or a fresh check runs unless an ongoing update was passed in.
        if (savedInstanceState != null) {
            return;
        }
        // When this branch is taken, no update check runs, even if no ongoing update was passed
        // in.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(PackageInstaller.EXTRA_SESSION_ID) &&
                updateFragment.isUpdateIntent(getIntent())) {
            updateFragment.onUpdateIntent(getIntent());
        } else if (ongoingUpdateStateInfo == null) {
            updateFragment.checkForUpdates();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents the fragment does not recognise are dropped. getIntent keeps returning the
        // launch intent because setIntent is not called, and onBackPressed reads that intent.
        if (updateFragment.isUpdateIntent(intent)) {
            updateFragment.onUpdateIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Only the presence of the key is tested, so an ongoing-update launch finishes this screen
        // and brings MainActivity forward with FLAG_ACTIVITY_SINGLE_TOP, which reuses it if it is
        // already at the top.
        if (getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey("OngoingUpdateStateInfo")) {
            finish();
            Intent intent = new Intent(UpdateActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    private void finishAndOpenMain(OngoingUpdateStateInfo ongoingUpdateStateInfo) {
        finish();
        // Unlike onBackPressed, this tests the value itself: a null ongoing state only finishes,
        // which returns to whatever lies below in the back stack.
        if (ongoingUpdateStateInfo != null) {
            Intent intent = new Intent(UpdateActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View focused = getCurrentFocus();
        // Same rules as the settings screen, aimed at the fragment in R.id.container: a focused
        // clickable view keeps the default dispatch, only non-repeated releases of Karoo keys
        // reach the fragment, and anything it does not handle falls through.
        if (focused != null && (focused.isClickable() || focused instanceof android.widget.Button)) {
            return super.dispatchKeyEvent(event);
        }

        KarooKey karooKey = KarooKey.fromKeyCode(event.getKeyCode());
        if (karooKey != KarooKey.INVALID) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof IKarooKeyListener) {
                if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                    if (((IKarooKeyListener) fragment).onKarooKeyPressed(karooKey)) return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
