package com.prinolix.suaraburung.cendrawasih;

import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and reports it to its listener.
 *
 * @param <P> What the task reads.
 * @param <T> What it reports on success.
 */
public abstract class TrackInfoTask<P, T> extends AsyncTask<P, Void, T> {

    private final TrackInfoListener<T> listener;
    /** Why the task failed, or null when it succeeded. */
    protected String error;

    protected TrackInfoTask(TrackInfoListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(T result) {
        if (error == null) {
            listener.onTrackInfoSuccess(result);
        } else {
            listener.onTrackInfoError(error);
        }
    }
}
