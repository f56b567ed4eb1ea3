/*
 * Dispatches a click that carries two stored values. Kind 0 calls
 * DeviceDetailsFragment.onReconnectClicked with a Button and a TextView. Any other kind calls
 * ListDevicesAdapter.onDeviceActionClicked with a DeviceId, a ListDevicesViewHolder and the
 * clicked view. The constructor takes kind last, while AddDevicesClickListener takes it first.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.details;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.fragments.devices.list.ListDevicesAdapter;
import com.callelia.cycliqpluskaroo.fragments.devices.list.ListDevicesViewHolder;

/**
 * Click listener carrying two extra values, dispatched by {@code kind}.
 */
public final class DeviceActionClickListener implements View.OnClickListener {

    public final Object owner;
    public final int    kind;
    public final Object primary;
    public final Object secondary;

    public DeviceActionClickListener(final Object owner,
                                     final Object primary,
                                     final Object secondary,
                                     final int    kind) {
        this.owner = owner;
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void onClick(final View view) {
        switch (kind) {
            // The clicked view is not passed on here; only the two stored views reach the
            // fragment.
            case 0 -> ((DeviceDetailsFragment) owner).onReconnectClicked(
                    (Button) primary, (TextView) secondary);
            default -> ListDevicesAdapter.onDeviceActionClicked(
                    (ListDevicesAdapter) owner,
                    (DeviceId) primary,
                    (ListDevicesViewHolder) secondary, view);
        }
    }
}
