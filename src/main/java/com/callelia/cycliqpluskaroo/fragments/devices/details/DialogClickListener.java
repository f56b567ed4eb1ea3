package com.callelia.cycliqpluskaroo.fragments.devices.details;

import android.content.DialogInterface;

/**
 * Forwards a dialog button click to the fragment handler selected by {@code kind}.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final DeviceDetailsFragment fragment;
    public final int                   kind;

    public DialogClickListener(final DeviceDetailsFragment fragment,
                               final int                    kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The dialog and the pressed button index are passed on unchanged. Every kind handles the
        // power-on confirmation.
        switch (kind) {
            default -> fragment.onPowerOnDialogConfirmed(
                    dialog, which);
        }
    }
}
