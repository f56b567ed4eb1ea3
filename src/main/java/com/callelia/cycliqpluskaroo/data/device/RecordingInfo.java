/*
 * Carries a single recording flag between Android components as a Parcelable, written as one int.
 */
package com.callelia.cycliqpluskaroo.data.device;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordingInfo implements Parcelable {

    public final static Creator<RecordingInfo> CREATOR = new Creator<RecordingInfo>() {
        @Override
        public RecordingInfo createFromParcel(Parcel source) {
            return new RecordingInfo(source);
        }

        @Override
        public RecordingInfo[] newArray(int size) {
            return new RecordingInfo[size];
        }
    };

    private final boolean recording;

    public RecordingInfo(boolean recording) {
        this.recording = recording;
    }

    private RecordingInfo(Parcel source) {
        // Only exactly 1 reads as true, so any other int from the parcel, such as 2 or -1, yields
        // false.
        this.recording = source.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Encodes true as 1 and false as 0, which matches the reading constructor.
        dest.writeInt(recording ? 1 : 0);
    }
}
