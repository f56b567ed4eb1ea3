/*
 * Routes a view click to one of three handlers chosen by kind. Kind 0 gives item, as a
 * BleDeviceCandidate, to the SearchDevicesAdapter owner. Kind 1 gives it, as a DeviceId, to
 * ListDevicesAdapter.onDeviceClicked. Every other kind gives it, as an OngoingUpdateStateInfo, to
 * UpdateActivity.onBackButtonClick. The owner and item casts run only when a click arrives, so a
 * kind that does not match its owner and item throws ClassCastException on the click, not at
 * construction.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.add;

import android.view.View;

import com.callelia.cycliqpluskaroo.activities.update.UpdateActivity;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.update.OngoingUpdateStateInfo;
import com.callelia.cycliqpluskaroo.fragments.devices.list.ListDevicesAdapter;

/**
 * Click listener that forwards the click to the owner selected by {@code kind}.
 */
public final class AddDevicesClickListener implements View.OnClickListener {

    public final Object owner;
    public final int    kind;
    public final Object item;

    public AddDevicesClickListener(final int    kind,
                                   final Object owner,
                                   final Object item) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(final View view) {
        switch (kind) {
            case 0 -> ((SearchDevicesAdapter) owner).handleAddClick(
                    (BleDeviceCandidate) item);
            case 1 -> ListDevicesAdapter.onDeviceClicked(
                    (ListDevicesAdapter) owner,
                    (DeviceId) item, view);
            default -> UpdateActivity.onBackButtonClick(
                    (UpdateActivity) owner,
                    (OngoingUpdateStateInfo) item, view);
        }
    }
}
