/*
 * Lets one Observer class feed LiveData values to five receivers: a SearchDevicesAdapter's
 * candidate list, ListDevicesFragment's service handler, a ListDevicesAdapter's connection data
 * map, AppInfoSettingsFragment's update-status handler, or a TextView's text. The kind given at
 * construction fixes the route for the observer's lifetime. The target and value casts run again
 * on each change.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.add;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.callelia.cycliqpluskaroo.fragments.devices.list.ListDevicesAdapter;
import com.callelia.cycliqpluskaroo.fragments.devices.list.ListDevicesFragment;
import com.callelia.cycliqpluskaroo.fragments.settings.AppInfoSettingsFragment;
import com.callelia.cycliqpluskaroo.fragments.update.overlay.UpdateCheckStatus;
import com.callelia.cycliqpluskaroo.services.ICalleliaPlusKarooService;

import java.util.List;
import java.util.Map;

/**
 * Observer that forwards the observed value to the target selected by {@code kind}.
 */
public final class AddDevicesObserver implements Observer {

    public final Object target;
    public final int    kind;

    public AddDevicesObserver(final Object target,
                              final int    kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onChanged(final Object value) {
        switch (kind) {
            // The cast to List<BleDeviceCandidate> is unchecked, so a list holding other elements
            // passes here and fails only where the adapter reads an element.
            case 0 -> {
                ((SearchDevicesAdapter) target).submitList(
                        (List<BleDeviceCandidate>) value);
            }
            case 1 -> ListDevicesFragment.onServiceChanged(
                    (ListDevicesFragment) target,
                    (ICalleliaPlusKarooService) value);
            case 2 -> {
                ((ListDevicesAdapter) target).setConnectionDataInfo(
                        (Map) value);
            }
            case 3 -> ((AppInfoSettingsFragment) target).handleUpdateStatus(
                    (UpdateCheckStatus) value);
            // Every kind above 3, and any negative kind, lands here, so the target must be a
            // TextView and the value a String.
            default -> ((TextView) target).setText((String) value);
        }
    }
}
