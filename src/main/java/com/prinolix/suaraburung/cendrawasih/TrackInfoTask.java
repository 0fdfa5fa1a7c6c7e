package com.prinolix.suaraburung.cendrawasih;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background and reports it to its listener; a cancelled task reports nothing.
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

    /**
     * Records why the task failed.
     */
    protected void fail(Exception e) {
        // Some exceptions carry no message, so toString() is used instead and error is never left
        // null after a failure.
        error = e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Frees the retriever after it has read a track's metadata.
     */
    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }

    /**
     * Success is judged by error alone, so a null result with no recorded error still reaches
     * onTrackInfoSuccess.
     */
    @Override
    protected void onPostExecute(T result) {
        if (error == null) {
            listener.onTrackInfoSuccess(result);
        } else {
            listener.onTrackInfoError(error);
        }
    }
}
