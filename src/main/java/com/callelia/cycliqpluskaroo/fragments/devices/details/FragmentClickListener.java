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
        // Kinds are positional. Kinds 0 to 19 but 9 are explicit and anything else opens the light
        // mode dialog, so inserting a case silently moves every later button to a different handler
        // unless each construction site changes too.
        switch (kind) {
            case 0 -> fragment.runCommand(fragment.viewModel::sync);
            case 1 -> fragment.onResetBleClicked(view);
            case 2 -> fragment.runCommand(fragment.viewModel::getBatteryLevel);
            case 3 -> fragment.showBleModeDialog(view);
            case 4 -> fragment.runCommand(fragment::sendRecordStop);
            case 5 -> fragment.runCommand(fragment::sendPowerOn);
            case 6 -> fragment.runCommand(fragment.viewModel::getSerialNumber);
            case 7 -> fragment.runCommand(fragment.viewModel::getBleMode);
            case 8 -> fragment.runCommand(fragment.viewModel::requestStatus);
            case 10 -> fragment.onHandshakeClicked(view);
            case 11 -> fragment.runCommand(fragment.viewModel::sendImageCapture);
            case 12 -> fragment.runCommand(fragment.viewModel::getLightMode);
            case 13 -> fragment.onKarooDisconnectClicked(view);
            case 14 -> fragment.onRemoveClicked(view);
            case 15 -> fragment.runCommand(fragment::sendPowerOnRetry);
            case 16 -> fragment.runCommand(fragment::sendPowerOn);
            case 17 -> fragment.runCommand(fragment::sendPowerOff);
            case 18 -> fragment.runCommand(fragment::sendPowerOff);
            case 19 -> fragment.runCommand(fragment::sendRecordStart);
            default -> fragment.showLightModeDialog(view);
        }
    }
}
