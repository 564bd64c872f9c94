package com.mivorio.dev295341.app393166;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream (or, until it is
 * expanded, a playlist file that lists tracks).
 */
public final class AudioItem implements Parcelable {

    /**
     * What a track is; a resource's track type names it ("asset", "file", "stream", "playlist").
     */
    public enum Type {
        ASSET("asset"), REMOTE_FILE("file"), LIVE_STREAM("stream"), PLAYLIST_FILE("playlist");

        final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type that a track type names; for a blank or unknown name, the one that the uri
         * shows: no http(s) scheme is an asset, a .pls or .m3u file a playlist file, an audio
         * file (.mp3, .ogg, .m4a, .aac, .wav, .flac) a remote file, anything else a live stream.
         */
        static Type of(String typeName, String uri) {
            for (Type type : values()) {
                if (type.typeName.equalsIgnoreCase(typeName != null ? typeName.trim() : "")) {
                    return type;
                }
            }
            final String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                return ASSET;
            }
            final String path = lower.replaceFirst("[?#].*$", "");
            if (path.endsWith(".pls") || path.endsWith(".m3u")) {
                return PLAYLIST_FILE;
            }
            return path.matches(".*\\.(mp3|ogg|m4a|aac|wav|flac)$") ? REMOTE_FILE : LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET, null, null, null);

    public final String title;
    public final String description;
    /**
     * A web address, or for an asset its path in the app's assets (under the playlist's folder).
     */
    public final String uri;
    public final Type type;
    public final String artist;
    public final String album;
    public final String year;

    public AudioItem(String title, String description, String uri, Type type,
                     String artist, String album, String year) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A remote file, which can be kept in the offline cache.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * True for a web address, which is worth sharing.
     */
    public boolean hasUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    /**
     * The same track: the same uri, type and title. Two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.type == b.type && equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("title", title).put("description", description).put("uri", uri)
                .put("type", type.name()).put("artist", artist).put("album", album).put("year", year);
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        return new AudioItem(json.optString("title", null), json.optString("description", null), json.getString("uri"),
                Type.valueOf(json.getString("type")), json.optString("artist", null), json.optString("album", null),
                json.optString("year", null));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(uri);
        parcel.writeString(type.name());
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            return new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(),
                    Type.valueOf(parcel.readString()), parcel.readString(), parcel.readString(), parcel.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
