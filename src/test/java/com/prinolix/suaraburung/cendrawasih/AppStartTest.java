/*
 * Launches the app through AppSystem, as the launcher would, and checks the first screen: the
 * toolbar title, one playlist row per entry of the track titles array in the same order, every
 * playback control shown with pause hidden, and the playlist status read back as SAVED.
 */
package com.prinolix.suaraburung.cendrawasih;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheScreenWithItsTracksAndControls() {
        AppSystem system = new AppSystem();
        Audio218595 activity = system.launch();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Suara Cendrawasih", toolbar.getTitle().toString());

        String[] titles = activity.getResources().getStringArray(R.array.Audio218595_track_titles);
        // The recycler view's first child is taken as the container of the rows, so its child
        // count and each row's text are compared with the titles array index by index.
        ViewGroup rows = (ViewGroup) activity.recyclerView.getChildAt(0);
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i)).getText().toString());
        }

        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.time_current, R.id.time_total, R.id.track_title}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Play is among the visible controls checked above, while pause starts hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(PlaylistStatus.SAVED, Audio218595_PlaylistManager.readStatus(activity));
    }
}
