/*
 * Queued download intents run one at a time on the service's worker thread: each sets the running
 * URI, broadcasts DOWNLOADING, keeps an existing file or fetches the URI, then broadcasts one
 * final result. A CANCEL intent skips the queue and raises a flag that the copy loop checks. Every
 * broadcast carries the source URI, target path and autoplay flag back to the sender.
 */
package com.prinolix.suaraburung.cendrawasih;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads a file over HTTP into a local path, one at a time, broadcasting DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. The CANCEL action, handled on the main thread, stops the running download of its URI.
 */
public class FileDownloader extends IntentService {

    /**
     * Both fields are written on the worker thread and read or set on the main thread, hence
     * volatile.
     */
    private volatile String runningUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled before super so it is not queued behind the running download; a cancel for any
        // URI not currently running, including a queued one, is dropped.
        if (intent != null && "com.prinolix.suaraburung.cendrawasih.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI");
            if (fromUri != null && fromUri.equals(runningUri)) {
                cancelled = true;
            }
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.prinolix.suaraburung.cendrawasih.extra.AUTOPLAY", false);
        // Cleared per download so a cancel aimed at an earlier one does not stop this one.
        cancelled = false;
        runningUri = fromUri;
        broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);

        File file = new File(toPath);
        if (file.exists() && !intent.getBooleanExtra("com.prinolix.suaraburung.cendrawasih.extra.OVERWRITE", false)) {
            // Without OVERWRITE a file already at the path is kept as the download.
            runningUri = null;
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }

        String errorMessage = null;
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            String mimeType = connection.getContentType();
            // Keeps only the lowercased media type, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg" before it is matched against the unacceptable list.
            mimeType = mimeType != null ? mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.prinolix.suaraburung.cendrawasih.extra.UNACCEPTABLE_MIME_TYPES");
            // Only 200 to 299 pass: 404 / 100 is 4, so a 404 becomes an error and nothing is
            // written.
            if (responseCode / 100 != 2) {
                errorMessage = "HTTP " + responseCode + " for " + fromUri;
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                errorMessage = "Unacceptable type " + mimeType + " for " + fromUri;
            } else {
                writing = true;
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // The flag is checked before each read, so a cancel stops the copy at the next
                    // 8192-byte buffer at most.
                    for (int count; !cancelled && (count = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException e) {
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            runningUri = null;
        }

        // Cancellation outranks an error in the broadcast name; a cancel that lands before writing
        // starts still reports CANCELLED, with no file to remove.
        if (cancelled || errorMessage != null) {
            if (writing) {
                // A partial file is not left behind.
                file.delete();
            }
            broadcast(cancelled ? "CANCELLED" : "ERROR", fromUri, toPath, autoplay, errorMessage);
        } else {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
        }
    }

    /**
     * The error message extra is added only when there is one, so success and cancel broadcasts
     * carry none.
     */
    private void broadcast(String name, String fromUri, String toPath, boolean autoplay, String errorMessage) {
        Intent intent = new Intent("com.prinolix.suaraburung.cendrawasih.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI", fromUri);
        intent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.TO_PATH", toPath);
        intent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.AUTOPLAY", autoplay);
        if (errorMessage != null) {
            intent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
