package com.prinolix.suaraburung.cendrawasih;

/**
 * What the audio cache knows of one remote track.
 */
public class CacheItem {

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * New items start at NONE, so setting NONE on a new item tells no listener.
     */
    Status status = Status.NONE;
    boolean isDownloaded;
    String filePath = "";
    /** Place in the download queue; lower goes first. */
    int priority = 1;

    /**
     * @return A new item with no status, not downloaded and no file.
     */
    public static CacheItem empty() {
        // A new object every time, because callers change its fields in place.
        return new CacheItem();
    }
}
