package com.callelia.cycliqpluskaroo.fragments.devices.details;

/**
 * Runs the fragment command selected by {@code kind}.
 */
public final class FragmentCommandRunner
        implements DeviceDetailsFragment.CommandRunner {

    public final DeviceDetailsFragment fragment;
    public final int                   kind;

    public FragmentCommandRunner(final DeviceDetailsFragment fragment,
                                 final int                    kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void run() throws Exception {
        // Kinds 0 to 5 are fixed, and any other value sends power off. A mistyped kind therefore
        // turns the device off rather than failing.
        switch (kind) {
            case 0 -> DeviceDetailsFragment.sendPowerOn(fragment);
            case 1 -> DeviceDetailsFragment.sendRecordStart(fragment);
            case 2 -> DeviceDetailsFragment.sendPowerOnRetry(fragment);
            case 3 -> DeviceDetailsFragment.resetBleMode(fragment);
            case 4 -> DeviceDetailsFragment.sendPowerOnFromDialog(fragment);
            case 5 -> DeviceDetailsFragment.sendRecordStop(fragment);
            default -> DeviceDetailsFragment.sendPowerOff(fragment);
        }
    }
}
