/*
 * Pairs a light mode code with an on/off flag, both fixed at construction, and carries them
 * through a Parcel as two ints.
 */
package com.callelia.cycliqpluskaroo.data.device;

import android.os.Parcel;
import android.os.Parcelable;

public class LightInfo implements Parcelable {

    private final int mode;
    private final boolean on;

    public LightInfo(int mode, boolean on) {
        this.mode = mode;
        this.on = on;
    }

    private LightInfo(Parcel p) {
        mode = p.readInt();
        // Reads mode first and then the flag, in writeToParcel's order. The flag is decoded as "==
        // 1", matching the 1/0 write.
        on = p.readInt() == 1;
    }

    public int getMode() {
        return mode;
    }

    public boolean isOn() {
        return on;
    }

    public static final Creator<LightInfo> CREATOR = new Creator<LightInfo>() {

        @Override
        public LightInfo createFromParcel(Parcel p) {
            return new LightInfo(p);
        }

        @Override
        public LightInfo[] newArray(int size) {
            return new LightInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(mode);
        p.writeInt(on ? 1 : 0);
    }
}
