/*
 * Passes a string to DeviceDetailsFragment, chosen by kind: kind 0 sends it as a light mode
 * command, and any other kind applies it as a BLE mode.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.details;

import java.util.function.Consumer;

/**
 * Forwards a string to the fragment handler selected by {@code kind}.
 */
public final class StringConsumer implements Consumer<String> {

    public final DeviceDetailsFragment fragment;
    public final int                   kind;

    public StringConsumer(final DeviceDetailsFragment fragment,
                          final int                            kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void accept(final String value) {
        switch (kind) {
            case 0 -> fragment.sendLightModeCommand(value);
            default -> fragment.applyBleMode(value);
        }
    }
}
