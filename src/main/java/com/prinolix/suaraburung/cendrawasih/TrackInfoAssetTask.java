package com.prinolix.suaraburung.cendrawasih;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a track bundled in the assets; the task closes the file descriptor it is given.
 */
public class TrackInfoAssetTask extends TrackInfoTask<AssetFileDescriptor, Void> {

    public TrackInfoAssetTask(TrackInfoListener<Void> listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // try-with-resources closes the descriptor even when reading fails. The offset and length
        // pick the track out of the file holding it.
        try (AssetFileDescriptor track = params[0]) {
            retriever.setDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        } catch (IOException | RuntimeException e) {
            fail(e);
        } finally {
            // Runs on every path, including after a failure.
            release(retriever);
        }
        return null;
    }
}
