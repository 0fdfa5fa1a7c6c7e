package com.prinolix.suaraburung.cendrawasih;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track from its URI.
 */
public class TrackInfoFileTask extends TrackInfoTask<String, Void> {

    public TrackInfoFileTask(TrackInfoListener<Void> listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers map is empty but must be non-null for this overload. A bad URI or
            // unreadable track throws a RuntimeException.
            retriever.setDataSource(params[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            fail(e);
        } finally {
            // Runs on every path, including after a failure.
            release(retriever);
        }
        return null;
    }
}
