/*
 * Wraps one parameterless DeviceDetailsViewModel command as a CommandRunner, chosen by kind. Each
 * run forwards to the view model, which throws when its service is not ready.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.details;

/**
 * Runs the view-model command selected by {@code kind}.
 */
public final class ViewModelCommandRunner
        implements DeviceDetailsFragment.CommandRunner {

    public final DeviceDetailsViewModel vm;
    public final int                    kind;

    public ViewModelCommandRunner(final DeviceDetailsViewModel vm,
                                  final int                    kind) {
        this.vm = vm;
        this.kind = kind;
    }

    @Override
    public final void run() throws Exception {
        switch (kind) {
            case 0 -> vm.sync();
            case 1 -> vm.getBatteryLevel();
            case 2 -> vm.getBleMode();
            case 3 -> vm.sendImageCapture();
            case 4 -> vm.setTime();
            case 5 -> vm.nextLightMode();
            case 6 -> vm.triggerIncident();
            case 7 -> vm.requestStatus();
            case 8 -> vm.getSerialNumber();
            case 9 -> vm.getLightMode();
            // Kind 10 and every value outside 0 to 9 run handshake, so an unknown kind sends a
            // handshake instead of failing.
            default -> vm.handshake();
        }
    }
}
