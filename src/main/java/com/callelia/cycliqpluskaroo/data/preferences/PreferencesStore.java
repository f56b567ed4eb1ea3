/*
 * Keeps the latest PreferencesView snapshot of the default shared preferences and pushes a fresh
 * snapshot to a consumer after every change. The constructor builds the first snapshot and
 * registers a PreferencesChangeDispatcher, which calls back through the static notifier into the
 * private handler.
 */
package com.callelia.cycliqpluskaroo.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.function.Consumer;

public class PreferencesStore {

    private final Consumer<PreferencesView> preferencesListener;
    private PreferencesView preferencesView;
    /**
     * Held in a field so the listener stays strongly reachable, since SharedPreferences keeps
     * registered listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChanged;

    public PreferencesStore(
        Context context,
        Consumer<PreferencesView> preferencesListener
    ) {
        this.onSharedPreferenceChanged = new PreferencesChangeDispatcher(this, 0);
        this.preferencesListener = preferencesListener;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferencesView = new PreferencesView(sharedPreferences);
        // Registering after the first snapshot is built means getPreferences returns a view as
        // soon as construction ends.
        sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChanged);
    }

    public static void notifyPreferenceChanged(
        PreferencesStore owner,
        SharedPreferences preferences,
        String key
    ) {
        owner.onSharedPreferenceChanged(preferences, key);
    }

    private void onSharedPreferenceChanged(
        SharedPreferences preferences,
        String key
    ) {
        // Rebuilds from all entries whatever key changed, so the consumer also sees removed keys.
        preferencesView = new PreferencesView(preferences);
        preferencesListener.accept(preferencesView);
    }

    public PreferencesView getPreferences() {
        return preferencesView;
    }
}
