package com.prinolix.suaraburung.cendrawasih;

/**
 * A Shoutcast server's status, as its status page gives it.
 */
public class ShoutcastStatus {

    /**
     * A single shared instance, so callers can test for no status with ==.
     */
    private static final ShoutcastStatus NONE = new ShoutcastStatus();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * @return The empty status, which stands for no status.
     */
    public static ShoutcastStatus none() {
        return NONE;
    }

    /**
     * Reads a status page, whose text (between any HTML tags) is
     * {@code currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle}.
     *
     * @throws IllegalArgumentException when a field is missing or not a number.
     */
    public static ShoutcastStatus parse(String page) {
        // Tags are stripped and the text is split into at most 7 fields, so commas stay in the
        // title: "<body>3,1,10,100,2,128,A, B</body>" gives title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a status page: " + page);
        }
        ShoutcastStatus status = new ShoutcastStatus();
        // parseInt throws NumberFormatException, an IllegalArgumentException, on blanks or spaces
        // around a number.
        status.currentListeners = Integer.parseInt(fields[0]);
        status.online = Integer.parseInt(fields[1]);
        status.peakListeners = Integer.parseInt(fields[2]);
        status.maxListeners = Integer.parseInt(fields[3]);
        status.uniqueListeners = Integer.parseInt(fields[4]);
        status.bitrate = Integer.parseInt(fields[5]);
        status.songTitle = fields[6];
        return status;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
