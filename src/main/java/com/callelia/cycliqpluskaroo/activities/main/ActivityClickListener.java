/*
 * Sends a view click to a static button handler of MainActivity or SettingsActivity, chosen by the
 * kind code given at construction. The owner must be an instance of the activity that its kind
 * expects, or the cast fails.
 */
package com.callelia.cycliqpluskaroo.activities.main;

import android.view.View;

import com.callelia.cycliqpluskaroo.activities.settings.SettingsActivity;

/**
 * Click listener that forwards the click to the activity's button handler selected by
 * {@code kind}.
 */
public final class ActivityClickListener implements View.OnClickListener {

    public final Object owner;
    public final int    kind;

    public ActivityClickListener(final Object owner,
                                 final int    kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(final View view) {
        // Kinds other than 0, 1 and 6 do nothing.
        switch (kind) {
            case 0 -> MainActivity.onAddDeviceClicked((MainActivity) owner, view);
            case 1 -> MainActivity.onSettingsClicked((MainActivity) owner, view);
            case 6 -> SettingsActivity.onBackButtonClick((SettingsActivity) owner, view);
        }
    }
}
