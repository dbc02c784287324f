package com.dalvito.daddyyankeenewsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what kind of source it is (streamInfo) and the
 * text shown for it. Parcelable so it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {
    /** The kind of source a track's uri names; the values of a screen's track_types array. */
    public enum StreamInfo {
        /** A file bundled under the playlist's folder in assets. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A file on a web server; it can be downloaded to the cache. */
        REMOTE,
        /** A live stream; it has no end and cannot be downloaded. */
        LIVE,
        /** A podcast feed; expanding the playlist replaces it with the feed's episodes. */
        PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** Reads a track_types entry such as "asset" or "podcast". */
        static StreamInfo of(String type) {
            // Locale.US keeps the upper-casing independent of the device language. For example "
            // podcast " gives PODCAST, and an unknown name throws IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamInfo.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public StreamInfo streamInfo;

    public AudioItem(String uri, String title, String description, StreamInfo streamInfo) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamInfo = streamInfo;
    }

    /** An item with no uri, which is the same as no real track. */
    public static AudioItem empty() {
        // Always the same instance, so a change to its fields shows in every caller.
        return EMPTY;
    }

    /** A track fetched over the network (remote file or live stream). */
    public boolean isStream() {
        return streamInfo == StreamInfo.REMOTE || streamInfo == StreamInfo.LIVE;
    }

    /** A remote file, which the cache can keep a copy of. */
    public boolean isDownloadable() {
        return streamInfo == StreamInfo.REMOTE;
    }

    public boolean isAsset() {
        return streamInfo == StreamInfo.ASSET;
    }

    /** Two items are the same track when they name the same uri. */
    public boolean isSameAs(AudioItem other) {
        // A null uri matches nothing, not even the same item.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean sameAs(AudioItem a, AudioItem b) {
        // The identity check comes first, so sameAs(x, x) is true even for a null uri, and
        // sameAs(null, null) is true too.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // streamInfo must be set here. createFromParcel reads the fields in this same order.
        dest.writeString(streamInfo.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // streamInfo is read from the parcel below, after the three optional strings.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.streamInfo = StreamInfo.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
