package com.prinolix.suaraburung.cendrawasih;

/**
 * Reads the info of a remote track.
 */
public class TrackInfoFileTask extends TrackInfoTask<String, Void> {

    public TrackInfoFileTask(TrackInfoListener<Void> listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
