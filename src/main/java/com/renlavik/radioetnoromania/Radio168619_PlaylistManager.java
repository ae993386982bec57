package com.renlavik.radioetnoromania;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service used to load, expand and save playlists in the background.
 */
public class Radio168619_PlaylistManager extends IntentService {
	/**
	 * Prefix used for actions and broadcasts.
	 */
	private static final String prefix = "com.renlavik.radioetnoromania.Radio168619.PlaylistManager.";

	/**
	 * Prefix used for intent extras.
	 */
	private static final String EXTRA_PREFIX = "com.renlavik.radioetnoromania.PlaylistManager.";

	/**
	 * Name of the shared preferences file holding the playlist status.
	 */
	private static final String PREFS_NAME = "com.renlavik.radioetnoromania.Radio168619.PlaylistManager";

	/**
	 * Preference key for playlist status.
	 */
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Currently loaded playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Action to load an existing playlist from a local file.
	 */
	private static final String ACTION_LOAD = prefix + "action.LOAD";

	/**
	 * Broadcast sent when a playlist has been successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent when a playlist could not be successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action to create an expanded version of the currently loaded playlist.
	 */
	private static final String ACTION_EXPAND = prefix + "action.EXPAND";

	/**
	 * Broadcast sent when the currently loaded playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent when the currently loaded playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent when an error occurs loading, expanding or saving a
	 * playlist.
	 */
	public static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

	/**
	 * Action to save the currently loaded playlist.
	 */
	private static final String ACTION_SAVE = prefix + "action.SAVE";

	/**
	 * Action to cancel the current operation.
	 */
	private static final String ACTION_CANCEL = prefix + "action.CANCEL";

	/**
	 * Intent extra used to pass a playlist filename.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Intent extra used to pass a playlist identifier.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Intent extra used to pass the maximum time to allow a cached copy of a
	 * playlist to be considered fresh when loading it.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Intent extra used to pass the id of the resource used for an expanded
	 * playlist file array.
	 */
	private static final String EXTRA_FILES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * Intent extra used to pass the id of the resource used for an expanded
	 * playlist item title array.
	 */
	private static final String EXTRA_TITLES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/**
	 * Intent extra used to pass the id of the resource used for an expanded
	 * playlist item description array.
	 */
	private static final String EXTRA_DESCRIPTIONS_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra used to pass the id of the resource used for an expanded
	 * playlist item track type array.
	 */
	private static final String EXTRA_TRACK_TYPES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent broadcast extra used to pass a playlist status value.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Intent extra used to pass a flag to indicate if an expanded playlist
	 * should be saved.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Current status of playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Local broadcast manager.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Playlist loader used for the current load or save operation.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Playlist expander used for the current expand operation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Will be set to true if the playlist manager has been cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Creates an asynchronous PlaylistManager.
	 */
	public Radio168619_PlaylistManager() {
		// The string names the worker thread that runs onHandleIntent, one intent at a time.
		super("Radio168619_PlaylistManager");
	}

	/**
	 * Creates an Intent used to start a new PlaylistManager service instance
	 * to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the freshness check in loadPlaylist. onHandleIntent falls back
		// to 86400000 ms (24 hours) only when this extra is missing.
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio168619_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}

	/**
	 * Load a playlist
	 * 
	 * @param filename
	 *            Playlist filename
	 * @param maxAge
	 *            Maximum number of milliseconds to consider the local copy of
	 *            the playlist as fresh
	 * @return A Playlist instance or null if an error occurs loading the
	 *         playlist or if no fresh copy is found
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Assigned to the field before opening so that onDestroy and a cancel intent can reach the
		// running loader.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		long now;
		try {
			// The time is read before the file is opened, so the age does not include time spent
			// opening it.
			now = System.currentTimeMillis();
			loader.load(this, filename);
			// Returns null. A failed load sets ERROR_LOADING; a cancelled load keeps the status the
			// caller set (LOADING from onHandleIntent).
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// For example, timestamp 1000 and now 5000 give an age of 4000. With maxAge 3000 that
			// copy is STALE.
			final long age = now - loader.timestamp;
			// A negative age, meaning a timestamp later than now, also counts as stale. A maxAge
			// of 0 or less accepts any age.
			if (maxAge > 0 && (age < 0L || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			// FRESH is set after every successful read, including when the age check was skipped.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns the status of playlist manager from shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is read back from this file, not from the field, so callers see the last
		// committed value.
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_PREF)) {
				final String statusStr = settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	public static String getPrefix() {
		return prefix;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to local storage.
	 * 
	 * @param filename
	 *            Filename to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and ends in
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Each new loader replaces the field, so onDestroy and cancel only see the latest load
			// or save.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Saves the current status of the playlist to shared preferences.
	 * 
	 * @param status
	 *            Status code.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for EXTRA_STATUS.
		this.status = status;

		// Save status to shared preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				// commit writes synchronously, so the static getStatus helpers see the new value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends an error broadcast for a loading, expanding or saving operation.
	 * 
	 * @param filename
	 *            Filename used to save or load a playlist.
	 * @param playlistId
	 *            Playlist id of playlist being expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this so that the broadcast carries the matching
		// status.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns the currently loaded playlist instance.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the PlaylistManager is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the PlaylistManager is currently loading or expanding a
	 * playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the PlaylistManager is currently saving or expanding a
	 * playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running load unless the playlist is being saved
		if (status != PlaylistStatus.SAVING && loader != null) {
			if ((loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel a running expansion
		if (expander != null) {
			if ((expander.isRunning() || expander.isPending())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			// Get intent extras
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 ms (24 hours) applies only when the extra is missing.
			// createLoadIntent always passes 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

			// Load playlist
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// This check runs after loading, so a cancel wins even when a playlist was read
				// successfully.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Broadcast that a playlist has been loaded
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					return;
				} else {
					// Unable to load
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Get playlist and resource identifiers
			Playlist playlist = null;
			final Playlist currentPlaylist = Radio168619_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = currentPlaylist.id;
			// Each resource id is 0 when its extra is missing.
			final int fileFiltersResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save needs both the flag and a filename other than the empty string.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A cancel that arrived before this point skips the expansion and returns.
			if (cancelled) {
				// Cancelled; no playlist was expanded
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {

					// Expand playlist
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expander != null) {

						// Load resources
						final String[] fileFilters = resources.getStringArray(fileFiltersResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Copy playlist properties to the expander
						expander.author = currentPlaylist.author;
						expander.imageUrl = currentPlaylist.imageUrl;
						expander.description = currentPlaylist.description;
						expander.link = currentPlaylist.link;

						// Expand playlist
						playlist =
								expander.addTracks(fileFilters, titles, descriptions, trackTypes)
										.build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				// Cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// This passes the expanded result.
				AudioService.onPlaylistExpanded(playlist);

				// Broadcast expanded playlist
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the static one before the broadcast, so
					// receivers read the new instance.
					Radio168619_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}

				// Save playlist if required
				if (saveAfterExpanding) savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist
					(
							Radio168619_PlaylistManager.getCurrentPlaylist(),
							intent.getStringExtra(EXTRA_FILENAME)
					);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent runs on the worker
				// thread. Setting these flags here lets a cancel take effect without waiting in
				// the intent queue.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued after this, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
