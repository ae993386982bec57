/*
 * Loads, expands and saves playlists on the IntentService worker thread. It reports each outcome
 * through local broadcasts and keeps a status value in SharedPreferences, which other components
 * query through the static readStatus helpers. The static currentPlaylist is set by a successful
 * LOAD or EXPAND, or by setCurrentPlaylist; EXPAND uses it as the template and SAVE writes it, so
 * one of those must come first. A cancel request arrives in onStartCommand on the main thread and
 * flips volatile flags and loader or expander state, which the worker checks after loading or
 * expanding returns.
 */
package com.renlavik.radioetnoromania;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio168612_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file that holds the status string under PREFERENCE_STATUS;
	 * setStatus writes it and readStatus reads it, so the status outlives any single service
	 * instance.
	 */
	static final String PLAYLISTMANAGER_PREFERENCES = "com.renlavik.radioetnoromania.Radio168612.PlaylistManager";
	static final String PLAYLISTMANAGER_ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio168612.PlaylistManager.";
	static final String PREFERENCE_STATUS = "STATUS";

	static final String ACTION_LOAD = "com.renlavik.radioetnoromania.Radio168612.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.renlavik.radioetnoromania.Radio168612.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.renlavik.radioetnoromania.Radio168612.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.renlavik.radioetnoromania.Radio168612.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PLAYLIST_SAVED = "com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Volatile because onStartCommand on the main thread cancels these objects while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ACTION_CANCEL sets this, and nothing here clears it, so any later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist survives after the service stops itself and a new instance is
	 * created for the next intent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status written; broadcastError and the not-loaded broadcast read
	 * this field, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Radio168612_PlaylistManager() {
		super("Radio168612_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the staleness test in loadPlaylist, which requires
	 * maxAgeMillisecs > 0, so a cached file is accepted at any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent i = new Intent(context, Radio168612_PlaylistManager.class);
		i.setAction(ACTION_LOAD);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	/**
	 * Returns a playlist only when the loader finished without being cancelled and the cache is
	 * fresh. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves it
	 * at LOADING if the loader was cancelled or still running.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so that load time does not count toward the cache age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					/* Loader was cancelled */
				} else if (loader.isRunning()) {
					/* Loader is still running */
				} else {
					// Example: with maxAge 86,400,000 ms and a timestamp 90,000,000 ms before now,
					// age is larger than maxAge, so the result is STALE and null; a timestamp
					// later than now gives a negative age and is also treated as stale.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0  || age > maxAgeMillisecs)) {
						/* Loaded (but cache is stale) */
						setStatus(PlaylistStatus.STALE);
					} else {
						/* Loaded (and cache is fresh) */
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf_ex) {
				/* Loading failed -- file does not exist */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io_ex) {
				io_ex.printStackTrace();
				/* Loading failed -- unspecified error */
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = c.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(
				sharedPref.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}
	public static String getActionPrefix() {
		return PLAYLISTMANAGER_ACTION_PREFIX;
	}
	/**
	 * Lets other code supply the template for EXPAND or the source for SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without writing any file; success broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveFailed = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			saveFailed = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
			} else {
				try {
					loader.save(this, filename);
					/* Playlist saved to specified file */
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException io_ex) {
					io_ex.printStackTrace();
					saveFailed = true;
				}
			}
		}
		// Status is set before broadcastError, which copies the current status into EXTRA_STATUS.
		if (saveFailed) {
			/* Playlist not saved -- unspecified error */
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * commit() writes synchronously, so a caller of readStatus sees the new value as soon as this
	 * returns; it blocks only the worker thread.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences sharedPref = getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, MODE_PRIVATE);
		if (sharedPref == null) {
			return;
		}
		SharedPreferences.Editor e = sharedPref.edit();
		if (e == null) {
			return;
		}
		e.putString(PREFERENCE_STATUS, s.name());
		e.commit();
	}
	/**
	 * Callers set status first, because the EXTRA_STATUS sent here is whatever status holds at the
	 * moment of the call.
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
		broadcaster.sendBroadcast(broadcastIntent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These read the persisted status, so any component can query it without a reference to the
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast paths all use broadcaster, so they rely on onCreate having run.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader busy saving is left alone, so stopping the service does not mark an in-progress
		// save cancelled; a pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			/* Not saving */
			if (loader != null) {
				/* Loader exists */
				if (loader.isPending() || loader.isRunning()) {
				    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			/* Expander exists */
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		// LOAD flow: validate the filename, load, check for cancellation, then broadcast LOADED or
		// NOT_LOADED.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing the default is one day, 24 × 60 × 60 × 1000 = 86,400,000
			// ms; createLoadIntent always sends 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loadPlaylist returns because a cancel can arrive while it runs; an
			// expander cancelled earlier in the same instance also makes this load count as
			// cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				/* Playlist loaded successfully; broadcast a message to that effect */
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on success, so a failed load keeps the previous
					// playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				/* Playlist not loaded; broadcast a message to that effect */
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader did
				// not finish.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			// EXPAND flow: build a new playlist that copies the template's metadata and takes its
			// tracks from four string-array resources named by the extras.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist template = currentPlaylist;
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String templatePlaylistId = template.id;
			// Resource ids default to 0; getStringArray throws Resources.NotFoundException for an
			// id that does not exist.
			final int stringArrayResIdFiles = intent.getIntExtra(Radio168612_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int stringArrayResIdTitles = intent.getIntExtra(Radio168612_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int stringArrayResIdDescriptions = intent.getIntExtra(Radio168612_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int stringArrayResIdTrackTypes = intent.getIntExtra(Radio168612_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(Radio168612_PlaylistManager.EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename still passes this test, and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, template.id);
				return;
			} else if (template != null) {
				Resources r = getResources();
				if (r != null) {
					expander = new Playlist.PlaylistExpander(template.id, template.title);
					if (expander != null) {
						String[] files = r.getStringArray(stringArrayResIdFiles);
						String[] titles = r.getStringArray(stringArrayResIdTitles);
						String[] descriptions = r.getStringArray(stringArrayResIdDescriptions);
						String[] trackTypes = r.getStringArray(stringArrayResIdTrackTypes);
						expander.description = template.description;
						expander.author = template.author;
						expander.version = template.version;
						expander.timestamp = template.timestamp;
						// The four arrays are passed to addTracks together as the track data.
						expandedPlaylist = expander
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}

			/* If expander was interrupted, change status to CANCELLED_EXPANDING and broadcast error */
			if (expander != null && expander.isCancelled()) {
				// A cancel during expansion wins over any playlist that build() returned.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templatePlaylistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				/* New playlist expanded successfully and broadcast a message to that effect */
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// Replacing currentPlaylist means a later SAVE writes the expanded playlist.
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// The save runs on the same worker thread, so status moves from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, templatePlaylistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist ends in ERROR_SAVING through savePlaylist.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			/* Cancelling is handled in onStartCommand */
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect even while the worker is busy; super still queues the intent, and onHandleIntent
		// ignores it.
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
				// Stopping leads to onDestroy, which also cancels a loader or expander that is
				// still pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
