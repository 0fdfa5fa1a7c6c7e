package com.prinolix.suaraburung.cendrawasih;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * A list of tracks with its play order, shuffle and repeat modes and the current track.
 */
public class Playlist {

    public enum Mode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * Why the current track changes.
     */
    public enum ChangeReason {
        /** The user asked for it. */
        MANUAL,
        /** The current track ended. */
        TRACK_ENDED
    }

    /**
     * Shared by all playlists and created on first use, so shuffle() calls ensureInitialized()
     * before using it.
     */
    private static Random random;

    String id;
    String name;
    String audioFolder;
    String activityClassName;
    ArrayList<AudioItem> items = new ArrayList<>();
    Mode mode = Mode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    /**
     * A permutation of item indices. It is rebuilt when its size no longer matches the items, and
     * it is used only in shuffle mode.
     */
    ArrayList<Integer> shuffleOrder;
    int options;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track. Every getter treats an out-of-range value the same way.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist saved in the given cache.
     */
    public Playlist(Cache cache, Context context) throws IOException {
        try {
            JSONObject json = cache.json;
            id = json.getString("id");
            name = json.optString("name", null);
            audioFolder = json.optString("audioFolder", null);
            activityClassName = json.optString("activityClassName", null);
            // An unknown mode name makes valueOf throw IllegalArgumentException. It is caught
            // below with JSON errors and rethrown as IOException.
            mode = Mode.valueOf(json.getString("mode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            options = json.optInt("options");
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                items.add(new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
                        AudioItem.TrackType.valueOf(track.getString("trackType"))));
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) shuffleOrder.add(order.getInt(i));
            }
            // Not checked against the items. An out-of-range value reads as no current track.
            currentIndex = json.optInt("currentIndex", -1);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist", e);
        }
    }

    public static void ensureInitialized() {
        if (random == null) random = new Random();
    }

    /**
     * @return true when the playlist is built by the playlist manager, which can expand it again.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return true when the other playlist is this one, possibly in another instance.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even this playlist itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        ensureInitialized();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * Moves to the next track in play order. A track that ends is replayed when repeating one track; past the
     * last track the list wraps to the first when repeating all tracks.
     *
     * @return false when there is no next track.
     */
    public boolean next(ChangeReason reason) {
        if (items.isEmpty()) return false;
        // Only an ended track is replayed, with the index unchanged. A manual skip still moves on
        // when repeating one track.
        if (reason == ChangeReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // positionOf gives -1 without a current track, so this starts at position 0. With 3 items,
        // current position 2 gives 3, which wraps to 0 only when repeating all tracks.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first track the list wraps to the last when repeating
     * all tracks.
     *
     * @return false when there is no previous track.
     */
    public boolean previous() {
        if (items.isEmpty()) return false;
        // Without a current track this is -2, so playback starts at the last track when repeating
        // all and at the first track otherwise.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                position = items.size() - 1;
            } else if (isValidIndex(currentIndex)) {
                return false;
            } else {
                position = 0;
            }
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * @return The index of the first track in play order.
     */
    public int getFirstIndex() {
        return items.isEmpty() ? -1 : indexAt(0);
    }

    /**
     * Null in sequential mode, where positions and indices are equal.
     */
    private ArrayList<Integer> playOrder() {
        if (mode != Mode.SHUFFLE) return null;
        // A missing or stale order, such as after items change or a saved order of the wrong size,
        // is replaced by a new random one.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) shuffle();
        return shuffleOrder;
    }

    private int positionOf(int index) {
        ArrayList<Integer> order = playOrder();
        // indexOf gives -1 for an index outside the order, the same as an invalid index in
        // sequential mode.
        return order != null ? order.indexOf(index) : (isValidIndex(index) ? index : -1);
    }

    private int indexAt(int position) {
        ArrayList<Integer> order = playOrder();
        // Callers keep position in 0..size-1. get() throws outside that range.
        return order != null ? order.get(position) : position;
    }

    /**
     * Keys must match the ones the Cache constructor reads. loadMode is not saved, so a loaded
     * playlist gets AUTOMATIC.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("audioFolder", audioFolder);
        json.put("activityClassName", activityClassName);
        json.put("mode", mode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("options", options);
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("trackType", item.trackType.name());
            tracks.put(track);
        }
        json.put("items", tracks);
        // Saved only when it exists. A loaded playlist without one shuffles on first use in
        // shuffle mode.
        if (shuffleOrder != null) json.put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    /**
     * Builds a playlist from its settings and tracks.
     */
    public static class Builder {

        public enum Source {
            RESOURCES
        }

        public enum State {
            PENDING,
            RUNNING,
            COMPLETED,
            CANCELLED
        }

        String path;
        String name;
        String activityClassName;
        Source source = Source.RESOURCES;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        Mode mode = Mode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        ArrayList<Integer> shuffleOrder;
        int options;
        /**
         * Volatile so cancel() from another thread is seen by the adding loop.
         */
        volatile State state = State.PENDING;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * @param id The playlist's id, which is also its path and audio folder.
         */
        public Builder(String id, String name) {
            // The same value becomes the built playlist's id and its audio folder.
            this.path = id;
            this.name = name;
        }

        public void setTracks(String[] fileNames, String[] titles, String[] descriptions, String[] trackTypes) {
            items.clear();
            addTracks(fileNames, titles, descriptions, trackTypes);
        }

        /**
         * Adds a track for each file name, with the title, description and track type at the same index.
         */
        public Builder addTracks(String[] fileNames, String[] titles, String[] descriptions, String[] trackTypes) {
            // The first add moves PENDING to RUNNING. A cancelled builder stays cancelled.
            if (state == State.PENDING) state = State.RUNNING;
            // Cancelling stops further adds. Tracks added before that are kept.
            for (int i = 0; i < fileNames.length && !isCancelled(); i++) {
                // trackTypes must be at least as long as fileNames and hold TrackType names, or
                // this throws.
                items.add(new AudioItem(fileNames[i], valueAt(titles, i), valueAt(descriptions, i),
                        AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            return this;
        }

        private static String valueAt(String[] values, int index) {
            // A missing array or a short one gives "" for that track.
            return values != null && index < values.length ? values[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = name;
            playlist.audioFolder = path;
            playlist.activityClassName = activityClassName;
            playlist.loadMode = loadMode;
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            playlist.options = options;
            playlist.items.addAll(items);
            // An order of the wrong size is dropped, and the playlist then shuffles afresh on
            // first use.
            if (shuffleOrder != null && shuffleOrder.size() == items.size()) {
                playlist.shuffleOrder = new ArrayList<>(shuffleOrder);
            }
            // A playlist is returned even when cancelled, but the state stays CANCELLED.
            if (!isCancelled()) state = State.COMPLETED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in a private file, with the time it was saved.
     */
    public static class Cache {

        public enum State {
            PENDING,
            RUNNING,
            COMPLETED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so cancel from another thread stops the read loop.
         */
        volatile State state = State.PENDING;
        long timestamp;
        private JSONObject json;

        public Cache() {
        }

        public Cache(Playlist source) {
            try {
                json = source.toJson();
            } catch (JSONException e) {
                // JSON errors while building are turned into an unchecked exception.
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Reads the saved playlist from the app's private file.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws FileNotFoundException here, and the state stays RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked between reads, so a large file can stop partway.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
            }
            // After a cancel, json and timestamp are left untouched and the state stays CANCELLED.
            if (isCancelled()) return;
            try {
                // The file is {"timestamp": millis, "playlist": {...}} in UTF-8, as write()
                // produces it.
                JSONObject root = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                timestamp = root.getLong("timestamp");
                json = root.getJSONObject("playlist");
                state = State.COMPLETED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject root = new JSONObject();
                // Set before writing, so the stamp changes even if the write below fails.
                timestamp = System.currentTimeMillis();
                root.put("timestamp", timestamp);
                root.put("playlist", json);
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
