/*
 * Wraps a snapshot of preference entries and exposes typed app settings read from it, each falling
 * back to a resource default when its key is absent. Keys and defaults are resolved through a
 * Context on every call, so the snapshot holds only raw entries. Views are built from a Context, a
 * SharedPreferences, a copied map or nothing, and cross process or component boundaries as a
 * Parcelable by writing the map. Static default getters read boolean resources and back
 * DefaultPreferenceSupplier, which the boolean getters use as lazy fallbacks.
 */
package com.callelia.cycliqpluskaroo.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.karoo.audio.AudioIntensity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class PreferencesView implements Parcelable {

    /**
     * Entries as stored; a present key with the wrong type makes the typed getters throw
     * ClassCastException.
     */
    private final Map<String, ?> preferenceMap;

    public PreferencesView(Context context) {
        preferenceMap = PreferenceManager.getDefaultSharedPreferences(context).getAll();
    }

    public PreferencesView(SharedPreferences sharedPreferences) {
        // Stores the map getAll returns directly, unlike the Map constructor, which wraps its
        // argument in a new HashMap.
        preferenceMap = sharedPreferences.getAll();
    }

    public PreferencesView(Map<String, ?> map) {
        // Copies the entries so later changes to the caller's map do not reach this view.
        preferenceMap = new HashMap<>(map);
    }

    public PreferencesView() {
        preferenceMap = new HashMap<>();
    }

    /**
     * Parcelable factory; createFromParcel delegates to the private Parcel constructor.
     */
    public static final Creator<PreferencesView> CREATOR = new Creator<PreferencesView>() {
        @Override
        public PreferencesView createFromParcel(Parcel source) {
            return new PreferencesView(source);
        }

        @Override
        public PreferencesView[] newArray(int size) {
            return new PreferencesView[size];
        }
    };


    private PreferencesView(Parcel source) {
        this.preferenceMap = new HashMap<>();
        // Reads back the map that writeToParcel wrote, using this class's loader for any
        // non-primitive values.
        source.readMap(this.preferenceMap, PreferencesView.class.getClassLoader());
    }

    /**
     * Returns currentValue when it is non-null; otherwise computes a default, hands it to the
     * callback for caching and returns it, for example null plus a supplier giving true calls the
     * callback with true.
     */
    private <T> T getOrCache(
        T currentValue,
        Supplier<T> defaultValueSupplier,
        Consumer<T> cacheValueCallback
    ) {
        if (currentValue != null) {
            return currentValue;
        } else {
            T value = defaultValueSupplier.get();
            cacheValueCallback.accept(value);
            return value;
        }
    }

    private String getString(
        String key,
        String defaultValue
    ) {
        // Uses containsKey rather than a null test, so a key stored with null returns null instead
        // of the default.
        return preferenceMap.containsKey(key)
            ? (String) preferenceMap.get(key)
            : defaultValue;
    }

    private String getString(
        String key,
        Supplier<String> defaultValueSupplier
    ) {
        // The supplier runs only when the key is absent, so default lookups are skipped for stored
        // values.
        return preferenceMap.containsKey(key)
            ? (String) preferenceMap.get(key)
            : defaultValueSupplier.get();
    }

    private int getInt(
        String key,
        int defaultValue
    ) {
        // The cast unboxes a stored Integer; a stored null throws NullPointerException, and the
        // same holds for the long, float and boolean getters.
        return preferenceMap.containsKey(key)
            ? (int) preferenceMap.get(key)
            : defaultValue;
    }

    private int getInt(
        String key,
        Supplier<Integer> defaultValueSupplier
    ) {
        return preferenceMap.containsKey(key)
            ? (int) preferenceMap.get(key)
            : defaultValueSupplier.get();
    }

    private long getLong(
        String key,
        long defaultValue
    ) {
        return preferenceMap.containsKey(key)
            ? (long) preferenceMap.get(key)
            : defaultValue;
    }

    private long getLong(
        String key,
        Supplier<Long> defaultValueSupplier
    ) {
        return preferenceMap.containsKey(key)
            ? (long) preferenceMap.get(key)
            : defaultValueSupplier.get();
    }

    private float getFloat(
        String key,
        float defaultValue
    ) {
        return preferenceMap.containsKey(key)
            ? (float) preferenceMap.get(key)
            : defaultValue;
    }

    private float getFloat(
        String key,
        Supplier<Float> defaultValueSupplier
    ) {
        return preferenceMap.containsKey(key)
            ? (float) preferenceMap.get(key)
            : defaultValueSupplier.get();
    }

    private boolean getBoolean(
        String key,
        boolean defaultValue
    ) {
        return preferenceMap.containsKey(key)
            ? (boolean) preferenceMap.get(key)
            : defaultValue;
    }

    private boolean getBoolean(
        String key,
        Supplier<Boolean> defaultValueSupplier
    ) {
        return preferenceMap.containsKey(key)
            ? (boolean) preferenceMap.get(key)
            : defaultValueSupplier.get();
    }

    /**
     * Matches the pause mode ignoring case: pause_1m gives 60000 ms, pause_3m gives 180000 and
     * pause_5m gives 300000; any other mode gives null.
     */
    @Nullable
    public Long getActivityPausePowerOffDelayMs(Context context) {
        String flyDevicePauseMode = getFlyDevicePauseMode(context);
        if ("pause_1m".equalsIgnoreCase(flyDevicePauseMode)) {
            return 60000L;
        }
        if ("pause_3m".equalsIgnoreCase(flyDevicePauseMode)) {
            return 180000L;
        }
        if ("pause_5m".equalsIgnoreCase(flyDevicePauseMode)) {
            return 300000L;
        }
        return null;
    }

    @NonNull
    public AudioIntensity getAudioAlertIntensity(Context context) {
        // The stored intensity name, or the resource default when absent, is converted by
        // AudioIntensity's fromName.
        return AudioIntensity.Companion.fromName(
            getString(
                context.getString(R.string.preference_in_ride_alert_intensity),
                context.getString(R.string.default_preference_in_ride_alert_intensity)
            )
        );
    }

    public static Boolean getDefaultAudioAlertsEnabled(Context context) {
        return readDefaultAudioAlertsEnabled(context);
    }

    @NonNull
    public String getAudioAlertTone(Context context) {
        return getString(
            context.getString(R.string.preference_in_ride_alert_tone),
            context.getString(R.string.default_preference_in_ride_alert_tone)
        );
    }

    @Nullable
    public Integer getBatteryLevelCritical(Context context) {
        String rawLevel = getString(
            context.getString(R.string.preference_battery_level_critical),
            context.getString(R.string.default_preference_battery_level_critical)
        );

        // A value equal to the off value, ignoring case, gives null; otherwise it is parsed, so a
        // stored "20" gives 20 and a non-numeric string throws NumberFormatException.
        return rawLevel != null && !rawLevel.equalsIgnoreCase(context.getString(R.string.value_preference_battery_level_off))
            ? Integer.valueOf(rawLevel)
            : null;
    }

    @Nullable
    public Integer getBatteryLevelLow(Context context) {
        String rawLevel = getString(
            context.getString(R.string.preference_battery_level_low),
            context.getString(R.string.default_preference_battery_level_low)
        );

        // Same off check and parsing as the critical level, applied to the low-level key.
        return rawLevel != null && !rawLevel.equalsIgnoreCase(context.getString(R.string.value_preference_battery_level_off))
            ? Integer.valueOf(rawLevel)
            : null;
    }

    @NonNull
    public String getFlyDevicePauseMode(Context context) {
        return getString(
            context.getString(R.string.preference_fly_device_pause),
            context.getString(R.string.default_preference_fly_device_pause)
        );
    }

    @NonNull
    public String getFlyDeviceShutdownMode(Context context) {
        return getString(
            context.getString(R.string.preference_fly_device_shutdown),
            context.getString(R.string.default_preference_fly_device_shutdown)
        );
    }

    @NonNull
    public String getFlyDeviceStartupMode(Context context) {
        return getString(
            context.getString(R.string.preference_fly_device_startup),
            context.getString(R.string.default_preference_fly_device_startup)
        );
    }

    public static Boolean getDefaultInRideChargeConnectedAlertEnabled(Context context) {
        return readDefaultInRideChargeConnectedAlertEnabled(context);
    }

    /**
     * Reads the boolean resource afresh on every call; the public getDefault wrappers expose these
     * to DefaultPreferenceSupplier.
     */
    private static Boolean readDefaultAudioAlertsEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.default_preference_in_ride_alerts_enabled);
    }

    private static Boolean readDefaultInRideChargeConnectedAlertEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.default_preference_in_ride_alerts_charge_connected);
    }

    private static Boolean readDefaultInRideChargeDisconnectedAlertEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.default_preference_in_ride_alerts_charge_disconnected);
    }

    private static Boolean readDefaultInRideIncidentAlertEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.default_preference_in_ride_alerts_incident);
    }

    private static Boolean readDefaultInRideLowBatteryAlertEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.default_preference_in_ride_alerts_low_battery);
    }

    private static Boolean readDefaultInRideShutdownAlertEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.default_preference_in_ride_alerts_shutdown);
    }

    public static Boolean getDefaultInRideIncidentAlertEnabled(Context context) {
        return readDefaultInRideIncidentAlertEnabled(context);
    }

    public static Boolean getDefaultInRideShutdownAlertEnabled(Context context) {
        return readDefaultInRideShutdownAlertEnabled(context);
    }

    public static Boolean getDefaultInRideChargeDisconnectedAlertEnabled(Context context) {
        return readDefaultInRideChargeDisconnectedAlertEnabled(context);
    }

    /**
     * Kind 5 resolves to getDefaultAudioAlertsEnabled, and only when the key is absent from the
     * snapshot.
     */
    public boolean isAudioAlertsEnabled(Context context) {
        return getBoolean(
            context.getString(R.string.preference_in_ride_alerts_enabled),
            new DefaultPreferenceSupplier(context, 5)
        );
    }

    public static Boolean getDefaultInRideLowBatteryAlertEnabled(Context context) {
        return readDefaultInRideLowBatteryAlertEnabled(context);
    }

    /**
     * Kind numbers must match the switch in DefaultPreferenceSupplier: 0 charge connected, 1
     * shutdown, 2 charge disconnected, 3 incident, 4 low battery, 5 audio.
     */
    public boolean isInRideChargeConnectedAlertEnabled(Context context) {
        return getBoolean(
            context.getString(R.string.preference_in_ride_alerts_charge_connected),
            new DefaultPreferenceSupplier(context, 0)
        );
    }

    public boolean isInRideChargeDisconnectedAlertEnabled(Context context) {
        return getBoolean(
            context.getString(R.string.preference_in_ride_alerts_charge_disconnected),
            new DefaultPreferenceSupplier(context, 2)
        );
    }

    public boolean isInRideIncidentAlertEnabled(Context context) {
        return getBoolean(
            context.getString(R.string.preference_in_ride_alerts_incident),
            new DefaultPreferenceSupplier(context, 3)
        );
    }

    public boolean isInRideLowBatteryAlertEnabled(Context context) {
        return getBoolean(
            context.getString(R.string.preference_in_ride_alerts_low_battery),
            new DefaultPreferenceSupplier(context, 4)
        );
    }

    public boolean isInRideShutdownAlertEnabled(Context context) {
        return getBoolean(
            context.getString(R.string.preference_in_ride_alerts_shutdown),
            new DefaultPreferenceSupplier(context, 1)
        );
    }

    /**
     * Each shutdown or startup mode is a single string, so at most one method of each pair returns
     * true, and any other mode makes both false.
     */
    public boolean shouldPowerOffOnKarooShutdown(Context context) {
        return "karoo_shutdown".equalsIgnoreCase(getFlyDeviceShutdownMode(context));
    }

    public boolean shouldPowerOffOnRideEnd(Context context) {
        return "activity_end".equalsIgnoreCase(getFlyDeviceShutdownMode(context));
    }

    public boolean shouldPowerOnOnFirstConnection(Context context) {
        return "karoo_startup".equalsIgnoreCase(getFlyDeviceStartupMode(context));
    }

    public boolean shouldPowerOnOnRideStart(Context context) {
        return "activity_start".equalsIgnoreCase(getFlyDeviceStartupMode(context));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the map; the Parcel constructor must read it back with readMap in the same
        // order.
        dest.writeMap(this.preferenceMap);
    }
}
