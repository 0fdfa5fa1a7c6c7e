/*
 * Launches the app with a media player shadow in which every source lasts 2000 ms, except STREAM,
 * which fails with a server-died error 500 ms in. Tests act through rows, controls, menu items or
 * play intents sent straight to AudioService, then advance the main looper's clock through
 * AppSystem and check the current index, the player state and the title shown. The playlist
 * checked is the adapter's, so most checks follow the screen's view of playback while the service
 * is read for playing or stopped.
 */
package com.prinolix.suaraburung.cendrawasih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


/**
 * The rules playback rests on: repeat modes at a track's end, the shuffle order, the ends of the playlist, errors.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    /**
     * Matched by the media info provider below, which makes it the one source that fails.
     */
    static final String STREAM = "http://127.0.0.1/stream";

    AppSystem system;
    Audio218595 activity;
    AudioService service;
    Playlist playlist;

    @Before
    public void launch() {
        // Each MediaInfo gives a duration of 2000 ms and no preparation delay; this one also fails
        // at 500 ms.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 0);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> dataSource.equals(DataSource.toDataSource(STREAM))
                ? failing : new ShadowMediaPlayer.MediaInfo(2000, 0));
        system = new AppSystem();
        activity = system.launch();
        service = system.service(AudioService.class);
        // Taken from the adapter, so index and player state are what the screen shows.
        playlist = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    @Test
    public void anEndedTrackGoesOnStopsAfterTheLastOrWrapsWhenRepeatingAll() {
        // Row 2 plays its full 2000 ms and moves on to row 3; the next 2000 ms ends the last
        // track, which stops with the index kept at 3 and an empty title. With repeat-all, the end
        // of row 3 wraps to row 0 and keeps playing.
        system.tapRow(2);
        system.idleFor(2000);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        system.idleFor(2000);
        assertTrue(service.isStopped());
        assertEquals(AudioService.State.Stopped, playlist.playerState);
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals("", system.text(R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        system.tapRow(3);
        system.idleFor(2000);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertEquals("Cendrawasih Kuning Besar", system.text(R.id.track_title));
    }

    @Test
    public void shuffleOrderIsAppliedToTheServicePlaylistAndPlayedInOrder() {
        // A separate playlist with the same id and tracks goes to the service, so the test can
        // check that turning shuffle on gives it an equal but distinct shuffle order.
        Playlist copy = new Playlist.Builder(playlist.id, playlist.name).addTracks(
                activity.getResources().getStringArray(R.array.Audio218595_track_files),
                activity.getResources().getStringArray(R.array.Audio218595_track_titles), null,
                activity.getResources().getStringArray(R.array.Audio218595_track_types)).build();
        service.setPlaylist(copy);
        system.click(R.id.indicator_shuffle);
        assertEquals(Playlist.Mode.SHUFFLE, copy.mode);
        assertEquals(playlist.shuffleOrder, copy.shuffleOrder);
        assertNotSame(playlist.shuffleOrder, copy.shuffleOrder);

        // With no current track, play starts at the first track in shuffle order.
        assertEquals(-1, playlist.getCurrentIndex());
        system.click(R.id.play);
        // From no current track (-1), play goes to shuffleOrder[0], next to [1], a track's end to
        // [2] and prev back to [1].
        assertEquals((int) playlist.shuffleOrder.get(0), playlist.getCurrentIndex());
        system.click(R.id.next);
        assertEquals((int) playlist.shuffleOrder.get(1), playlist.getCurrentIndex());
        system.idleFor(2000);
        assertEquals((int) playlist.shuffleOrder.get(2), playlist.getCurrentIndex());
        system.click(R.id.prev);
        assertEquals((int) playlist.shuffleOrder.get(1), playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void previousAndNextStayAtTheEndsUnlessRepeatingAll() {
        // Prev at row 0 and next at row 3 keep the index; with repeat-all they wrap, 3 to 0 and 0
        // back to 3.
        system.tapRow(0);
        system.click(R.id.prev);
        assertEquals(0, playlist.getCurrentIndex());
        system.tapRow(3);
        system.click(R.id.next);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        system.click(R.id.next);
        assertEquals(0, playlist.getCurrentIndex());
        system.click(R.id.prev);
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals("Cendrawasih Botak", system.text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotPlaySendsItsErrorAndStops() {
        // An asset file that cannot be found fails as soon as it is played, while STREAM starts
        // playing as a stream and fails at 500 ms; both stop and show the error title.
        Playlist broken = new Playlist.Builder(playlist.id, playlist.name).addTracks(
                new String[]{"missing.wav", STREAM}, new String[]{"Missing", "Stream"}, null,
                new String[]{"ASSET", "REMOTE_FILE"}).build();
        service.setPlaylist(broken);
        play(0);
        assertTrue(service.isStopped());
        assertTrue(system.text(R.id.track_title).startsWith("Unable to play Missing"));

        play(1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        system.idleFor(500);
        assertTrue(service.isStopped());
        assertTrue(system.text(R.id.track_title).startsWith("Unable to play Stream"));
    }

    /**
     * Sends the service's play action with the track index as an extra, as a start intent, and
     * settles so AppSystem delivers it.
     */
    private void play(int index) {
        system.app.startService(new Intent(service.getPlayAction(), null, system.app, AudioService.class)
                .putExtra("com.prinolix.suaraburung.cendrawasih.extra.TRACK_INDEX", index));
        system.settle();
    }




}
