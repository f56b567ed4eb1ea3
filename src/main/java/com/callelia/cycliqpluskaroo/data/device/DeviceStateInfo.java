/*
 * Immutable snapshot of a device's state: recording, light, battery, BLE mode, sync, init
 * progress, timestamps and firmware version strings. The int constants name the codes that some of
 * the int fields hold, but nothing here checks that a stored value is one of them. The snapshot
 * crosses process boundaries as a Parcelable, with the constructor and writeToParcel sharing one
 * fixed field order. equals and hashCode cover every field.
 */
package com.callelia.cycliqpluskaroo.data.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Objects;

public class DeviceStateInfo implements Parcelable {

    // Recording states
    public static final int RECORDING_UNKNOWN = -1;
    /**
     * Codes for recordingState: -1 unknown, 0 off, 1 on.
     */
    public static final int RECORDING_OFF = 0;
    public static final int RECORDING_ON = 1;
    /**
     * Shares the value -1 with RECORDING_UNKNOWN. These are the only negative sentinels, and
     * lightMode has no other named values in this class.
     */
    public static final int LIGHT_MODE_UNKNOWN = -1;

    // Battery states
    public static final int BATTERY_STATE_UNKNOWN = 0;
    /**
     * Battery codes start at 1 because 0 is taken by BATTERY_STATE_UNKNOWN.
     */
    public static final int BATTERY_STATE_CHARGING = 1;
    public static final int BATTERY_STATE_LOW = 2;
    public static final int BATTERY_STATE_VERY_LOW = 3;
    public static final int BATTERY_STATE_ALERT = 4;
    public static final int BATTERY_STATE_NORMAL = 5;

    // Init states
    public static final int INIT_STATE_UNKNOWN = 0;
    /**
     * Only INIT_STATE_READY makes isInitReady true. Unknown, loading, turning on and not
     * responding all count as not ready.
     */
    public static final int INIT_STATE_LOADING = 1;
    public static final int INIT_STATE_READY = 2;
    public static final int INIT_STATE_TURNING_ON = 3;
    public static final int INIT_STATE_NOT_RESPONDING = 4;

    private final int recordingState;
    private final int lightMode;
    private final int lightPatternMask;
    private final int batteryLevel;
    private final int batteryState; // see BATTERY_STATE_* constants
    /**
     * Stored separately from batteryState. The constructor does not reconcile the two, so charging
     * can be true while batteryState is BATTERY_STATE_NORMAL.
     */
    private final boolean charging;
    private final boolean lowBatteryFlag;

    private final boolean bleAlwaysOn;
    private final boolean bleModeKnown;

    private final boolean synced;

    private final boolean hasSentLowBattery;
    private final boolean incidentModeTriggered;

    private final boolean firstBatteryCheckComplete;
    private final boolean powerOffQueued;

    private final int initState; // INIT_STATE_* constants

    /**
     * The class never reads a clock. These hold whatever the caller passed, and equals compares
     * them like any other field.
     */
    private final long firstResponseTimeMs;
    private final long lastSyncTimeMs;
    private final long lastUpdateMs;
    /**
     * Both may be null. writeString and readString carry null through the parcel as null.
     */
    private final String btVersion;
    private final String dspVersion;

