/*
 * Drives the playlist manager service with start intents built from the action prefix and the
 * extras prefix. It then checks the status the manager stores and the broadcasts it sends. send
 * settles after each request, so every effect is final before the test asserts on it.
 * savedPlaylist builds a shuffled three-track playlist, makes it current and saves it, so the load
 * and expand tests begin with a file on disk. The tests cover saving across launches, loading by
 * file age, expanding from resource arrays, and the error and cancelled statuses.
 */
package com.prinolix.suaraburung.cendrawasih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * An action is this prefix plus a verb such as LOAD, SAVE, EXPAND or CANCEL; broadcast actions
     * and extra names use the next two prefixes the same way.
     */
    private static final String ACTION = "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.action.";
    private static final String BROADCAST = "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.";
    /**
     * The playlist file in the app's files directory; save and load requests name it, and the
     * first test checks that it exists.
     */
    private static final String FILE = "Audio218595_playlist.json";

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own AppSystem.
     */
    private final AppSystem system = new AppSystem();

    private void send(String action, Intent extras) {
        // The explicit component sends the intent to the manager service; helpers build extras on
        // a throwaway Intent and they are copied in here.
        Intent intent = new Intent(ACTION + action, null, system.app, Audio218595_PlaylistManager.class);
        if (extras != null) intent.putExtras(extras);
        system.app.startService(intent);
        // Settling runs the service's queued work, so status and broadcasts are final when the
        // caller asserts.
        system.settle();
    }

    /**
     * maxAge is in milliseconds; the tests pass one day, 10 ms or 0, and 0 turns the age check
     * off.
     */
    private void load(long maxAge) {
        send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private PlaylistStatus status() {
        return Audio218595_PlaylistManager.readStatus(system.app);
    }

    private Playlist savedPlaylist(Playlist.Mode mode) {
        Playlist.Builder builder = new Playlist.Builder("Audio218595/playlist_696913_667721_218595", "birds");
        builder.mode = mode;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Every track is an ASSET with an empty description; shuffling before the save lets later
        // loads compare the stored shuffle order.
        Playlist playlist = builder.addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).build();
        playlist.shuffle();
        // SAVE writes whatever playlist is current, so it must be set before the request.
        Audio218595_PlaylistManager.setCurrentPlaylist(playlist);
        send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        return playlist;
    }

    @Test
    public void laterStartLoadsTheSavedPlaylistAndRefreshExpandsItAgain() {
        Audio218595 first = system.launch();
        // Pausing, stopping and destroying the first activity must leave the playlist file in the
        // files directory.
        system.controller.pause().stop().destroy();
        assertTrue(new File(first.getFilesDir(), FILE).exists());
        // Clearing here means the PLAYLIST_LOADED check below can only match a broadcast from the
        // second launch.
        shadowOf(system.app).clearBroadcastIntents();

        Audio218595 second = system.launch();
        assertTrue(shadowOf(system.app).getBroadcastIntents().stream()
                .anyMatch(intent -> (BROADCAST + "PLAYLIST_LOADED").equals(intent.getAction())));
        // The activity's playlist field is read by reflection; four items means the bundled arrays
        // were expanded, not three tracks.
        assertEquals(4, ReflectionHelpers.<Playlist>getField(second, "playlist").size());
        assertEquals(PlaylistStatus.SAVED, status());

        // The refresh menu item triggers an expand; the status stays SAVED and a PLAYLIST_EXPANDED
        // broadcast follows.
        second.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        system.settle();
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(lastBroadcastsContain(BROADCAST + "PLAYLIST_EXPANDED"));
    }

    private boolean lastBroadcastsContain(String action) {
        List<Intent> sent = shadowOf(system.app).getBroadcastIntents();
        // Only the last three broadcasts count, so a PLAYLIST_EXPANDED from the launch cannot
        // satisfy the check; Math.max keeps the start at 0 when fewer than three were sent.
        return sent.subList(Math.max(0, sent.size() - 3), sent.size()).stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void loadKeepsAFreshPlaylistAndRefusesAStaleOrMissingOne() throws Exception {
        // No file is written yet, so the load reports NOT_FOUND both in the status and as the
        // STATUS extra of PLAYLIST_NOT_LOADED.
        load(86400000L);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", system.lastBroadcast().getAction());
        assertEquals("NOT_FOUND", system.lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        Playlist saved = savedPlaylist(Playlist.Mode.SHUFFLE);
        assertEquals(PlaylistStatus.SAVED, status());
        // Clearing the in-memory playlist proves the values asserted next come from the file.
        Audio218595_PlaylistManager.setCurrentPlaylist(null);
        load(86400000L);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(BROADCAST + "PLAYLIST_LOADED", system.lastBroadcast().getAction());
        Playlist loaded = Audio218595_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals("B", loaded.getItem(1).title);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // Sleeping 20 ms makes the file older than the 10 ms limit used next, so that load reports
        // STALE.
        Thread.sleep(20);
        load(10);
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("STALE", system.lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        load(0);
        assertEquals("a max age of 0 turns the age check off", PlaylistStatus.FRESH, status());

        // Mode 0 is private mode and overwrites the file, so the next load meets unparseable
        // content and reports ERROR_LOADING.
        try (FileOutputStream out = system.app.openFileOutput(FILE, 0)) {
            out.write("not json".getBytes());
        }
        load(86400000L);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", system.lastBroadcast().getAction());
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysKeepsItsSettingsAndSavesIt() throws IOException {
        Playlist current = savedPlaylist(Playlist.Mode.SHUFFLE);
        // Adding a copy of the first item and reshuffling gives four items and a new shuffle
        // order; the expand must carry that order over, along with mode and repeat mode.
        current.items.add(current.items.get(0));
        current.shuffle();
        send("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio218595_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio218595_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio218595_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio218595_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        Playlist expanded = Audio218595_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Cendrawasih Merah", expanded.getItem(1).title);
        // The expanded playlist takes the old playlist's id as its audio folder.
        assertEquals(current.id, expanded.audioFolder);
        assertEquals(Playlist.Mode.SHUFFLE, expanded.mode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(current.shuffleOrder, expanded.shuffleOrder);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", system.lastBroadcast().getAction());

        // Reloading from disk after clearing shows that SAVE_AFTER_EXPANDING wrote the four-item
        // playlist.
        Audio218595_PlaylistManager.setCurrentPlaylist(null);
        load(86400000L);
        assertEquals(4, Audio218595_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void errorsAndCancellingAreReportedInTheStatus() {
        // With no current playlist and no extras, EXPAND fails with ERROR_EXPANDING and SAVE fails
        // with ERROR_SAVING.
        Audio218595_PlaylistManager.setCurrentPlaylist(null);
        send("EXPAND", new Intent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(BROADCAST + "ERROR", system.lastBroadcast().getAction());

        send("SAVE", new Intent());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", system.lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        savedPlaylist(Playlist.Mode.SEQUENTIAL);
        // CANCEL carries no extras; after it, the next load and the next expand each end in a
        // cancelled status.
        send("CANCEL", null);
        load(86400000L);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(BROADCAST + "ERROR", system.lastBroadcast().getAction());
        // Clearing first lets the count below show that the cancelled expand sends exactly one
        // broadcast.
        shadowOf(system.app).clearBroadcastIntents();
        send("EXPAND", new Intent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("one error for one cancelled expand", 1, shadowOf(system.app).getBroadcastIntents().size());
        // The cancelled requests leave the playlist that savedPlaylist made current in place, and
        // the error broadcast carries no FILENAME extra.
        assertNotNull(Audio218595_PlaylistManager.getCurrentPlaylist());
        assertNull(system.lastBroadcast().getStringExtra(EXTRA + "FILENAME"));
    }
}
