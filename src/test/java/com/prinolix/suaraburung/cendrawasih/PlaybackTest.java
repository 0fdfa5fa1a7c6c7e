/*
 * Launches the app with every media source lasting 2000 ms and drives it through the screen: row
 * taps, play, pause, previous and next, the seek bar, the shuffle and repeat indicators, and the
 * options and context menus. After each action AppSystem settles the loopers, and idleFor moves
 * the main looper's clock on so playback and timers can run. Results are read from AudioService,
 * the views' text, visibility and drawables, the latest toast, the activity's shared preferences
 * and the share intent the activity starts.
 */
package com.prinolix.suaraburung.cendrawasih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;


/**
 * Playback as a user runs it on the screen: rows, controls, seek bar, options and context menus.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    AppSystem system;
    Audio218595 activity;
    AudioService service;

    @Before
    public void launch() {
        // Sources of 2000 ms give a total time of 0:02 and let one idleFor(2000) reach a track's
        // end.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        system = new AppSystem();
        activity = system.launch();
        service = system.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysItOnTheControls() {
        // Tapping a row shows pause in place of play, sets the seek bar's maximum to the duration
        // and, after 1000 ms, gives a progress of at least 1000 and a current time of 0:01.
        system.tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Cendrawasih Merah", system.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals("0:02", system.text(R.id.time_total));
        system.idleFor(1000);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", system.text(R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayResumesAndMenuStopStops() {
        // After a second of play, pause holds the position; while paused the current time hides
        // after 500 ms and shows again after another 500 ms.
        system.tapRow(0);
        system.idleFor(1000);
        system.click(R.id.pause);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View currentTime = activity.findViewById(R.id.time_current);
        system.idleFor(500);
        assertEquals(View.INVISIBLE, currentTime.getVisibility());
        system.idleFor(500);
        assertEquals(View.VISIBLE, currentTime.getVisibility());

        system.click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= pausedAt);
        // Tapping the row already playing does not restart it: the position stays at or past the
        // paused one.
        system.tapRow(0);
        assertTrue(service.getPosition() >= pausedAt);
        assertEquals("Cendrawasih Kuning Besar", system.text(R.id.track_title));

        // Stop from the options menu resets the position to -1, clears the title and shows play
        // again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        system.settle();
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals("", system.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextMoveThroughTheService() {
        // Next from row 1 plays row 2, and prev returns to row 1.
        Playlist playlist = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
        system.tapRow(1);
        system.click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Cendrawasih Raja", system.text(R.id.track_title));
        system.click(R.id.prev);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Cendrawasih Merah", system.text(R.id.track_title));

        // While the service plays another playlist only the screen's playlist moves.
        service.setPlaylist(new Playlist.Builder("other", "Other").build());
        // Starting at index 1, two nexts reach 3 and one prev returns to 2.
        system.click(R.id.next);
        system.click(R.id.next);
        assertEquals(3, playlist.getCurrentIndex());
        system.click(R.id.prev);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        system.tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as a drag to 1500 would, with fromUser set to true;
        // progress then reads 1500 and the time 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        system.settle();
        assertTrue(service.getPosition() >= 1500);
        assertEquals(1500, seekBar.getProgress());
        assertEquals("0:01", system.text(R.id.time_current));
    }

    @Test
    public void shuffleTurnsOnFromTheIndicatorAndOffFromTheMenu() {
        // The shuffle indicator turns shuffle on with a toast, SHUFFLE as the service mode and the
        // PLAYLIST_MODE preference, and the menu's shuffle-on item checked; the menu's off item
        // undoes all of it and puts back the plain shuffle icon.
        system.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Mode.SHUFFLE, service.getPlaylistMode());
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertTrue(checkedInOptionsMenu(R.id.shuffle_mode_on));

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.Mode.SEQUENTIAL, service.getPlaylistMode());
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
        assertTrue(checkedInOptionsMenu(R.id.shuffle_mode_off));
        assertEquals(R.drawable.ic_shuffle_black_24dp, indicatorDrawable(R.id.indicator_shuffle));
    }

    @Test
    public void repeatCyclesOnTheIndicatorAndMenuAndAnEndedTrackFollowsIt() {
        // One tap of the repeat indicator moves to repeating one track, so the last row restarts
        // at its end with a position under 1000 ms; a second tap moves to all tracks, and the
        // menu's off item sets OFF.
        system.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, indicatorDrawable(R.id.indicator_repeat));
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        assertTrue(checkedInOptionsMenu(R.id.repeat_mode_single));
        system.tapRow(3);
        system.idleFor(2000);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 1000);
        assertEquals("Cendrawasih Botak", system.text(R.id.track_title));

        system.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, indicatorDrawable(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("OFF", preference("REPEAT_MODE"));
        assertTrue(checkedInOptionsMenu(R.id.repeat_mode_off));
    }

    @Test
    public void shareSendsWhatIsPlayingAndTheChosenTrack() {
        // Share from the options menu names the playing row 2; a context item in group 4 on row 1
        // shares that row instead.
        system.tapRow(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Cendrawasih Raja", sharedText());

        RoboMenuItem share = new RoboMenuItem(1);
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        assertEquals("Listening to Cendrawasih Merah", sharedText());
    }

    /**
     * Takes the next activity the screen started and checks it is a plain-text send before
     * returning its text.
     */
    private String sharedText() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }





    /**
     * Reads a string the activity keeps in its preferences file, or null when the key is absent.
     */
    private String preference(String key) {
        return activity.getSharedPreferences("com.prinolix.suaraburung.cendrawasih.AudioActivity",
                Context.MODE_PRIVATE).getString(key, null);
    }

    private int indicatorDrawable(int id) {
        // Returns the resource id the indicator's drawable was made from, so the test can tell
        // which icon shows.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean checkedInOptionsMenu(int id) {
        // Builds a fresh menu through a PopupMenu and lets the activity fill and prepare it, so
        // the checked item reflects the mode the activity holds.
        Menu menu = new PopupMenu(activity, activity.recyclerView).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }
}
