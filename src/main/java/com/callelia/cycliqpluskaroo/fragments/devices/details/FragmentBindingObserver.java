/*
 * Pairs a fragment with a text view and a second view so that one observer can bind a value to
 * both. Kind 0 sends a BatteryInfo to DeviceDetailsFragment.applyBatteryInfo with the second view
 * as a LinearLayout. Any other kind sends a Float to UpdateFragment.onProgressChanged with it as a
 * LinearProgressIndicator.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.details;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.callelia.cycliqpluskaroo.data.device.BatteryInfo;
import com.callelia.cycliqpluskaroo.fragments.update.UpdateFragment;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Observer that binds the observed value to a text view and a second view, dispatched by {@code kind}.
 */
public final class FragmentBindingObserver implements Observer {

    public final Fragment owner;
    public final TextView targetText;
    /**
     * Typed as View because its real class depends on kind; if kind and view disagree, the cast in
     * onChanged throws ClassCastException.
     */
    public final View     cardContainer;
    public final int      kind;

    public FragmentBindingObserver(final Fragment owner,
                                   final TextView targetText,
                                   final View      cardContainer,
                                   final int       kind) {
        this.owner = owner;
        this.targetText = targetText;
        this.cardContainer = cardContainer;
        this.kind = kind;
    }

    @Override
    public final void onChanged(final Object value) {
        switch (kind) {
            case 0 -> ((DeviceDetailsFragment) owner).applyBatteryInfo(
                    targetText,
                    (LinearLayout) cardContainer,
                    (BatteryInfo) value);
            // The value is cast to the boxed Float, so a Double or Integer progress value throws
            // here even though it is numeric.
            default -> UpdateFragment.onProgressChanged(
                    (UpdateFragment) owner,
                    targetText,
                    (LinearProgressIndicator) cardContainer,
                    (Float) value);
        }
    }
}
