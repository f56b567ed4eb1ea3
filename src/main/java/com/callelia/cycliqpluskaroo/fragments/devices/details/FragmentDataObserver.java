/*
 * Feeds details-screen LiveData values into DeviceDetailsFragment handlers, together with the text
 * view each handler updates. Kind 0 passes the service to startDataFlowOnService. Kinds 1 and 2
 * apply recording and light info. Any other kind applies light pattern info. Kind fixes both the
 * handler and the expected value type when the observer is built.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.details;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.callelia.cycliqpluskaroo.data.device.LightInfo;
import com.callelia.cycliqpluskaroo.data.device.LightPatternInfo;
import com.callelia.cycliqpluskaroo.data.device.RecordingInfo;
import com.callelia.cycliqpluskaroo.services.ICalleliaPlusKarooService;

/**
 * Observer that forwards the observed value and a text view to the fragment handler selected by {@code kind}.
 */
public final class FragmentDataObserver implements Observer {

    public final DeviceDetailsFragment fragment;
    public final TextView              targetText;
    public final int                   kind;

    public FragmentDataObserver(final DeviceDetailsFragment fragment,
                                final TextView                targetText,
                                final int                    kind) {
        this.fragment = fragment;
        this.targetText = targetText;
        this.kind = kind;
    }

    @Override
    public final void onChanged(final Object value) {
        switch (kind) {
            // The service value is null before connect and after disconnect; casting null
            // succeeds, so the null reaches the fragment unchanged.
            case 0 -> fragment.startDataFlowOnService(
                    targetText,
                    (ICalleliaPlusKarooService) value);
            case 1 -> fragment.applyRecordingInfo(
                    targetText,
                    (RecordingInfo) value);
            case 2 -> fragment.applyLightInfo(
                    targetText,
                    (LightInfo) value);
            default -> fragment.applyLightPatternInfo(
                    targetText,
                    (LightPatternInfo) value);
        }
    }
}
