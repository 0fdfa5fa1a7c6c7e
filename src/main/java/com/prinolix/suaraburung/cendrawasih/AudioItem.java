package com.prinolix.suaraburung.cendrawasih;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's audio comes from.
     */
    public enum TrackType {
        /** A file bundled in the app's assets, in the playlist's audio folder. */
        ASSET,
        /** A file on a web server, which can be streamed or downloaded. */
        REMOTE_FILE,
        /** A live stream, such as a Shoutcast server. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its URI is null, so isDownloadable and hasShareableUri are false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    final String uri;
    final String title;
    final String description;
    final TrackType trackType;
    String album;
    String artist;
    String year;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * @return An item with no URI, standing for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true when both items are there and equal.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null first item is never the same, even when the second is null too.
        return a != null && a.equals(b);
    }

    /**
     * @return The URI without its query and fragment.
     */
    public static String baseUri(String uri) {
        // Example: "a/b.mp3?x=1#t" gives "a/b.mp3".
        int end = uri.length();
        int query = uri.indexOf('?');
        if (query != -1) end = query;
        int fragment = uri.indexOf('#');
        // A '#' before the '?' ends the URI there, because that '?' belongs to the fragment.
        // "a#f?q" gives "a".
        if (fragment != -1 && fragment < end) end = fragment;
        return uri.substring(0, end);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * @return true for a remote file, which the audio cache can download.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE && uri != null && uri.length() > 0;
    }

    /**
     * @return true when the URI means something outside the app, so it can be shared.
     */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // Description, album, artist and year do not count. The same URI under another title is a
        // different item.
        return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // This agrees with equals, because equal items have equal URIs.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel. trackType must not be null, since its name
        // is written.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(trackType.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
