package com.prinolix.suaraburung.cendrawasih;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, {@code <scheme://host:port>/7.html}.
 */
public class TrackInfoHtmlTask extends TrackInfoTask<String, ShoutcastStatus> {

    public TrackInfoHtmlTask(TrackInfoListener<ShoutcastStatus> listener) {
        super(listener);
    }

    @Override
    protected ShoutcastStatus doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
            // the server sends its status page to browsers, and the stream to anything else
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The connection is disconnected in finally, even when reading or parsing fails.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, count);
                }
                // Parse errors surface as IllegalArgumentException and land in the catch below.
                return ShoutcastStatus.parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            fail(e);
            // On failure the empty status is returned, never null.
            return ShoutcastStatus.none();
        }
    }
}
