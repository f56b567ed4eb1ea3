/*
 * Merge shim, branch "settings" only: the real fragments/devices/add/AddDevicesClickListener.java
 * is issue #7's and needs its missing classes; once #7 takes it off the exclusion list its copy
 * replaces this one when the sources are staged. Only the kind UpdateActivity uses (2, its back
 * button). Delete at the merge.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.add;

import android.view.View;

import com.callelia.cycliqpluskaroo.activities.update.UpdateActivity;
import com.callelia.cycliqpluskaroo.data.update.OngoingUpdateStateInfo;

public final class AddDevicesClickListener implements View.OnClickListener {

    public final Object owner;
    public final int kind;
    public final Object item;

    public AddDevicesClickListener(int kind, Object owner, Object item) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        UpdateActivity.onBackButtonClick((UpdateActivity) owner, (OngoingUpdateStateInfo) item, view);
    }
}
