/*
 * Pairs a pattern mask with the current mode code, both fixed at construction and stored as given,
 * and carries them through a Parcel as two ints.
 */
package com.callelia.cycliqpluskaroo.data.device;

import android.os.Parcel;
import android.os.Parcelable;

public class LightPatternInfo implements Parcelable {

    private final int patternMask;
    private final int currentMode;

    public LightPatternInfo(int patternMask, int currentMode) {
        this.patternMask = patternMask;
        this.currentMode = currentMode;
    }

    /**
     * Reads patternMask before currentMode, matching writeToParcel. Both are ints, so swapping the
     * order on one side would silently exchange the values rather than fail.
     */
    private LightPatternInfo(Parcel p) {
        patternMask = p.readInt();
        currentMode = p.readInt();
    }

    public int getPatternMask() {
        return patternMask;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public static final Creator<LightPatternInfo> CREATOR = new Creator<LightPatternInfo>() {

        @Override
        public LightPatternInfo createFromParcel(Parcel p) {
            return new LightPatternInfo(p);
        }

        @Override
        public LightPatternInfo[] newArray(int size) {
            return new LightPatternInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(patternMask);
        p.writeInt(currentMode);
    }
}
