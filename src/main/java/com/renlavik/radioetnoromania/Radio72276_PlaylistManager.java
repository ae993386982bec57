/*
 * Loads, expands and saves a playlist on an IntentService worker thread, handling one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus in
 * the volatile field and in a private SharedPreferences file, so the static helpers can read
 * progress from any ContextWrapper. The loaded or expanded playlist is kept in a static field that
 * callers reach through getCurrentPlaylist and setCurrentPlaylist. Expand and save both work on
 * that field, so a successful load or a setCurrentPlaylist call must come before them. Cancel
 * intents are acted on in onStartCommand on the main thread, because queued intents only run after
 * the current one finishes.
 */
package com.renlavik.radioetnoromania;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio72276_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander are kept in fields so that onStartCommand and onDestroy, on the main
	 * thread, can reach work in flight on the worker thread and cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never reset in this instance. onHandleIntent checks it after
	 * a load and before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance, which stops itself once its intent queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio72276_PlaylistManager() {
		super("Radio72276_PlaylistManager");
	}
	
	/**
	 * The max age of 0 makes loadPlaylist skip the age test. Any file that loads without failing
	 * or being cancelled then comes back as FRESH.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(Radio72276_PlaylistManager.ACTION_LOAD, null, context, Radio72276_PlaylistManager.class);
		i.putExtra(Radio72276_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Radio72276_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Actions
	 */
	public static final String ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio72276.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras
	 */
	public static final String EXTRA_FILENAME = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME";
	/**
	 * When this extra is absent, onHandleIntent uses 86400000 ms, which is one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID"; 
	public static final String EXTRA_FILES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcasts
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Reads the status that setStatus wrote to the same preferences file and key. Returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.renlavik.radioetnoromania.Radio72276.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * EXPANDING counts here and in isSaving, so both helpers report true while an expand runs.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}
		
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return Radio72276_PlaylistManager.ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio72276_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio72276_PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every result and error broadcast goes through this instance, so it must exist before
		// onHandleIntent runs.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running job. The cancel intent is still passed to super, so it
	 * also reaches onHandleIntent later, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Leads to onDestroy, which repeats the cancellation for any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a write in progress is not marked cancelled.
		// Otherwise the loader is cancelled only while it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The age is the current time minus the time the loader records. With the default
				// one-day limit, a file written two hours ago has an age of 7200000 and is FRESH.
				// A file written 25 hours ago is STALE, and the method returns null. A negative
				// age also gives STALE unless maxAgeMillis is 0 or less.
				long timestamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				long age = timestamp - playlistLoader.timestamp;
				// A cancelled load returns null and leaves the status as it was, so the caller can
				// report the cancellation itself; a failed one sets ERROR_LOADING.
				if (playlistLoader.isCancelled()) {
					// don't change status to STALE in case loading was cancelled
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and an
	 * error broadcast, the same as an IOException. A successful save returns early, so the lines
	 * after this block run only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// set status to saving
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. Because the status is already SAVING, onDestroy will not
			// mark this loader cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				// set status to saved
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the status is on disk before the caller sends its broadcast.
	 * The file name and key must match the ones getStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.renlavik.radioetnoromania.Radio72276.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS is taken from the current field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// A load moves the status from LOADING to one of FRESH, STALE, NOT_FOUND,
			// ERROR_LOADING or CANCELLED_LOADING.
			if (ACTION_LOAD.equals(action)) {
				// set status to LOADING
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					// set status to invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);	
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over any result. The expander field may still
					// hold an expander from an earlier expand in this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// set status to CANCELLED
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// This branch covers stale, missing and failed files. The EXTRA_STATUS extra
					// tells receivers which of these happened.
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when a load succeeds. A failed load
						// keeps the previous playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set status to EXPANDING
				setStatus(PlaylistStatus.EXPANDING);
				// get current playlist
				Playlist expandedPlaylist = null;
				// The expand works on whatever the last load, expand or setCurrentPlaylist call
				// left here.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each resource ID defaults to 0 when its extra is missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String initialFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A save follows the expand only when the flag is true and the filename is not
				// empty.
				final boolean saveAfterExpanding = (!"".equals(initialFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					// set status to CANCELLED
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Expand playlist
						playlistExpander = new Playlist.PlaylistExpander(
								playlist.id, 
								playlist.title);
						if (playlistExpander != null) {
							// The four arrays go to addTracks in the order files, titles,
							// descriptions, track types.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the source playlist's metadata so the expanded playlist keeps
							// it.
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.description = playlist.description;
							playlistExpander.genre = playlist.genre;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked after build and takes precedence over a built playlist.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					// set status to CANCELLED
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// Set status to EXPANDED
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which currentPlaylist is also
					// set to just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					// The save uses the expanded playlist, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, initialFilename);
					}						
				} else {
					// Set status to ERROR_EXPANDING
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
}
