/*
 * Carries one playlist entry's display strings and location, with helpers that classify the path
 * and compare entries. It is Parcelable so it can travel in intents and bundles; the Parcel
 * constructor reads fields in exactly the order writeToParcel writes them.
 */
package com.zennonix.olamide;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a remote M3U playlist.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM, REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Reads the resource strings "asset", "file", "stream", "playlist"; anything else is ASSET. */
        public static Type fromString(String s) {
            if (s != null) {
                // Locale.US keeps lowercasing independent of the device language. Example: "
                // Stream " becomes "stream" and yields LIVE_STREAM; null or "mp3" yields ASSET.
                switch (s.trim().toLowerCase(Locale.US)) {
                    case "file":
                        return REMOTE_FILE;
                    case "stream":
                        return LIVE_STREAM;
                    case "playlist":
                        return REMOTE_PLAYLIST;
                    default:
                        break;
                }
            }
            return ASSET;
        }
    }

    /**
     * Null path, title and description with type ASSET; its fields are public, so a change to it
     * shows through every emptyItem() call.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String title;
    public String description;
    public String metaTitle;
    public String album;
    public String artist;
    public String year;
    public String path;
    public Type type;

    public AudioItem(String path, String title, String description, Type type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Must read in the same order as writeToParcel; the type arrives as its enum name and may be
     * null.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        metaTitle = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        path = in.readString();
        String t = in.readString();
        type = (t != null ? Type.valueOf(t) : null);
    }

    public boolean hasUrl() {
        if (path == null)
            return false;
        String p = path.toLowerCase(Locale.US);
        return p.startsWith("http://") || p.startsWith("https://");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        // Only remote files; live streams and remote playlists are never cached.
        return type == Type.REMOTE_FILE;
    }

    /** Same path and same type. */
    public boolean matches(AudioItem other) {
        // Title and description are ignored; two null paths with the same type match.
        return other != null && TextUtils.equals(path, other.path) && type == other.type;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Also true when both are null; false when exactly one is.
        return a == b || (a != null && a.matches(b));
    }

    /** One shared instance, compared by identity. */
    public static AudioItem emptyItem() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(metaTitle);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(path);
        // Written as the enum name, which the Parcel constructor turns back with valueOf.
        dest.writeString(type != null ? type.name() : null);
    }

    /**
     * Required by Parcelable; the platform uses it to rebuild items and arrays from a Parcel.
     */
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
