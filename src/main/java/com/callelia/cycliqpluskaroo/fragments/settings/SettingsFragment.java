package com.callelia.cycliqpluskaroo.fragments.settings;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;

import com.callelia.cycliqpluskaroo.R;

// Root of the settings screen; its "App Info" entry opens AppInfoSettingsFragment on the host's child back stack
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Room below the last list item, so the back button does not cover it
        int padding80dp = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        getListView().setPadding(0, 0, 0, padding80dp);
    }
}