    /**
     * Takes twenty positional values with no validation. Long runs of adjacent booleans and longs
     * mean that swapping two arguments still compiles, so callers must follow this exact order.
     */
    public DeviceStateInfo(int recordingState,
                           int lightMode,
                           int lightPatternMask,
                           int batteryLevel,
                           int batteryState,
                           boolean charging,
                           boolean lowBatteryFlag,
                           boolean bleAlwaysOn,
                           boolean bleModeKnown,
                           boolean synced,
                           boolean hasSentLowBattery,
                           boolean incidentModeTriggered,
                           boolean firstBatteryCheckComplete,
                           boolean powerOffQueued,
                           int initState,
                           long firstResponseTimeMs,
                           long lastSyncTimeMs,
                           long lastUpdateMs,
                           @Nullable String btVersion,
                           @Nullable String dspVersion) {

        this.recordingState = recordingState;
        this.lightMode = lightMode;
        this.lightPatternMask = lightPatternMask;
        this.batteryLevel = batteryLevel;
        this.batteryState = batteryState;
        this.charging = charging;
        this.lowBatteryFlag = lowBatteryFlag;
        this.bleAlwaysOn = bleAlwaysOn;
        this.bleModeKnown = bleModeKnown;
        this.synced = synced;
        this.hasSentLowBattery = hasSentLowBattery;
        this.incidentModeTriggered = incidentModeTriggered;
        this.firstBatteryCheckComplete = firstBatteryCheckComplete;
        this.powerOffQueued = powerOffQueued;
        this.initState = initState;
        this.firstResponseTimeMs = firstResponseTimeMs;
        this.lastSyncTimeMs = lastSyncTimeMs;
        this.lastUpdateMs = lastUpdateMs;
        this.btVersion = btVersion;
        this.dspVersion = dspVersion;
    }

    /**
     * Reads in exactly writeToParcel's order: five ints, nine booleans as ints, initState, three
     * longs and two strings. Reordering either side shifts every later field.
     */
    private DeviceStateInfo(Parcel p) {
        recordingState = p.readInt();
        lightMode = p.readInt();
        lightPatternMask = p.readInt();
        batteryLevel = p.readInt();
        batteryState = p.readInt();
        // Each boolean is decoded as "== 1", so 1 gives true and 0 or any other int gives false.
        // This matches the 1/0 that writeToParcel writes.
        charging = p.readInt() == 1;
        lowBatteryFlag = p.readInt() == 1;
        bleAlwaysOn = p.readInt() == 1;
        bleModeKnown = p.readInt() == 1;
        synced = p.readInt() == 1;
        hasSentLowBattery = p.readInt() == 1;
        incidentModeTriggered = p.readInt() == 1;
        firstBatteryCheckComplete = p.readInt() == 1;
        powerOffQueued = p.readInt() == 1;
        initState = p.readInt();
        firstResponseTimeMs = p.readLong();
        lastSyncTimeMs = p.readLong();
        lastUpdateMs = p.readLong();
        btVersion = p.readString();
        dspVersion = p.readString();
    }

    public static final Creator<DeviceStateInfo> CREATOR = new Creator<DeviceStateInfo>() {

        @Override
        public DeviceStateInfo createFromParcel(Parcel p) {
            return new DeviceStateInfo(p);
        }

        @Override
        public DeviceStateInfo[] newArray(int size) {
            return new DeviceStateInfo[size];
        }
    };

    public int getRecordingState() {
        return recordingState;
    }

    public int getLightMode() {
        return lightMode;
    }

