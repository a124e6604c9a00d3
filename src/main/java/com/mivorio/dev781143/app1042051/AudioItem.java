package com.mivorio.dev781143.app1042051;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is, what it is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, as named in the *_track_types arrays. */
    enum TrackType {
        /** A file under the playlist's asset folder. */
        ASSET,
        /** An audio file at a URL. */
        FILE,
        /** A live stream. */
        STREAM,
        /** An .m3u or .pls playlist whose entries are expanded into tracks. */
        PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            // Surrounding spaces and case are ignored, so " stream " gives STREAM. Locale.US keeps
            // "i" from uppercasing to a dotted capital. Unknown names throw
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * With a null URI, this item is never remote and never the same track as any other.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", TrackType.FILE);

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType trackType;

    AudioItem(String uri, String title, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.trackType = trackType;
    }

    /** An item that matches no real track. */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A track on the network, which can be downloaded or cached. */
    boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Whether the URI means something outside this app, so that it may be shared. */
    boolean hasSharableUri() {
        return isRemote();
    }

    boolean isSameTrack(AudioItem other) {
        // Title and description are ignored. A null URI never matches, not even the same item.
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType;
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        // A null first item gives false.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        // trackType must not be null here. The write order must match the read order in
        // createFromParcel.
        out.writeString(trackType.name());
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are read left to right, so uri, title and type come off the parcel in
            // write order.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
