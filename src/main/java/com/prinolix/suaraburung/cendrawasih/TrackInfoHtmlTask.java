package com.prinolix.suaraburung.cendrawasih;

/**
 * Reads a live stream server's status page.
 */
public class TrackInfoHtmlTask extends TrackInfoTask<String, ShoutcastStatus> {

    public TrackInfoHtmlTask(TrackInfoListener<ShoutcastStatus> listener) {
        super(listener);
    }

    @Override
    protected ShoutcastStatus doInBackground(String... params) {
        return ShoutcastStatus.none();
    }
}
