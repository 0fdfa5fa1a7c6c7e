/*
 * Tests the track info flow from a row's context menu: a ProgressDialog shows while a
 * TrackInfoTask fetches data, then an info dialog replaces it, or on failure only the progress
 * closes. Live streams use a local HttpServer whose /7.html handler answers with the page and
 * statusCode fields, and it can be held back by the answer latch. The ManagedDialogs shadow sends
 * showDialog and removeDialog to the real Activity code, so dismissal and rotation work as on a
 * device. statusPageRules tests ShoutcastStatus.parse alone.
 */
package com.prinolix.suaraburung.cendrawasih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {

    /**
     * The dialog texts join lines with the platform separator, so the expected strings are built
     * with it.
     */
    private static final String NL = System.lineSeparator();

    private final AppSystem system = new AppSystem();
    private Audio218595 activity;
    private HttpServer server;
    /**
     * The three fields are volatile because the server handler reads them on its own thread while
     * the test thread sets them.
     */
    private volatile int statusCode = 200;
    private volatile String page = "<html><body>3,1,10,100,2,128,Dawn chorus</body></html>";
    /**
     * A zero-count latch lets await return at once; the cancel test swaps in a count of one to
     * hold the response back.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);

    @After
    public void stopServer() {
        // Counting down first releases any handler still blocked in await before the server is
        // stopped.
        answer.countDown();
        if (server != null) server.stop(0);
    }

    @Test
    public void bundledTrackShowsTitleAndDescriptionAndHidesEmptyRows() {
        activity = system.launch();
        // Row 1 of the bundled playlist: title and description come from index 1 of the resource
        // arrays, and every artist, album, year and status row is hidden.
        requestTrackInfo(1);
        Dialog info = shownTrackInfo();

        String[] titles = activity.getResources().getStringArray(R.array.Audio218595_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio218595_track_descriptions);
        assertEquals(titles[1], text(info, R.id.title_text));
        assertEquals(descriptions[1], text(info, R.id.description_text));
        for (int id : new int[]{R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
                R.id.year_heading, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws IOException {
        launchWith(stream("a"));
        requestTrackInfo(0);
        Dialog info = shownTrackInfo();

        // The song title from the status page follows the track title after a blank line; the
        // fields map to current, online, peak, maximum, unique and bitrate, so 3,1,10,100,2,128
        // gives Online, 3 (2 unique), 10, 100 and 128 kbps.
        assertEquals("Live a" + NL + NL + "Dawn chorus", text(info, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 10" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void failingStreamServerShowsInfoWithoutStatusOnceThenOnlyClosesTheProgress() throws IOException {
        // A 500 answer makes the status fetch fail; the first failure still shows the dialog
        // without the status row and records the uri in lastBadHtml.
        statusCode = 500;
        AudioItem a = stream("a");
        AudioItem b = stream("b");
        launchWith(a, b);
        requestTrackInfo(0);
        Dialog info = shownTrackInfo();
        assertEquals("Live a", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(a.uri, activity.lastBadHtml);
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK and settling closes the info dialog and clears showingTrackInfo before the
        // second request.
        system.settle();
        assertFalse(activity.showingTrackInfo);

        Dialog progress = requestTrackInfo(1);
        // The progress closes from the background task's result, so the test waits for it; the
        // second failing stream shows no dialog.
        system.until(() -> !progress.isShowing());
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.pendingInfoTask);
        assertEquals(b.uri, activity.lastBadHtml);
    }

    @Test
    public void remoteFileWhoseMetadataCannotBeReadOnlyClosesTheProgress() throws IOException {
        // read by Robolectric's retriever, which makes no connection
        String uri = "http://127.0.0.1/bird.mp3";
        // Registering an exception for this data source makes the retriever fail on the uri, so
        // the task ends without showing info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        launchWith(new AudioItem(uri, "Bird", "", AudioItem.TrackType.REMOTE_FILE));
        Dialog progress = requestTrackInfo(0);
        system.until(() -> !progress.isShowing());
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.pendingInfoTask);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheStatusText() {
        // Every media source gets a 60000 ms duration and no preparation delay, so the tapped
        // track can be prepared by the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = system.launch();
        system.tapRow(0);
        String statusText = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        assertEquals("Cendrawasih Kuning Besar", statusText);
        requestTrackInfo(2);
        Dialog before = shownTrackInfo();
        String title = text(before, R.id.title_text);
        String description = text(before, R.id.description_text);

        // recreate destroys and rebuilds the activity; the new instance comes from the controller,
        // and its dialog must be a new one with the same texts.
        system.controller.recreate();
        system.settle();
        activity = system.controller.get();

        Dialog after = ShadowDialog.getLatestDialog();
        assertTrue(activity.showingTrackInfo && after != before && after.isShowing());
        assertEquals(title, text(after, R.id.title_text));
        assertEquals(description, text(after, R.id.description_text));
        assertEquals(statusText, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() throws IOException {
        // The latch holds the server's answer, so the task is still running when the progress is
        // cancelled; counting down afterwards lets it finish.
        answer = new CountDownLatch(1);
        launchWith(stream("a"));
        Dialog progress = requestTrackInfo(0);
        // The task is kept here because the activity clears pendingInfoTask once the task is done.
        TrackInfoTask<?, ?> task = activity.pendingInfoTask;

        progress.cancel();
        answer.countDown();
        // Waiting for FINISHED and then settling lets the main-thread cleanup run before the
        // checks.
        system.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        system.settle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingInfoTask);
        assertFalse(progress.isShowing() || activity.showingTrackInfo);
    }

    @Test
    public void statusPageRules() {
        // The first six comma fields must be integers, and everything after the sixth comma is the
        // song title; the trailing newline is dropped.
        ShoutcastStatus status = ShoutcastStatus.parse("3,1,10,100,2,128,Song\n");
        assertEquals(Arrays.asList(3, 1, 10, 100, 2, 128), Arrays.asList(status.currentListeners, status.online,
                status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate));
        assertEquals("Song", status.getSongTitle());
        // the body between the tags; the title keeps its commas
        status = ShoutcastStatus.parse("<html><body>0,0,1,50,0,64,Birds, live, at dawn</body></html>");
        assertEquals(50, status.maxListeners);
        assertEquals("Birds, live, at dawn", status.getSongTitle());

        // Empty input, only six fields, a body without fields and a non-numeric field each throw
        // IllegalArgumentException; the input doubles as the failure message.
        for (String bad : new String[]{"", "3,1,10,100,2,128", "<html><body>Not found</body></html>",
                "3,1,ten,100,2,128,Song"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> ShoutcastStatus.parse(bad));
        }
    }

    /**
     * Long-clicks the track's row and picks track info from its context menu.
     *
     * @return The progress dialog shown while the info is fetched.
     */
    private Dialog requestTrackInfo(int index) {
        system.row(index).performLongClick();
        // The first item of the context menu must read Track info; clicking it shows the progress
        // dialog before the fetch ends.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    private Dialog shownTrackInfo() {
        // Waits until the activity reports the info dialog as showing, then checks that no
        // progress dialog is still open.
        system.until(() -> activity.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing() && !(info instanceof ProgressDialog));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        return info;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Starts the app with a saved playlist of the given tracks, which the playlist manager loads.
     */
    private void launchWith(AudioItem... items) throws IOException {
        Playlist playlist = new Playlist.Builder("Audio218595/playlist_696913_667721_218595", "Test").build();
        playlist.items.addAll(Arrays.asList(items));
        // The playlist is written through Playlist.Cache to the file the app reads on launch, so
        // this must happen before system.launch.
        try (DataOutputStream out = new DataOutputStream(system.app.openFileOutput("Audio218595_playlist.json", 0))) {
            new Playlist.Cache(playlist).write(out);
        }
        activity = system.launch();
    }

    /**
     * @return A live stream served by the test's server, whose status page answers with the test's page.
     */
    private AudioItem stream(String name) throws IOException {
        // The server is created once and shared by every stream in the test; only /7.html is
        // served, so a stream's own path never answers.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/7.html", exchange -> {
                try {
                    // Waits up to 10 seconds for the latch; if interrupted, it restores the flag
                    // and answers anyway.
                    answer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                // The body is sent with whatever status code the test set, so a 500 still carries
                // the page.
                exchange.sendResponseHeaders(statusCode, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        return new AudioItem(uri, "Live " + name, "", AudioItem.TrackType.LIVE_STREAM);
    }

    /**
     * Lets the activity's managed dialogs (showDialog, removeDialog) work as on a device, where removing one
     * dismisses it and a rotation shows it again; Robolectric's own shadow only keeps them in a map.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The reflector's @Direct method calls Activity's own showDialog and bypasses this
            // shadow, so the real managed-dialog code runs.
            return reflector(Framework.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Framework.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Framework {

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
