/*
 * Hosts the settings screen: it places a SettingsHostFragment in the settings frame on first
 * creation and routes key presses to the fragment in that frame when it listens for Karoo keys.
 * The on-screen back button goes through that same routing by synthesizing a back key press.
 */
package com.callelia.cycliqpluskaroo.activities.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.activities.main.ActivityClickListener;
import com.callelia.cycliqpluskaroo.data.input.KarooKey;
import com.callelia.cycliqpluskaroo.fragments.IKarooKeyListener;
import com.callelia.cycliqpluskaroo.fragments.settings.SettingsHostFragment;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

public class SettingsActivity extends AppCompatActivity {

    // Entry point for the back button's click listener
    public static void onBackButtonClick(SettingsActivity activity, View view) {
        activity.dispatchBackKeyPress(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Only on a fresh start; after recreation the fragment manager has already restored the
        // fragment, and replacing it here would create a new instance without the restored state.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.framelayout_settings, new SettingsHostFragment());
            transaction.commit();
        }

        ExtendedFloatingActionButton backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(new ActivityClickListener(this, 6));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Allow native button handling first
        View focused = getCurrentFocus();
        // A focused clickable view or Button gets the default dispatch, so pressing a key on it
        // activates it instead of the key being treated as a Karoo key.
        if (focused != null && (focused.isClickable() || focused instanceof android.widget.Button)) {
            return super.dispatchKeyEvent(event);
        }

        KarooKey karooKey = KarooKey.fromKeyCode(event.getKeyCode());
        if (karooKey != KarooKey.INVALID) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.framelayout_settings);
            if (fragment instanceof IKarooKeyListener) {
                // Only the release of a non-repeated press is forwarded, so the fragment sees one
                // press once; down events and releases the fragment does not handle still reach
                // the default dispatch below.
                if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                    if (((IKarooKeyListener) fragment).onKarooKeyPressed(karooKey)) return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void dispatchBackKeyPress(View view) {
        // A down event and then an up event pass through dispatchKeyEvent above, so the on-screen
        // back button takes the same route as a hardware back key.
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
