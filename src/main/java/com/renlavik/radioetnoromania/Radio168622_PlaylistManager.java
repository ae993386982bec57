/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Every step also writes a PlaylistStatus into private
 * SharedPreferences, which the static getStatus helpers read back for other components. A
 * successful load or expand stores its playlist in the static sharedPlaylist. A later expand or
 * save works on whatever sharedPlaylist holds at that moment. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it flags the current loader or expander, and
 * onHandleIntent checks those flags after the work returns.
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

public class Radio168622_PlaylistManager extends IntentService {
	/**
	 * All action strings share this prefix, and getActionPrefix exposes it to callers.
	 */
	private static final String ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio168622.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.renlavik.radioetnoromania.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A load without this extra gets a one-day limit (86400000 ms), and a value of 0 or less turns
	 * the age check off.
	 */
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String PREFERENCES_NAME = "com.renlavik.radioetnoromania.Radio168622.PlaylistManager";
	private static final String PREFERENCE_NAME_STATUS = "STATUS";
	/**
	 * These fields are volatile because onStartCommand writes their state from the main thread
	 * while onHandleIntent runs them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only a CANCEL intent sets this; it is checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * This in-memory copy of the persisted status is what broadcastError and the not-loaded
	 * broadcast report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The field is static, so the playlist outlives a single intent and is visible through
	 * getSharedPlaylist within the process.
	 */
	private static Playlist sharedPlaylist;
	
	static PlaylistStatus getStatus(ContextWrapper preferencesContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = preferencesContext.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if ((null != preferences) && preferences.contains(PREFERENCE_NAME_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper preferencesContext) {
		PlaylistStatus status = getStatus(preferencesContext);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper preferencesContext) {
		PlaylistStatus status = getStatus(preferencesContext);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper preferencesContext) {
		return getStatus(preferencesContext) == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	public Radio168622_PlaylistManager() {
		super("Radio168622_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the saved file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadFileIntent = new Intent(ACTION_LOAD, null, context, Radio168622_PlaylistManager.class);
		loadFileIntent.putExtra(EXTRA_FILENAME, filename);
		loadFileIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadFileIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel reaches the running load or
		// expansion instead of waiting behind it.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The loader field is also used for saving, so the SAVING check keeps a save in progress
		// from being cancelled.
		if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilis);
				// Cancellation wins even when a playlist came back, and it is reported as
				// CANCELLED_LOADING.
				if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (null != playlist) {
					if (null != playlist) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast so that receivers calling
						// getSharedPlaylist already see it.
						sharedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist left behind, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoaded);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist result = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = sharedPlaylist;
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four ids must be supplied, because a missing one reads as 0, which
				// getStringArray rejects by throwing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean saveAfterExpanding;
				// Both a non-empty filename and the flag are needed; a null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (null != playlist) {
					Resources resources = getResources();
					if (null != resources) {
						// The expander is kept in a field so a CANCEL can reach it, and it copies
						// the loaded playlist's id, title and metadata.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (null != expander) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.genre = playlist.genre;
							result = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion takes precedence over a built result.
				if ((null != expander) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (null != result) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notified with the expanded playlist.
					AudioService.onPlaylistExpanded(result);
					if (null != result) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the shared playlist means a later ACTION_SAVE writes the
						// expanded version.
						sharedPlaylist = result;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(result, savePlaylistFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever sharedPlaylist holds; if it is null, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, savePlaylistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelled will have already been set by onStartCommand()
			}
		}
	}
		
	/**
	 * Returns the playlist only when the saved file is new enough. For example, with maxAge
	 * 86400000, a file 3600000 ms old gives FRESH. A file 90000000 ms old, or one whose timestamp
	 * lies after now, gives STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Age is measured from when the request started, not from when loading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING for the caller to
				// resolve.
				if (loader.isCancelled() || loader.isCancelling()) {
					// cancelled
				}
				else {
					long difference = now - loader.timestamp;
					if ((maxAgeMilis <= 0L) || ((difference >= 0L) && (difference <= maxAgeMilis))) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean errorSaving = true;
		if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field for the save is why onDestroy checks for SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					errorSaving = false;
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
		// A null playlist, a null or empty filename, or an IOException all end here, in
		// ERROR_SAVING with the filename.
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// persisted so that getStatus() can read it from other components
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(PREFERENCE_NAME_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries the current status, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
