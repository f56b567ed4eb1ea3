package com.callelia.cycliqpluskaroo.data.update;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An update whose APK has been handed to the package installer; the installer's result intent
 * carries it back to the update screen.
 */
public class OngoingUpdateStateInfo implements Parcelable {

    public static final Creator<OngoingUpdateStateInfo> CREATOR = new Creator<OngoingUpdateStateInfo>() {
        @Override
        public OngoingUpdateStateInfo createFromParcel(Parcel source) {
            return new OngoingUpdateStateInfo(ReleaseInfo.CREATOR.createFromParcel(source));
        }

        @Override
        public OngoingUpdateStateInfo[] newArray(int size) {
            return new OngoingUpdateStateInfo[size];
        }
    };

    private final ReleaseInfo releaseInfo;

    public OngoingUpdateStateInfo(ReleaseInfo releaseInfo) {
        this.releaseInfo = releaseInfo;
    }

    public ReleaseInfo getReleaseInfo() {
        return releaseInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        releaseInfo.writeToParcel(dest, flags);
    }
}
