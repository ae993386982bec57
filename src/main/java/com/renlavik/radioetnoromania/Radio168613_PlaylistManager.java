/*
 * Runs playlist load, expand, save and cancel requests one at a time on an IntentService worker
 * thread and reports each outcome through local broadcasts. Each request first records a
 * PlaylistStatus, which setStatus mirrors into private SharedPreferences so the static isLoading,
 * isExpanding, isSaving and getStatus helpers can read progress from any context. A successful
 * load or expansion becomes the static current playlist, which later expand and save requests work
 * on, so a load has to come before them. Cancel requests are caught in onStartCommand on the
 * calling thread, which sets a flag and cancels the active loader or expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio168613_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and kept for the life of the process; it is replaced after a
	 * successful load or expansion and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return "com.renlavik.radioetnoromania.Radio168613.PlaylistManager.";
	}

	protected static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	protected static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	protected static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	protected static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	protected static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The action prefix with its trailing dot removed, giving
	 * "com.renlavik.radioetnoromania.Radio168613.PlaylistManager" as the preferences file name.
	 */
	protected static final String SHARED_PREFS_FILE = getActionPrefix()
			.substring(0, getActionPrefix().length() - 1);
	protected static final String SHARED_PREFS_STATUS = "STATUS";

	protected static final String EXTRA_PARAM_FILENAME = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_PARAM_MAX_AGE = "com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_PARAM_PLAYLIST_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID";

	protected static final String EXTRA_PARAM_FILES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_PARAM_TITLES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	protected static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_PARAM_STATUS = "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS";

	// Default is one day
	protected static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;

	private LocalBroadcastManager broadcaster;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio168613_PlaylistManager() {
		super("Radio168613_PlaylistManager");

	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio168613_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads started through this intent never end as STALE, because their max age is zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio168613_PlaylistManager.class);

		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE, 0L);

		return intent;
	}

	/**
	 * Reads the named file through a new PlaylistLoader and returns the playlist, or returns null
	 * after recording why in status. On success it marks FRESH and hands the playlist to
	 * AudioService before the caller broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel a load
		// in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				// Taken before load so the age is measured from when loading began, not after the
				// file was read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Returns null after recording why, so the caller does not see the status left
					// from before.
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with maxAge 86,400,000 and a file stamped 100,000,000 ms before now,
				// the age is over the limit and the load ends STALE; a maxAge of 0 skips this test
				// whatever the age.
				long age = (now - loader.timestamp);
				// With a positive max age, a file that is too old (or dated in the future) is stale
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND rather than a general load error;
				// FileNotFoundException is a subclass of IOException, so its catch must come
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * EXPANDING also counts as loading, so callers see the service as busy during both phases.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expansion can end by saving its result.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the in-memory status and persists its name with a synchronous commit, so a getStatus
	 * call from another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILE,
				ContextWrapper.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(SHARED_PREFS_STATUS, status.name());
				spe.commit();
			}
		}

	}

	/**
	 * Turns the persisted name back into the enum; returns UNKNOWN when nothing has been stored
	 * yet, as before the first request.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(SHARED_PREFS_FILE,
				ContextWrapper.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(SHARED_PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name, which tells receivers which step failed,
	 * plus the filename or playlist id when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here because onCreate runs before any onHandleIntent, and every broadcast in
		// this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * On shutdown, including after stopSelf from a cancel, any load or expansion still running or
	 * pending is cancelled. The loader is left alone while status is SAVING, because during a save
	 * the loader field holds the PlaylistLoader that is writing the file.
	 */
	@Override
	public void onDestroy() {
		// Cancel loader
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Cancel expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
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

				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

				// Falls back to one day only when the extra is absent; createLoadIntent always
				// supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE,
						DEFAULT_MAX_AGE_MILLISECS);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after loading returns, so a cancel that arrived
					// mid-load wins over a playlist that was read anyway.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {
						if (playlist != null) {

							Intent intentLoaded = new Intent();
							intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before broadcasting so receivers that call getCurrentPlaylist
							// see the new playlist.
							setCurrentPlaylist(playlist);

							intentLoaded.putExtra(EXTRA_PARAM_FILENAME, filename);
							intentLoaded
									.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(intentLoaded);
						}
					} else {
						// Passes on whatever status loadPlaylist recorded for the null result,
						// such as STALE or NOT_FOUND.
						Intent intentError = new Intent();
						intentError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentError.addCategory(Intent.CATEGORY_DEFAULT);
						intentError.putExtra(EXTRA_PARAM_STATUS, status.name());
						intentError.putExtra(EXTRA_PARAM_FILENAME, filename);
						broadcaster.sendBroadcast(intentError);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds a new playlist from the one currently loaded, so with nothing
				// loaded it ends as ERROR_EXPANDING with no id.
				final Playlist innerPlaylist = getCurrentPlaylist();
				if (innerPlaylist != null) {
					final String playlistId = innerPlaylist.id;
					// Each id names a string array resource; the four arrays supply the per-track
					// files, titles, descriptions and types given to addTracks.
					final int resourceIdFiles = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID,
							0);
					final int resourceIdTitles = intent.getIntExtra(
							EXTRA_PARAM_TITLES_RES_ID, 0);
					final int resourceIdDescriptions = intent.getIntExtra(
							EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					final int resourceIdTrackTypes = intent.getIntExtra(
							EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// An empty filename turns saving off; a missing filename still lets saving be
					// requested, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING,
									false);

					Playlist expandedPlaylist = null;

					// A cancel received before expansion starts ends the request here, before
					// anything is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, innerPlaylist.id);
						return;
					} else if (innerPlaylist != null) {

						Resources res = getResources();
						if (res != null) {

							// Kept in the field so a cancel arriving during addTracks or build can
							// reach it; the playlist-level metadata below is copied across so the
							// expanded playlist keeps it.
							expander = new Playlist.PlaylistExpander(
									innerPlaylist.id, innerPlaylist.title);

							if (expander != null) {

								String[] files = res.getStringArray(resourceIdFiles);
								String[] titles = res.getStringArray(resourceIdTitles);
								String[] descriptions = res
										.getStringArray(resourceIdDescriptions);
								String[] trackTypes = res
										.getStringArray(resourceIdTrackTypes);

								expander.description = innerPlaylist.description;
								expander.category = innerPlaylist.category;

								expander.author = innerPlaylist.author;
								expander.imageUrl = innerPlaylist.imageUrl;
								expandedPlaylist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Checked even when build returned a playlist, so a late cancel throws the
					// result away.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told about the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaces the loaded playlist, so a later save request writes the
							// expanded version.
							setCurrentPlaylist(expandedPlaylist);

							intentExpanded.putExtra(EXTRA_PARAM_PLAYLIST_ID,
									expandedPlaylist.id);

							broadcaster.sendBroadcast(intentExpanded);
						}

						// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none loaded, or with no filename, the
				// save ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_PARAM_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes the playlist through a PlaylistLoader built around it. Success sets SAVED and
	 * broadcasts the filename; a null playlist, a null or empty filename, or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Assigned to the shared loader field, so a cancel during the save sets this saver's
			// state.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {

					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent intentSaved = new Intent();
					intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					intentSaved.addCategory(Intent.CATEGORY_DEFAULT);

					intentSaved.putExtra(EXTRA_PARAM_FILENAME, filename);

					broadcaster.sendBroadcast(intentSaved);

					// Returning here means the error handling after the if block runs only on
					// failure.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which repeats the cancellation for any loader or
				// expander still running or pending.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
