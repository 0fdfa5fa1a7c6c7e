/*
 * Runs on the service's worker thread: takes the cache map and file name from the intent, writes
 * the map in its cache file layout to that private file, replacing any earlier content, and
 * broadcasts SAVED or ERROR with the file name only. The loader reads the same file back.
 */
package com.prinolix.suaraburung.cendrawasih;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map to a private file and broadcasts SAVED, or ERROR when it cannot.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.prinolix.suaraburung.cendrawasih.extra.AUDIO_CACHE");
        String result = "SAVED";
        // The stream closes before the broadcast, so a SAVED receiver finds the whole file
        // written.
        try (DataOutputStream output = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            cache.writeTo(output);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.prinolix.suaraburung.cendrawasih.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME", filename);
        sendBroadcast(resultIntent);
    }
}
