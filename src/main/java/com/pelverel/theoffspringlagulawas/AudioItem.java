/*
 * Describes one playlist track as an immutable value. Every text field is non-null because the
 * constructor turns null into an empty string, and two tracks are judged the same by URI alone. It
 * travels between components as a Parcelable, written and read field by field in the same order,
 * with the type stored by name.
 */
package com.pelverel.theoffspringlagulawas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a downloadable URL, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Returned by empty() as a shared placeholder whose fields are all empty and whose type is
     * ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, String artist, String album,
                     String year, TrackType type) {
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
        this.type = type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only REMOTE items take part in the download cache, while isRemote checks the URI scheme
     * instead, so a LIVE_STREAM with an http URL is remote but not cacheable.
     */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; one null and one item do not, whichever side is null.
        return a == null ? b == null : a.isSameAs(b);
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote, and valueOf throws on a type name this enum
            // lacks.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                                 in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
