/*
 * Holds one release's seven fields unchanged after construction and carries them through Parcel,
 * so the object can travel as a Bundle argument or intent extra. writeToParcel writes the fields
 * in a fixed order, with the publish time as epoch milliseconds, and CREATOR reads them back in
 * that same order. Adding, removing or reordering a field means changing both sides together, or
 * every later field is read from the wrong slot.
 */
package com.callelia.cycliqpluskaroo.data.update;

import android.os.Parcel;
import android.os.Parcelable;

import java.time.Instant;

/**
 * A published release of the app, as the update manifest describes it.
 */
public class ReleaseInfo implements Parcelable {

    public static final Creator<ReleaseInfo> CREATOR = new Creator<ReleaseInfo>() {
        @Override
        public ReleaseInfo createFromParcel(Parcel source) {
            // Java evaluates these arguments left to right, so the reads match the write order in
            // writeToParcel. The publish time comes back with millisecond precision only.
            return new ReleaseInfo(source.readString(), source.readString(), Instant.ofEpochMilli(source.readLong()),
                    source.readString(), source.readString(), source.readString(), source.readLong());
        }

        @Override
        public ReleaseInfo[] newArray(int size) {
            return new ReleaseInfo[size];
        }
    };

    private final String name;
    private final String releaseNotes;
    private final Instant publishedAt;
    private final String url;
    private final String packageName;
    private final String apkUrl;
    private final long apkSizeBytes;

    public ReleaseInfo(String name, String releaseNotes, Instant publishedAt, String url, String packageName, String apkUrl, long apkSizeBytes) {
        this.name = name;
        this.releaseNotes = releaseNotes;
        this.publishedAt = publishedAt;
        this.url = url;
        this.packageName = packageName;
        this.apkUrl = apkUrl;
        this.apkSizeBytes = apkSizeBytes;
    }

    /** The version, e.g. "0.7". */
    public String getName() {
        return name;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public Instant getPublishedAt() {
        return publishedAt;
    }

    public String getUrl() {
        return url;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    /** -1 when unknown. */
    public long getApkSizeBytes() {
        return apkSizeBytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(releaseNotes);
        // publishedAt must not be null here, since toEpochMilli is called on it.
        dest.writeLong(publishedAt.toEpochMilli());
        dest.writeString(url);
        dest.writeString(packageName);
        dest.writeString(apkUrl);
        // Written as-is, so the -1 "unknown" size survives the round trip.
        dest.writeLong(apkSizeBytes);
    }
}
