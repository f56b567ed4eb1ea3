/*
 * Merge shim, branch "settings" only: issue #7 writes the real activities.main.ActivityClickListener
 * in src/main/java, whose copy replaces this one when the sources are staged. Only the kind the
 * settings screen uses. Delete at the merge.
 */
package com.callelia.cycliqpluskaroo.activities.main;

import android.view.View;

import com.callelia.cycliqpluskaroo.activities.settings.SettingsActivity;

public final class ActivityClickListener implements View.OnClickListener {

    public final Object owner;
    public final int kind;

    public ActivityClickListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 6) {
            SettingsActivity.onBackButtonClick((SettingsActivity) owner, view);
        }
    }
}
