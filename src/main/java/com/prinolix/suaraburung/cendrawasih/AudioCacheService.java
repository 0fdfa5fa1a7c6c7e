/*
 * Runs an Android service that owns an in-memory audio cache map and coordinates the services
 * around it. It answers the cache store interface by delegating to that map, and it turns start
 * commands into requests to a downloader, a cache saver, a cache loader or a file delete task.
 * Results come back as broadcasts to three runtime receivers registered in onCreate. Those
 * receivers update item status and the loading or saving names, then send the service's own
 * broadcasts. Every status change on the map is broadcast and also passed to an optional outside
 * listener. A load aimed at a file that is being saved waits for that save to report back, and
 * onDestroy unregisters the receivers, saves the map to the last loaded file and drops it.
 */
package com.prinolix.suaraburung.cendrawasih;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The service implements the store interface itself, so bound clients can use it as the cache. The
 * map behind it is swapped when a load completes, so a reference taken to cache before then points
 * at the old map.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    private final Handler mainHandler = new Handler();
    /**
     * Delegate for all store calls. It starts as a fresh map, is replaced by the map parceled back
     * from a completed load, and becomes null in onDestroy. saveCache and the loaded-map handling
     * cast it to AudioCacheMap, so it must stay of that type.
     */
    AudioCacheStore cache;

    /**
     * Name of the file whose contents are in cache, set only when a load result is accepted.
     * onDestroy saves back to it, and while it is empty that final save does nothing.
     */
    String loadedFileName;
    /**
     * File whose load was requested while the same file was being saved. The saver receiver starts
     * that load once the save reports back, whatever the outcome.
     */
    String pendingLoadFileName;

    private boolean loading;
    private boolean saving;
    /**
     * Name of the file whose load is in flight. Loader broadcasts for any other name are ignored,
     * and a second load of the same name is skipped until this name is cleared.
     */
    private String loadingFileName;
    /**
     * Name of the file whose save is in flight. Saver broadcasts for other names are ignored, and
     * a load of this name is deferred through pendingLoadFileName.
     */
    private String savingFileName;

    /**
     * Optional outside listener. The map's listener wrapper calls it after broadcasting each
     * status change, so it hears nothing until onCreate or a completed load has attached that
     * wrapper.
     */
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Empty names mean that no file is loaded or pending. The loading and saving names stay null
     * until onCreate registers the receivers, and equals checks against a non-empty name treat
     * null as no match.
     */
    public AudioCacheService() {
        this.loadedFileName = "";
        this.pendingLoadFileName = "";
        this.cache = new AudioCacheMap();
    }

    /**
     * Each store method delegates to cache. The null checks matter because onDestroy sets cache to
     * null; after that, reads return empty defaults (an empty item, an empty path, NONE, false)
     * and writes are dropped.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        return cache != null ? cache.getCacheItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPriority(String key, int priority) {
        if (cache != null) cache.setPriority(key, priority);
    }

    @Override
    public final void setStatusWithPriority(String key, int priority, CacheItem.Status status) {
        if (cache != null) cache.setStatusWithPriority(key, priority, status);
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) cache.setStatus(key, status);
    }

    @Override
    public final void setFilePath(String key, String filePath) {
        if (cache != null) cache.setFilePath(key, filePath);
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) cache.setDownloaded(key, downloaded);
    }

    @Override
    public final boolean contains(String key) {
        return cache != null && cache.contains(key);
    }

    @Override
    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    @Override
    public final CacheItem.Status getStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    @Override
    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    @Override
    public final String generateFilePath(String key) {
        return cache != null ? cache.generateFilePath(key) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a binder built around this service instance, so they can call the
        // store methods, downloadAudio and deleteAudio directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The constructor's map is kept. A new one is made only if cache is null or the shared
        // EMPTY instance, so that shared placeholder never gets this service's listener or its
        // writes.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // Each status change is broadcast first and then passed on to the outside listener. The
        // listener field is read at call time, so a later setListener takes effect. A completed
        // load replaces this map and must attach the same wrapper again.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String filePath, CacheItem.Status status) {
                broadcastStatusChange(filePath, status);
                if (listener != null) {
                    listener.onStatusChanged(filePath, status);
                }
            }
        });

        // Register for download events
        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null, and onDestroy clears the
            // field. This filter covers the downloader's started, finished, cancelled and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.prinolix.suaraburung.cendrawasih.FileDownloader.broadcast.DOWNLOADED"
            );

            intentFilter.addAction("com.prinolix.suaraburung.cendrawasih.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.prinolix.suaraburung.cendrawasih.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.prinolix.suaraburung.cendrawasih.FileDownloader.broadcast.ERROR");
            // Adding the DEFAULT category does not stop broadcasts that carry no category from
            // matching. A filter only has to include every category the intent lists.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerPackageReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Register for saving events
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.prinolix.suaraburung.cendrawasih.AudioCacheSaver.broadcast.SAVED"
            );

            intentFilter.addAction("com.prinolix.suaraburung.cendrawasih.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.prinolix.suaraburung.cendrawasih.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerPackageReceiver(saverReceiver, intentFilter);
                // Registration resets the saving state, so no stale name can block or defer the
                // first save or load.
                saving = false;
                savingFileName = "";
            }
        }

        // Register for loading events
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.prinolix.suaraburung.cendrawasih.AudioCacheLoader.broadcast.LOADED"
            );

            intentFilter.addAction("com.prinolix.suaraburung.cendrawasih.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.prinolix.suaraburung.cendrawasih.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerPackageReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerPackageReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // From API 33 on, a runtime receiver must state whether it is exported. These receivers
        // accept only broadcasts sent within the app; before API 33 the app's own signature
        // permission, which senders must hold, does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only brings the service up, which runs onCreate and so registers the receivers.
        // SET_ITEM is accepted but does nothing.
        if (action.equals("com.prinolix.suaraburung.cendrawasih.AudioCache.action.START")) {
            // Empty
        } else if (action.equals("com.prinolix.suaraburung.cendrawasih.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty file name falls back to one default cache file. SAVE_CACHE
                // and LOAD_CACHE use the same default, so a default save and a default load meet
                // the same file.
                fileName = "com.prinolix.suaraburung.cendrawasih_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.prinolix.suaraburung.cendrawasih.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.prinolix.suaraburung.cendrawasih_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.prinolix.suaraburung.cendrawasih.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.prinolix.suaraburung.cendrawasih.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI");
            // Both flags default to false when the extras are absent. A plain DOWNLOAD therefore
            // reuses an existing cached file and does not autoplay.
            boolean overwrite = intent.getBooleanExtra("com.prinolix.suaraburung.cendrawasih.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prinolix.suaraburung.cendrawasih.extra.AUTOPLAY", false);
            downloadAudio(fromUri, overwrite, autoplay);
        } else if (action.equals("com.prinolix.suaraburung.cendrawasih.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI");
            // The boolean results of downloadAudio and deleteAudio are dropped here. Callers that
            // use start commands learn the outcome only from broadcasts.
            deleteAudio(fromUri);
        }

        // don't auto-restart when system resources become available
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cache is set to null. Their onReceive code uses cache
        // without a null check, so this order keeps them from running against a dropped map.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Saves the map to the file last loaded. The saver receiver is already unregistered, so
        // this service never hears the result. savingFileName was just cleared, so the duplicate
        // check cannot skip this save even if an earlier save of the same file is still running.
        saveCache(this.loadedFileName);

        if (this.cache != null) {
            // Detaching the listener stops later status changes on this map from reaching the
            // broadcast wrapper once the service is gone.
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    /**
     * Save the cache to a file
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (this.cache != null) {
                // A save of the file already being saved is skipped until the saver reports back.
                // A save of a different file starts at once and takes over savingFileName, so the
                // earlier save's result broadcasts are then ignored.
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    // This cast requires cache to be an AudioCacheMap, since only the map object
                    // is handed to the saver.
                    intent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
                    intent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME", filename);
                    saving = true;
                    savingFileName = filename;
                    startService(intent);
                }
            }
        }
    }

    /**
     * Load the cache from a file
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (this.cache != null) {
                // A load of the file being saved waits until the saver reports back. A repeat load
                // request for the file already loading is ignored until that load reports back and
                // clears loadingFileName.
                if (filename.equals(savingFileName)) {
                    // For example, while a save of cache.dat is running, a load of cache.dat only
                    // records it here. When SAVED for cache.dat arrives, the receiver clears
                    // savingFileName and calls loadCache again, and this time the loader is
                    // started.
                    pendingLoadFileName = filename;
                } else if (!filename.equals(loadingFileName)) {
                    // Start loader
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME", filename);
                    loading = true;
                    // The name is recorded before the loader starts, so the loader receiver
                    // accepts results only for this load.
                    loadingFileName = filename;
                    AudioCacheService.this.startService(intent);

                    // Clear pendingLoadFileName if it matches this file
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * @param fromUri URI of the online file
     * @return true on success; otherwise false
     */
    public final boolean downloadAudio(final String fromUri, boolean overwrite, boolean autoplay) {
        // Returns true when the request was handled: either an existing file was reused or a
        // download was started. It returns false for a null cache, an empty URI or no connection.
        // A true result says nothing about whether the download succeeds; that arrives later as
        // downloader broadcasts.
        if (this.cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite) {
                    // Reuse needs both a cached entry and its file on disk. An entry whose file
                    // has gone falls through to a fresh download.
                    if (this.cache.isCached(fromUri)) {
                        String filePath = this.cache.getFilePath(fromUri);
                        File destinationFile = new File(filePath);
                        if (destinationFile.exists()) {
                            // The item is marked READY, and ALREADY_IN_CACHE is sent with the
                            // stored path and the autoplay flag, so a receiver can play the
                            // existing file.
                            this.cache.setStatus(fromUri, CacheItem.Status.READY);
                            Intent doneIntent = new Intent();
                            doneIntent.setAction("com.prinolix.suaraburung.cendrawasih.AudioCache.broadcast.ALREADY_IN_CACHE");
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            doneIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI", fromUri);
                            doneIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.TO_PATH", filePath);
                            doneIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.AUTOPLAY", autoplay);
                            this.sendBroadcast(doneIntent);

                            return true;
                        }
                    }
                }

                if (NetworkUtils.isConnected()) {
                    // QUEUED is set before the downloader starts. The downloader's DOWNLOADING
                    // broadcast moves the item on later.
                    this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // Make sure our audio directory is ready
                    File cacheDir = new File(this.cache.getCacheDirPath());
                    // The result of mkdirs is ignored. It returns false when the directory already
                    // exists as well as on failure.
                    cacheDir.mkdirs();

                    // The path is generated and stored before the downloader starts. The
                    // downloader is given the stored value, so the entry and later broadcasts
                    // agree on the target file.
                    String filePath = this.cache.generateFilePath(fromUri);
                    this.cache.setFilePath(fromUri, filePath);

                    // Start download service
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI", fromUri);
                    intent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.TO_PATH", this.cache.getFilePath(fromUri));
                    intent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.AUTOPLAY", autoplay);
                    // The downloader is always told not to overwrite, whatever the caller passed.
                    // The caller's overwrite flag only decides whether an existing cached file is
                    // reused above.
                    intent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.prinolix.suaraburung.cendrawasih.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    AudioCacheService.this.startService(intent);

                    return true;
                } else {
                    return false;
                }
            }
        }

        // Error
        return false;
    }

    /**
     * @param fromUri URI of the online file
     * @return true on success; otherwise false
     */
    public final boolean deleteAudio(final String fromUri) {
        // Returns false for a null cache, an empty URI, no connection or a URI that is not cached.
        // Otherwise it returns true, even when nothing happens because the stored path is empty.
        // When the file exists, the result arrives later as a DELETED or ERROR broadcast.
        if (this.cache != null) {
            if (fromUri != null && fromUri.length() > 0 && NetworkUtils.isConnected()) {
                if (this.cache.isCached(fromUri)) {
                    final String filePath = this.cache.getFilePath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        final File file = new File(filePath);
                        if (file.exists()) {
                            // Deletion is handed to FileDeleteTask. Its callback updates the entry
                            // and broadcasts the result.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean deleted) {
                                    if (deleted) {
                                        // The service may be destroyed, and its cache gone, by now.
                                        if (cache != null) {
                                            cache.setDownloaded(fromUri, false);
                                            // The entry stays in the map, marked as not downloaded
                                            // and READY.
                                            cache.setStatus(fromUri, CacheItem.Status.READY);
                                        }

                                        broadcastDeleted(fromUri, filePath);
                                    } else {
                                        // The error message names the file path, and the URI goes
                                        // in the FILE extra.
                                        broadcastError(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            task.execute(filePath);
                        } else {
                            // A missing file is treated as already deleted. The entry is reset at
                            // once, and no DELETED broadcast is sent.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        // Error
        return false;
    }

    /**
     * Sends a generic error with an empty FILE extra and no message. It is used when a saver,
     * loader or downloader failure carries no usable detail.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.prinolix.suaraburung.cendrawasih.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * FILE carries the URI or file name that the error concerns, and ERROR_MESSAGE carries the
     * text.
     */
    final void broadcastError(final String filename, final String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.prinolix.suaraburung.cendrawasih.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FILE", filename);
        sendBroadcast(errorIntent);
    }

    final void broadcastDeleted(final String uri, final String filePath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.prinolix.suaraburung.cendrawasih.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI", uri);
        deletedIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.TO_PATH", filePath);
        sendBroadcast(deletedIntent);
    }

    /**
     * Both save and load cancellations use this. FILENAME tells which cache file was involved.
     */
    final void broadcastCancelled(final String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.prinolix.suaraburung.cendrawasih.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME", filename);
        sendBroadcast(cancelledIntent);
    }

    final void broadcastStatusChange(final String uri, final CacheItem.Status status) {
        // The status is sent as its enum name.
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.prinolix.suaraburung.cendrawasih.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.STATUS", status.name());
        statusIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FILE", uri);
        sendBroadcast(statusIntent);
    }

    /**
     * Sent by the loader receiver once a result matches the file whose load is in flight.
     */
    final void broadcastLoaded(final String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.prinolix.suaraburung.cendrawasih.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME", filename);
        sendBroadcast(loadedIntent);
    }

    /**
     * Sent by the saver receiver once a result matches the file whose save is in flight.
     */
    final void broadcastSaved(final String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.prinolix.suaraburung.cendrawasih.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME", filename);
        sendBroadcast(savedIntent);
    }

    //<editor-fold desc="Receivers">

    /**
     * BroadcastReceiver to receive file download events
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Only URIs that the current map holds are handled, so results for entries missing from a
         * newly loaded map are ignored. These are separate if checks, but each compares the same
         * action, so at most one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Download started
            if ("com.prinolix.suaraburung.cendrawasih.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        String filePath = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.TO_PATH");
                        // The item moves to DOWNLOADING, and the service sends its own DOWNLOADING
                        // broadcast with the target path from the downloader.
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.prinolix.suaraburung.cendrawasih.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.TO_PATH", filePath);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }

            // Download completed
            if ("com.prinolix.suaraburung.cendrawasih.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        String filePath = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.TO_PATH");
                        // The downloaded flag is set before the status, so anything triggered by
                        // the status change finds the flag already true.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.prinolix.suaraburung.cendrawasih.extra.AUTOPLAY", false);
                        broadcastDownloaded(fromUri, filePath, autoplay);
                    }
                }
            } else if ("com.prinolix.suaraburung.cendrawasih.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // Cancellation only updates the status. Unlike cancelled loads and saves,
                        // no cancelled broadcast is sent for downloads.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.prinolix.suaraburung.cendrawasih.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.ERROR_MESSAGE");
                        // A non-empty message gives an error tied to this URI. Otherwise the
                        // generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }

        /**
         * The autoplay flag is passed through from the downloader's broadcast, and downloadAudio
         * originally supplied it.
         */
        final void broadcastDownloaded(final String fromUri, final String filePath, final boolean autoplay) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.prinolix.suaraburung.cendrawasih.AudioCache.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadedIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.TO_PATH", filePath);
            downloadedIntent.putExtra("com.prinolix.suaraburung.cendrawasih.extra.AUTOPLAY", autoplay);
            sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Each outcome is accepted only for the name in savingFileName, so results of a superseded
     * save are ignored. Every accepted outcome clears savingFileName before calling loadCache for
     * a pending name. In the other order, loadCache would still see the file as being saved and
     * would defer it again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinolix.suaraburung.cendrawasih.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFileName = "";

                    // Check if another filename is waiting
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.prinolix.suaraburung.cendrawasih.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";

                    // Check if another filename is waiting
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.prinolix.suaraburung.cendrawasih.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Any detail from the saver is not forwarded; the generic error is broadcast
                    // instead.
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    // Check if another filename is waiting
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome is accepted only for the name in loadingFileName. Only LOADED changes the map;
     * cancel and error keep the current map and leave loadedFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinolix.suaraburung.cendrawasih.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // Assign cache object
                    loadedFileName = filename;
                    // The loaded map replaces the current one outright. Entries and statuses set
                    // on the previous map while the load was running are not carried over.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.prinolix.suaraburung.cendrawasih.extra.AUDIO_CACHE");

                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }

                    // The broadcast wrapper from onCreate was set on the previous map, so it is
                    // attached here again. Without it, status changes on the loaded map would go
                    // unreported.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.Status status) {
                            broadcastStatusChange(uri, status);
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });

                    broadcastLoaded(filename);
                    // Clearing loadingFileName last lets a new load of the same file start after
                    // this one has finished.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.prinolix.suaraburung.cendrawasih.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // A cancelled load leaves the current map and loadedFileName as they were, and
                    // only reports the cancellation.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.prinolix.suaraburung.cendrawasih.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    //</editor-fold>
}
