/*
 * Single-method callback that receives a PreferencesView, with no DeviceId attached.
 */
package com.callelia.cycliqpluskaroo.services.callbacks;

import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView;

public interface IPreferencesCallback {
    void onPreferences(PreferencesView preferences);
}
