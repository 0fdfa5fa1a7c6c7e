package com.prinolix.suaraburung.cendrawasih;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the info of a track bundled in the assets.
 */
public class TrackInfoAssetTask extends TrackInfoTask<AssetFileDescriptor, Void> {

    public TrackInfoAssetTask(TrackInfoListener<Void> listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        return null;
    }
}
