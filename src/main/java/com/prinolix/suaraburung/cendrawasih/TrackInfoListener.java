package com.prinolix.suaraburung.cendrawasih;

/**
 * Told the result of a track info task.
 *
 * @param <T> What the task reports on success.
 */
public interface TrackInfoListener<T> {

    /**
     * Called on the main thread once the task finishes with no recorded error.
     */
    void onTrackInfoSuccess(T result);

    /**
     * Gets the message that fail() recorded.
     */
    void onTrackInfoError(String message);
}
