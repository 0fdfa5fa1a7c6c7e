/*
 * An IntentService that loads, expands and saves a Playlist one request at a time on its worker
 * thread, and reports each outcome by broadcast. onHandleIntent dispatches on the LOAD, EXPAND and
 * SAVE actions. LOAD reads a Playlist.Cache from a private file and rejects it when it is older
 * than a maximum age. EXPAND rebuilds the current playlist with tracks from string-array resources
 * and can save the result, and SAVE writes the current playlist to a private file. The static
 * currentPlaylist carries results between requests, and every status change is committed to
 * private SharedPreferences so the static queries can read it from any context.
 */
package com.prinolix.suaraburung.cendrawasih;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218595_PlaylistManager extends IntentService {
	
	/**
	 * Fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile Playlist.Cache cache;
	private volatile Playlist.Builder builder;
	/**
	 * Once set by a CANCEL intent it stays true for the rest of this instance, so any later LOAD
	 * or EXPAND queued in the same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the result survives the service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	/* **************************************************
	 * CONSTRUCTOR(S)
	************************************************** */
	
	public Audio218595_PlaylistManager() {
		super("Audio218595_PlaylistManager");
	}

	/* **************************************************
	 * GETTERS AND SETTERS
	************************************************** */	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is converted
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * @return TRUE if the stored status is EXPANDING, FALSE otherwise.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving are
	 * both true.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/* **************************************************
	 * OVERRIDDEN METHODS
	************************************************** */	
	
	@Override
	public void onCreate() {		
		super.onCreate();
	}

	/**
	 * While status is SAVING the cache holds a write in progress, so only a load's cache is marked
	 * cancelled; the builder is cancelled whenever it is pending or running.
	 */
	@Override
	public void onDestroy() {
		
		// Cancel a pending or running load unless a save is in progress.
		if (status != PlaylistStatus.SAVING && cache != null && 
			 (cache.state == Playlist.Cache.State.PENDING ||
			  cache.state == Playlist.Cache.State.RUNNING)) {
			cache.state = Playlist.Cache.State.CANCELLED;
		}
		
		if (builder != null && 
			 (builder.state == Playlist.Builder.State.PENDING || 
			  builder.state == Playlist.Builder.State.RUNNING)) {
			builder.cancel();
		}
			
		super.onDestroy();
	}
	
	/**
	 * CANCEL is acted on here, on the calling thread, because onHandleIntent handles intents one
	 * at a time and would see it only after the running job ended; super still queues the intent,
	 * and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			String action = intent.getAction();
			if ("com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				// Cancel the cache and the builder
				if (cache != null) {
					cache.state = Playlist.Cache.State.CANCELLED;
				}
				
				if (builder != null) {
					builder.cancel();
				}
								
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		
		if ("com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.action.LOAD".equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.FILENAME");
			// With no extra the maximum age is one day.
			final long maxAge = intent.getLongExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled || 
					(cache != null && cache.isCancelled()) ||
					(builder != null && builder.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (playlist == null) {
					// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the cache failed or was cancelled without
					// an exception; it is sent so receivers can tell why.
					Intent altIntent = new Intent();
					altIntent.setAction("com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					altIntent.addCategory(Intent.CATEGORY_DEFAULT);
					altIntent.putExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.STATUS", status.name());
					altIntent.putExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(altIntent);

				} else if (playlist != null) {
					if (playlist != null) {
						Intent altIntent = new Intent();
						altIntent.setAction("com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.PLAYLIST_LOADED");
						altIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so a receiver calling getCurrentPlaylist
						// gets the new playlist; FRESH was already stored by loadPlaylist.
						currentPlaylist = playlist;
						altIntent.putExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(altIntent);
					}
				}
			
			} else {
				// Reached for a null or empty filename.
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		
		} else if ("com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.action.EXPAND".equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			
			Playlist expandedPlaylist = null;
			
			if (playlist != null) {
				String playlistId = playlist.id;
				
				String[] fileNames = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;

				// unpack resources
				int filesResId = intent.getIntExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.FILENAME");
				
				// doSave only if filename is not empty and the
				// save-after-expanding extra is true
				boolean doSave = false;
				// A null filename passes this check; savePlaylist then reports ERROR_SAVING for
				// it.
				if (!"".equals(filename)) {
					doSave = intent.getBooleanExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}	
				
				// Checked before any resources are read, so a CANCEL that arrived earlier skips
				// the build entirely.
				if (cancelled) {
					// stop even before we get a chance to do anything
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				
				else if (playlist != null) {
					Resources res = this.getResources();
					if (res != null) {	
						
						// Assigned to the field before the build so a CANCEL or onDestroy can
						// reach it; the new playlist keeps the old id, name, mode, repeat mode,
						// shuffle order and options, with the tracks from the four resource
						// arrays.
						builder = new Playlist.Builder(playlist.id, playlist.name);
						
						if (builder != null) {
							fileNames = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							
							builder.mode = playlist.mode;
							builder.repeatMode = playlist.repeatMode;
							builder.shuffleOrder = playlist.shuffleOrder;
							builder.options = playlist.options;
							expandedPlaylist = builder.addTracks(fileNames, titles, 
									descriptions, trackTypes).build();
						}
					}
				}
		
				// As with LOAD, cancellation wins over a null result.
				if (cancelled || (builder != null && builder.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (expandedPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				
				} else if (expandedPlaylist != null) {				
					// When doSave is set, savePlaylist then moves the stored status on to SAVING
					// and then SAVED or ERROR_SAVING.
					updateStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent altIntent = new Intent();
						altIntent.setAction("com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						altIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						altIntent.putExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(altIntent);
					}
					
					if (doSave) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if ("com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.action.SAVE".equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.FILENAME");
			// With no current playlist, or a null or empty filename, this reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		
		} else if ("com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.action.CANCEL".equals(action)) {
			// do nothing, this is dealt with in onStartCommand already
		}		
	}
	
	/* **************************************************
	 * PRIVATE HELPER METHODS
	************************************************** */	
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		boolean isStale = false;
		long age = 0;
		
		// Stored in the field before loading so a cancel can mark it while load runs.
		cache = new Playlist.Cache();
		if (cache != null) {
			try {
				// Taken before load, so the time spent reading does not add to the age.
				long current = System.currentTimeMillis();
				cache.load(this, filename);
				if (!cache.isCancelled() && 
					 (cache.state != Playlist.Cache.State.FAILED)) {
					age = current - cache.timestamp;
					if (maxAge > 0 && 
						(age < 0 || age > maxAge)) {
						isStale = true;
					}
					
					if (!isStale) {
						result = new Playlist(cache, this);
					}				
				}
			
			} catch (FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			
			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Only FRESH or STALE is set here; other outcomes keep the status set in the catch blocks
		// or by the caller.
		if (result != null) {
			updateStatus(PlaylistStatus.FRESH);
		
		} else if (isStale) {
			updateStatus(PlaylistStatus.STALE);
		
		}
		
		return result;
	}
	
	/**
	 * Writes source to a private file through a new cache and broadcasts PLAYLIST_SAVED only after
	 * the stream has been flushed and closed. Every failure, including bad arguments, falls
	 * through to the ERROR_SAVING report at the end.
	 */
	private void savePlaylist(Playlist source, String filename) {
		if (source != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			cache = new Playlist.Cache(source);
			try {
				if (cache != null) {
					DataOutputStream f = null;
					// Marked RUNNING so onDestroy and CANCEL see the write as active.
					cache.state = Playlist.Cache.State.RUNNING;
					try {
						f = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
						cache.write(f);
						cache.state = Playlist.Cache.State.COMPLETED;
					} catch (IOException ex) {
						cache.state = Playlist.Cache.State.FAILED;
						throw ex;
					} finally {
						// The stream is flushed and closed even after a failed write or flush; an
						// IOException from flush or close is caught by the outer handler and also
						// reports ERROR_SAVING.
						if (f != null) {
							try {
								f.flush();
							} finally {
								f.close();
							}
						}
					}
					
					updateStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				// Skips the error report at the end, which is reached only on a failure.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the static readers see the new status as soon as this
	 * returns; the field copy is what the broadcasts send.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
		   		editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell a cancellation from an error; filename and
	 * playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent altIntent = new Intent();
		altIntent.setAction("com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.ERROR");
		altIntent.addCategory(Intent.CATEGORY_DEFAULT);
		altIntent.putExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			altIntent.putExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			altIntent.putExtra("com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(altIntent);
	}
}
