package com.callelia.cycliqpluskaroo.fragments.devices.details;

import android.view.View;

/**
 * Forwards a click to the fragment handler selected by {@code kind}.
 */
public final class FragmentClickListener implements View.OnClickListener {

    public final DeviceDetailsFragment fragment;
    public final int                   kind;

    public FragmentClickListener(final DeviceDetailsFragment fragment,
                                 final int                    kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(final View view) {
        // Kinds are positional. Kinds 0 to 19 are explicit and anything else opens the light mode
        // dialog, so inserting a case silently moves every later button to a different handler
        // unless each construction site changes too.
        switch (kind) {
            case 0 -> DeviceDetailsFragment.onSyncClicked(fragment, view);
            case 1 -> DeviceDetailsFragment.onSetBleAlwaysOnClicked(fragment, view);
            case 2 -> DeviceDetailsFragment.onGetBatteryLevelClicked(fragment, view);
            case 3 -> DeviceDetailsFragment.showBleModeDialog(fragment, view);
            case 4 -> DeviceDetailsFragment.onRecordStopClicked(fragment, view);
            case 5 -> DeviceDetailsFragment.onPowerOnButtonClicked(fragment, view);
            case 6 -> DeviceDetailsFragment.onGetSerialClicked(fragment, view);
            case 7 -> DeviceDetailsFragment.onBleModeGetClicked(fragment, view);
            case 8 -> DeviceDetailsFragment.onRequestStatusClicked(fragment, view);
            case 9 -> DeviceDetailsFragment.onCommandButtonClicked(fragment, view);
            case 10 -> DeviceDetailsFragment.onHandshakeClicked(fragment, view);
            case 11 -> DeviceDetailsFragment.onImageCaptureClicked(fragment, view);
            case 12 -> DeviceDetailsFragment.onLightModeGetClicked(fragment, view);
            case 13 -> DeviceDetailsFragment.disconnectDevice(fragment, view);
            case 14 -> DeviceDetailsFragment.showRemoveDialog(fragment, view);
            case 15 -> DeviceDetailsFragment.onPowerOnFallbackClicked(fragment, view);
            case 16 -> DeviceDetailsFragment.onPowerOnClicked(fragment, view);
            case 17 -> DeviceDetailsFragment.onPowerOffClicked(fragment, view);
            case 18 -> DeviceDetailsFragment.onPowerOffAlternateClicked(fragment, view);
            case 19 -> DeviceDetailsFragment.onRecordStartClicked(fragment, view);
            default -> DeviceDetailsFragment.showLightModeDialog(fragment, view);
        }
    }
}
