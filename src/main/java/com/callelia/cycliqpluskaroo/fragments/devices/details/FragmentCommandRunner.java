/*
 * Adapts one DeviceDetailsFragment command to the CommandRunner interface, chosen by kind and run
 * each time run is called. Exceptions from the command propagate to whoever calls run.
 */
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
        switch (kind) {
            case 0 -> fragment.sendPowerOn();
            case 1 -> fragment.sendRecordStart();
            case 2 -> fragment.sendPowerOnRetry();
            case 3 -> fragment.resetBleMode();
            // Kinds 0 and 4 both run sendPowerOn. Every kind above 5, and any negative kind, runs
            // sendPowerOff.
            case 4 -> fragment.sendPowerOn();
            case 5 -> fragment.sendRecordStop();
            default -> fragment.sendPowerOff();
        }
    }
}
