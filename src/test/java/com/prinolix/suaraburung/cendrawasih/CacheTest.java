/*
 * Drives the audio cache service against a local HTTP server to check downloading, saving,
 * loading, deleting, syncing and cancelling. Each test launches the app through AppSystem, which
 * also hands out the one AudioCacheService instance the app uses, then acts through service
 * intents, context menu items or direct calls and lets AppSystem settle the loopers before reading
 * the service's state, its files and its broadcasts. The server counts requests, serves every path
 * as audio/mpeg except paths ending in .html, and holds /slow paths half-sent until the test
 * releases them, which gives a download that stays in progress.
 */
package com.prinolix.suaraburung.cendrawasih;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of the extra keys the cache service and its broadcasts use; the tests append the key
     * name, such as FROM_URI or TO_PATH.
     */
    private static final String EXTRA = "com.prinolix.suaraburung.cendrawasih.extra.";
    /**
     * Body of each response; a finished download's file length is compared with its 20000 bytes,
     * and a /slow response writes it twice.
     */
    private static final byte[] SOUND = new byte[20000];

    /**
     * Counted down by the server once a /slow response has flushed its first part, so a test knows
     * the download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds a /slow response open until counted down; tearDown counts it down as well so no server
     * thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Requests the server has received, used to prove that a file already on disk is not fetched
     * again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private AppSystem system;
    private Audio218595 activity;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // The content type depends on the path alone: .html gets text/html and anything else
            // audio/mpeg, which lets one test check that an HTML page is refused.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A response length of 0 makes the server send the body chunked, so it can be written
            // in parts without a known size.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(SOUND);
                // For /slow paths the first part is flushed, the latch tells the test, and the
                // second part waits up to ten seconds for release.
                if (path.startsWith("/slow")) {
                    body.flush();
                    slowStarted.countDown();
                    release.await(10, SECONDS);
                    body.write(SOUND);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        system = new AppSystem();
        activity = system.launch();
        // Taken after launch so the tests work on the same instance the app binds to.
        cacheService = system.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Releases any response still held before the server stops without delay.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Puts a playlist of remote files at these server paths on the screen. */
    private void showRemoteTracks(String... paths) {
        // Each path becomes a full server URL, is used as its own title and is marked as a remote
        // file.
        String[] uris = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            uris[i] = url(paths[i]);
            types[i] = AudioItem.TrackType.REMOTE_FILE.name();
        }
        system.usePlaylist(uris, paths, types);
    }

    /**
     * Builds a context menu item with this group and item index and passes it to the activity,
     * which must report it handled; what each group does is shown only by the effects each test
     * checks.
     */
    private void selectContextItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    /**
     * Sends the cache service action with one extra, then settles so AppSystem delivers the intent
     * and the resulting work finishes before the test reads the result.
     */
    private void startCacheService(String action, String extra, String value) {
        Intent intent = new Intent("com.prinolix.suaraburung.cendrawasih.AudioCache.action." + action, null,
                system.app, AudioCacheService.class);
        system.app.startService(intent.putExtra(EXTRA + extra, value));
        system.settle();
    }

    /** @return The last broadcast of this AudioCache action (for this URI unless null), or null. */
    private Intent lastCacheBroadcast(String name, String uri) {
        // The scan runs to the end so the latest matching broadcast wins over older ones of the
        // same action.
        Intent last = null;
        for (Intent intent : shadowOf(system.app).getBroadcastIntents()) {
            if (("com.prinolix.suaraburung.cendrawasih.AudioCache.broadcast." + name).equals(intent.getAction())
                    && (uri == null || uri.equals(intent.getStringExtra(EXTRA + "FROM_URI")))) {
                last = intent;
            }
        }
        return last;
    }

    /** Hands the next started service intent to the live FileDownloader without waiting for its work. */
    private void deliverToDownloader() {
        // Unlike settle, this hands over one intent and runs no looper, so the test can act while
        // the download is still running; the intent must be for FileDownloader.
        Intent intent = shadowOf(system.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        system.service(FileDownloader.class).onStartCommand(intent, 0, 1);
    }

    @Test
    public void screenLoadsItsCacheAndSavesAnotherLoadedCollectionBeforeLoadingIt() {
        // At launch the screen has loaded its own cache file.
        assertEquals("Audio218595_cache.dat", cacheService.loadedFileName);

        startCacheService("LOAD_CACHE", "FILENAME", "Other_cache.dat");
        assertEquals("Other_cache.dat", cacheService.loadedFileName);
        // An entry put only in the other collection lets the test tell which collection is loaded
        // after the restart.
        cacheService.setStatus("other", CacheItem.Status.READY);

        // Stopping and restarting the activity makes the screen ask for its own cache again; the
        // test then expects the other collection saved to its file, its entry gone and no load
        // left pending.
        system.controller.stop();
        system.controller.restart();
        system.settle();

        assertEquals("Audio218595_cache.dat", cacheService.loadedFileName);
        assertEquals("", cacheService.pendingLoadFileName);
        assertFalse(cacheService.contains("other"));
        assertTrue(new File(system.app.getFilesDir(), "Other_cache.dat").exists());
    }

    @Test
    public void serviceIntentsDownloadSaveDeleteAndLoad() {
        String uri = url("/track.mp3");
        startCacheService("DOWNLOAD", "FROM_URI", uri);
        // The path is read once the download has settled; it must lie under the service's cache
        // directory and hold the whole body.
        File file = new File(cacheService.getFilePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cacheService.getStatus(uri));
        assertTrue(cacheService.isCached(uri));
        assertEquals(SOUND.length, file.length());
        assertTrue(file.getPath().startsWith(cacheService.getCacheDirPath()));

        // Priority 0 is set before saving so the loaded copy can be checked for it later.
        cacheService.setPriority(uri, 0);
        startCacheService("SAVE_CACHE", "FILENAME", "Saved_cache.dat");
        startCacheService("DELETE", "FROM_URI", uri);
        // The file may disappear only after further settling, so the test waits up to ten seconds
        // for it.
        system.until(() -> !file.exists());
        assertFalse(cacheService.isCached(uri));
        // After deletion the entry stays, back in READY and no longer cached, and the DELETED
        // broadcast names the removed path in TO_PATH.
        assertEquals(CacheItem.Status.READY, cacheService.getStatus(uri));
        assertEquals(file.getPath(), lastCacheBroadcast("DELETED", uri).getStringExtra(EXTRA + "TO_PATH"));

        // Loading the saved collection brings the entry back as it was when saved, downloaded,
        // with its path and priority 0, although its file has since been deleted.
        startCacheService("LOAD_CACHE", "FILENAME", "Saved_cache.dat");
        assertEquals("Saved_cache.dat", cacheService.loadedFileName);
        CacheItem item = cacheService.getCacheItem(uri);
        assertTrue(item.isDownloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(file.getPath(), item.filePath);
        assertEquals(0, item.priority);
    }

    @Test
    public void contextMenuDownloadsNowLaterAndNextThenDeletes() {
        showRemoteTracks("/now.mp3", "/later.mp3");
        String now = url("/now.mp3");
        String later = url("/later.mp3");

        // Group 18 on row 1 is expected to set later's priority to 0 at once; groups 11 and 12 on
        // rows 0 and 1 then start the two downloads, and the settle lets both finish.
        selectContextItem(18, 1);
        assertEquals(0, cacheService.getCacheItem(later).priority);
        selectContextItem(11, 0);
        selectContextItem(12, 1);
        system.settle();

        for (String uri : new String[]{now, later}) {
            assertEquals(CacheItem.Status.DOWNLOADED, cacheService.getStatus(uri));
            assertTrue(cacheService.isCached(uri));
            assertEquals(SOUND.length, new File(cacheService.getFilePath(uri)).length());
        }
        // Only the download from group 11 asks for autoplay; later is read with a default of true,
        // so its AUTOPLAY extra must be present and false. Afterwards now's priority is 1.
        assertTrue(lastCacheBroadcast("DOWNLOADED", now).getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertFalse(lastCacheBroadcast("DOWNLOADED", later).getBooleanExtra(EXTRA + "AUTOPLAY", true));
        assertEquals(1, cacheService.getCacheItem(now).priority);

        File file = new File(cacheService.getFilePath(now));
        // Group 19 on row 0 deletes only now's file; later stays cached.
        selectContextItem(19, 0);
        system.until(() -> !file.exists());
        assertFalse(cacheService.isCached(now));
        assertTrue(cacheService.isCached(later));
    }

    @Test
    public void contextMenuCancelsARunningDownload() throws InterruptedException {
        showRemoteTracks("/slow.mp3");
        String uri = url("/slow.mp3");

        // Starts the download but hands the FileDownloader intent over by hand, then waits until
        // the server has sent the first part.
        selectContextItem(11, 0);
        deliverToDownloader();
        assertTrue(slowStarted.await(10, SECONDS));
        // Running the main looper lets pending main-thread work run before the status is read as
        // DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, cacheService.getStatus(uri));

        // Group 13 sends a second intent to the same downloader while the first download is still
        // blocked; releasing the server afterwards lets the download end, and it must end as
        // CANCELLED with no file left.
        selectContextItem(13, 0);
        deliverToDownloader();
        release.countDown();
        system.until(() -> cacheService.getStatus(uri) == CacheItem.Status.CANCELLED);
        assertFalse(new File(cacheService.getFilePath(uri)).exists());
        assertFalse(cacheService.isCached(uri));
    }

    @Test
    public void syncTaskClearsTheDownloadOfAFileThatIsGone() throws IOException {
        // External storage is reported mounted; of two entries marked downloaded, only the first
        // gets a file on disk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] uris = activity.getResources().getStringArray(R.array.Audio218595_track_files);
        File kept = new File(cacheService.generateFilePath(uris[0]));
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        for (String uri : new String[]{uris[0], uris[1]}) {
            cacheService.setFilePath(uri, cacheService.generateFilePath(uri));
            cacheService.setDownloaded(uri, true);
        }

        // Restarting the activity is expected to clear the downloaded mark of the entry whose file
        // is missing and keep the other.
        system.controller.stop();
        system.controller.restart();
        system.until(() -> !cacheService.isCached(uris[1]));
        assertTrue(cacheService.isCached(uris[0]));
    }

    @Test
    public void downloadRulesAlreadyCachedExistingFileAndRefusedHtml() throws IOException {
        String uri = url("/cached.mp3");
        // The file is written at the path the service would generate and marked downloaded before
        // any request is made.
        File file = new File(cacheService.generateFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SOUND);
        cacheService.setFilePath(uri, file.getPath());
        cacheService.setDownloaded(uri, true);

        // Downloaded and its file there: READY at once, no request.
        assertTrue(cacheService.downloadAudio(uri, false, true));
        assertEquals(CacheItem.Status.READY, cacheService.getStatus(uri));
        assertEquals(file.getPath(), lastCacheBroadcast("ALREADY_IN_CACHE", uri).getStringExtra(EXTRA + "TO_PATH"));

        // Its file there but not marked downloaded: the downloader keeps the file.
        cacheService.setDownloaded(uri, false);
        assertTrue(cacheService.downloadAudio(uri, false, false));
        system.settle();
        assertEquals(CacheItem.Status.DOWNLOADED, cacheService.getStatus(uri));
        assertTrue(cacheService.isCached(uri));
        // Zero requests proves neither case fetched the file from the server.
        assertEquals(0, requests.get());

        // An HTML page served for a track is refused and leaves no file.
        String page = url("/page.html");
        assertTrue(cacheService.downloadAudio(page, false, false));
        system.settle();
        // The page is fetched once and refused for its text/html type; the ERROR broadcast names
        // the URI in FILE and its message mentions the type.
        assertEquals(1, requests.get());
        assertEquals(CacheItem.Status.ERROR, cacheService.getStatus(page));
        assertFalse(cacheService.isCached(page));
        assertFalse(new File(cacheService.getFilePath(page)).exists());
        Intent error = lastCacheBroadcast("ERROR", null);
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void loadRulesStaleResultIgnoredUnreadableFileIsAnErrorAndLoadWaitsForTheSave() throws IOException {
        // A LOADED broadcast for a file the service did not ask to load is ignored: the loaded
        // name stays the screen's cache and the stale entry never arrives.
        AudioCacheMap stale = new AudioCacheMap();
        stale.setStatus("stale", CacheItem.Status.READY);
        Intent loaded = new Intent("com.prinolix.suaraburung.cendrawasih.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", "Stale_cache.dat")
                .putExtra(EXTRA + "AUDIO_CACHE", stale);
        system.app.sendBroadcast(loaded);
        system.settle();
        assertEquals("Audio218595_cache.dat", cacheService.loadedFileName);
        assertFalse(cacheService.contains("stale"));

        // Writes a short file the loader cannot read back; loading it must keep the current
        // collection and send an ERROR broadcast with an empty FILE extra.
        try (FileOutputStream output = system.app.openFileOutput("Broken_cache.dat", 0)) {
            output.write(new byte[]{0, 0, 0, 1, 42});
        }
        startCacheService("LOAD_CACHE", "FILENAME", "Broken_cache.dat");
        assertEquals("Audio218595_cache.dat", cacheService.loadedFileName);
        assertEquals("", lastCacheBroadcast("ERROR", null).getStringExtra(EXTRA + "FILE"));

        cacheService.setStatus("saved", CacheItem.Status.READY);
        // Save and load of the same file run with no settle between them: the load is held as
        // pending until the save finishes, then runs and brings the saved entry back.
        cacheService.saveCache("Saved_cache.dat");
        cacheService.loadCache("Saved_cache.dat");
        assertEquals("the load waits for the save", "Saved_cache.dat", cacheService.pendingLoadFileName);
        system.settle();
        assertEquals("Saved_cache.dat", cacheService.loadedFileName);
        assertTrue(cacheService.contains("saved"));
    }
}
