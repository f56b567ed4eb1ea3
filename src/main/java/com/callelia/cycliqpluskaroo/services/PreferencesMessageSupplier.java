package com.callelia.cycliqpluskaroo.services;

import android.os.Parcelable;

import com.callelia.cycliqpluskaroo.data.message.Message;
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView;

import java.util.function.Supplier;

public final class PreferencesMessageSupplier implements Supplier {
    public final Parcelable value;
    public final int kind;
    public PreferencesMessageSupplier(Parcelable value, int kind) { this.kind = kind; this.value = value; }
    @Override
    public Object get() {
        // value is typed as Parcelable so one field can hold a Message for kind 0 or a
        // PreferencesView for any other kind.
        switch (kind) {
            case 0: return CalleliaPlusKarooService.identityMessage((Message) value);
            default: return CalleliaPlusKarooService.identityPreferencesView((PreferencesView) value);
        }
    }
}