    public int getLightPatternMask() {
        return lightPatternMask;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getBatteryState() {
        return batteryState;
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isLowBatteryFlag() {
        return lowBatteryFlag;
    }

    public boolean isBleAlwaysOn() {
        return bleAlwaysOn;
    }

    public boolean isSynced() {
        return synced;
    }

    public boolean isBleModeKnown() {
        return bleModeKnown;
    }

    public boolean isHasSentLowBattery() {
        return hasSentLowBattery;
    }

    public boolean isIncidentModeTriggered() {
        return incidentModeTriggered;
    }

    public boolean isFirstBatteryCheckComplete() {
        return firstBatteryCheckComplete;
    }

    public boolean isPowerOffQueued() {
        return powerOffQueued;
    }

    public int getInitState() {
        return initState;
    }

    /**
     * Example: initState 2 returns true, while 3 (turning on) or 0 (unknown) returns false.
     */
    public boolean isInitReady() {
        return initState == INIT_STATE_READY;
    }

    public long getFirstResponseTimeMs() {
        return firstResponseTimeMs;
    }

    public long getLastSyncTimeMs() {
        return lastSyncTimeMs;
    }

    public long getLastUpdateMs() {
        return lastUpdateMs;
    }

    @Nullable
    public String getBtVersion() {
        return btVersion;
    }

    @Nullable
    public String getDspVersion() {
        return dspVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(recordingState);
        p.writeInt(lightMode);
        p.writeInt(lightPatternMask);
        p.writeInt(batteryLevel);
        p.writeInt(batteryState);
        // Booleans go out as 1 or 0 ints, mirroring the "== 1" decoding in the parcel constructor.
        p.writeInt(charging ? 1 : 0);
        p.writeInt(lowBatteryFlag ? 1 : 0);
        p.writeInt(bleAlwaysOn ? 1 : 0);
        p.writeInt(bleModeKnown ? 1 : 0);
        p.writeInt(synced ? 1 : 0);
        p.writeInt(hasSentLowBattery ? 1 : 0);
        p.writeInt(incidentModeTriggered ? 1 : 0);
        p.writeInt(firstBatteryCheckComplete ? 1 : 0);
        p.writeInt(powerOffQueued ? 1 : 0);
        p.writeInt(initState);
        p.writeLong(firstResponseTimeMs);
        p.writeLong(lastSyncTimeMs);
        p.writeLong(lastUpdateMs);
        p.writeString(btVersion);
        p.writeString(dspVersion);
    }

    @Override
    public String toString() {
        // Version strings are quoted, so a null version prints as 'null'.
        return "DeviceStateInfo{" +
                "recordingState=" + recordingState +
                ", lightMode=" + lightMode +
                ", lightPatternMask=" + lightPatternMask +
                ", batteryLevel=" + batteryLevel +
                ", batteryState=" + batteryState +
                ", charging=" + charging +
                ", lowBatteryFlag=" + lowBatteryFlag +
                ", bleAlwaysOn=" + bleAlwaysOn +
                ", bleModeKnown=" + bleModeKnown +
                ", synced=" + synced +
                ", hasSentLowBattery=" + hasSentLowBattery +
                ", incidentModeTriggered=" + incidentModeTriggered +
                ", firstBatteryCheckComplete=" + firstBatteryCheckComplete +
                ", powerOffQueued=" + powerOffQueued +
                ", initState=" + initState +
                ", firstResponseTimeMs=" + firstResponseTimeMs +
                ", lastSyncTimeMs=" + lastSyncTimeMs +
                ", lastUpdateMs=" + lastUpdateMs +
                ", btVersion='" + btVersion + '\'' +
                ", dspVersion='" + dspVersion + '\'' +
                '}';
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceStateInfo that = (DeviceStateInfo) o;
        // Compares all twenty fields, including the three timestamps. Two snapshots that differ
        // only in lastUpdateMs are therefore unequal, which any caller using equals to detect a
        // change will see as a change.
        return recordingState == that.recordingState &&
                lightMode == that.lightMode &&
                lightPatternMask == that.lightPatternMask &&
                batteryLevel == that.batteryLevel &&
                batteryState == that.batteryState &&
                charging == that.charging &&
                lowBatteryFlag == that.lowBatteryFlag &&
                bleAlwaysOn == that.bleAlwaysOn &&
                bleModeKnown == that.bleModeKnown &&
                synced == that.synced &&
                hasSentLowBattery == that.hasSentLowBattery &&
                incidentModeTriggered == that.incidentModeTriggered &&
                firstBatteryCheckComplete == that.firstBatteryCheckComplete &&
                powerOffQueued == that.powerOffQueued &&
                initState == that.initState &&
                firstResponseTimeMs == that.firstResponseTimeMs &&
                lastSyncTimeMs == that.lastSyncTimeMs &&
                lastUpdateMs == that.lastUpdateMs &&
                Objects.equals(btVersion, that.btVersion) &&
                Objects.equals(dspVersion, that.dspVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same twenty fields that equals compares, so equal snapshots share a hash.
        // Objects.hash boxes each value and accepts the null version strings.
        return Objects.hash(recordingState, lightMode, lightPatternMask, batteryLevel, batteryState, charging, lowBatteryFlag, bleAlwaysOn, bleModeKnown, synced, hasSentLowBattery, incidentModeTriggered, firstBatteryCheckComplete, powerOffQueued, initState, firstResponseTimeMs, lastSyncTimeMs, lastUpdateMs, btVersion, dspVersion);
    }
}
