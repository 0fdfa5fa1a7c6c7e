package com.prinolix.suaraburung.cendrawasih;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the audio cache map from a private file and broadcasts LOADED with it, or ERROR when the file cannot be
 * read. A file not written yet is an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        // A missing file leaves the empty map, which is still broadcast as LOADED.
        if (new File(getFilesDir(), filename).exists()) {
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                // IllegalArgumentException comes from a status name in the file that the enum does
                // not know.
                cache = AudioCacheMap.readFrom(input);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                // Null selects the ERROR broadcast, and the cache extra then carries null.
                cache = null;
            }
        }

        Intent resultIntent = new Intent("com.prinolix.suaraburung.cendrawasih.AudioCacheLoader.broadcast."
                + (cache != null ? "LOADED" : "ERROR"));
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME", filename);
        resultIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.AUDIO_CACHE", cache);
        sendBroadcast(resultIntent);
    }
}
