package com.prinolix.suaraburung.cendrawasih;

/**
 * A Shoutcast server's status.
 */
public class ShoutcastStatus {

    private static final ShoutcastStatus NONE = new ShoutcastStatus();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    public static ShoutcastStatus none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
