/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a local broadcast. Each step
 * records a PlaylistStatus in a volatile field and in a SharedPreferences entry, so the static
 * helpers getStatus, isLoading and isSaving can read progress from any context. The static
 * currentPlaylist holds the last loaded or expanded playlist, and expand and save work on it, so a
 * load or setCurrentPlaylist has to come first. Cancel requests arrive through onStartCommand on
 * the main thread and set flags that the worker checks after loading and building.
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

public class Radio168625_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcaster;

	/**
	 * Mirrors the last value passed to setStatus; it is volatile because onDestroy reads it on the
	 * main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance, which may be destroyed between
	 * requests.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Holds whichever loader was created last, for a load or for a save; onDestroy cancels it
	 * unless the status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL request in onStartCommand and never cleared for the life of this
	 * instance.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return "com.renlavik.radioetnoromania.Radio168625.PlaylistManager.";
	}

	// Actions and shared extras
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	public Radio168625_PlaylistManager() {
		super("Radio168625_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for startService; without the max-age extra, onHandleIntent
	 * would apply its 24-hour default.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, packageContext, Radio168625_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private static final String EXTRA_PLAYLIST_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS";

	/**
	 * Returns the loaded playlist only when the load succeeded and is fresh enough, and otherwise
	 * null with the reason left in status. On success it also notifies AudioService. Failure
	 * statuses are collected in errorStatus and written once after the try, so the thrown and
	 * non-thrown failures share one setStatus call.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus = null;
		if (loader != null) {
			try {
				long t = System.currentTimeMillis();
				loader.load(this, filename);
				// t becomes the age of the stored playlist, now minus the timestamp the loader
				// read.
				t -= loader.timestamp;
				// If the loader was cancelled, no status is set here, so the stored status stays
				// LOADING and null is returned; a failure without throwing gives ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAgeMillis 86,400,000 (24 h), a file stored 25 h ago gives t =
					// 90,000,000, so it is STALE. A negative t, meaning a timestamp in the future,
					// is also STALE. maxAgeMillis 0 skips the test.
					if (maxAgeMillis > 0 && (t < 0 || t > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// This catch comes before IOException because FileNotFoundException is a subclass;
				// a missing file gets NOT_FOUND rather than ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (errorStatus != null) {
			setStatus(errorStatus);
		}

		return result;
	}

	/**
	 * Reads the persisted status, returning UNKNOWN when nothing has been stored yet. The
	 * preference file name must match the one in setStatus. valueOf throws
	 * IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				"com.renlavik.radioetnoromania.Radio168625.PlaylistManager", 0);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
	 * with an error broadcast. Otherwise it wraps the playlist in a fresh loader, which replaces
	 * the loader field, and on success it reports SAVED and broadcasts the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean isErrorSaving = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			isErrorSaving = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					isErrorSaving = true;
				}
			}
		}
		if (isErrorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the value is persisted before any broadcast that follows and
	 * getStatus sees it at once. Mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
				"com.renlavik.radioetnoromania.Radio168625.PlaylistManager", 0);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus must run first; receivers use it to tell one
	 * failure or cancellation from another.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish; only a pending or running load and expansion are
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 3600 × 1000 = 86,400,000 ms; createLoadIntent passes 0
				// instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and overrides the result. In that case
					// currentPlaylist is not replaced and CANCELLED_LOADING is broadcast as an
					// error.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell a stale file from a missing one.
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				String playlistId = null;
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				} else {
					playlistId = playlist.id;
					// All four resource ids must be supplied. An absent one reads as 0, for which
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns the save off. A null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();

						if (res != null) {
							// The expander starts from the current playlist's id and title. The
							// metadata is copied over, and the tracks from the four parallel
							// resource arrays are added before build produces the new playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.copyright = playlist.copyright;
								expander.author = playlist.author;
								expander.language = playlist.language;
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is tested before the result, so an expansion cancelled during
					// build reports CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (result != null) {
						// The order is EXPANDED, then the AudioService notice, then replacing
						// currentPlaylist and broadcasting, then the optional save, which moves
						// the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							i.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * This runs on the main thread, so a CANCEL takes effect while the worker is still busy with
	 * an earlier intent. The flags are set, and stopSelf leads to onDestroy. The intent is still
	 * passed to super, which queues it for onHandleIntent, where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
}
