/*
 * Describes one playlist track and carries it between components as a Parcelable. Its type decides
 * how AudioService opens it: from the playlist's asset folder, from the download cache or by
 * streaming. Only REMOTE tracks can be cached, and a LIVE_STREAM is never seeked. equals compares
 * every field, while isSameTrack compares only normalized URIs, which is what playback uses to
 * find the same track in a reloaded list.
 */
package com.solsazo.naghamat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: an asset file inside the playlist folder, a remote audio file or a
 * live stream.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps the values of the track types resource array ("asset", "remote", "live_stream");
         * anything else is an asset.
         */
        public static Type fromName(String name) {
            // Case and surrounding spaces are ignored, so " Remote " gives REMOTE; null gives
            // ASSET.
            if (name != null) {
                String value = name.trim();
                if ("remote".equalsIgnoreCase(value))
                    return REMOTE;
                if ("live_stream".equalsIgnoreCase(value))
                    return LIVE_STREAM;
            }
            return ASSET;
        }
    }

    /**
     * The same instance goes to every caller, so changing one of its public fields would change it
     * for all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes ASSET, so an item built here can always have its ordinal written by
        // writeToParcel.
        this.type = (type != null) ? type : Type.ASSET;
    }

    protected AudioItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; changing one side alone
        // shifts every later field.
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The type travels as its ordinal, so reordering Type's constants changes the meaning of
        // parcelled data.
        type = Type.values()[in.readInt()];
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        // Live streams count as remote too, because both are opened from a URI rather than from
        // assets.
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    public boolean isCacheable() {
        // A LIVE_STREAM is remote but not cacheable, so it is always streamed.
        return type == Type.REMOTE;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Trimmed and without trailing '/', so "http://host/stream/" and "http://host/stream" match.
     */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return "";
        String result = uri.trim();
        // Every trailing slash is removed, so "a//" becomes "a" and "/" becomes "".
        while (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // Unlike isSameTrack, this compares all seven fields and is case-sensitive, so two items
        // differing only in artist or title are unequal.
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && type == other.type
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, which keeps the two consistent.
        return Arrays.hashCode(new Object[]{uri, title, description, type, artist, album, year});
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
        dest.writeInt(type.ordinal());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
