package com.renlavik.radioetnoromania;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renlavik.radioetnoromania.Playlist.PlaylistExpander;
import com.renlavik.radioetnoromania.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * in a background thread.
 * <p>
 * The status of the service, reflective for the action it is doing, is persisted in shared
 * preferences. Results and errors are reported through local broadcasts.
 * </p>
 */
public class Radio168626_PlaylistManager extends IntentService {

	/**
	 * Playlist loader.
	 */
	private volatile PlaylistLoader loader;

	/**
	 * Playlist expander.
	 */
	private volatile PlaylistExpander expander;

	/** Whether is requested (an intent) to cancel the IntentService currently busy tasks. */
	private volatile boolean cancelled;

	/** Currently loaded / saved playlist. */
	private static Playlist currentPlaylist;

	/** Broadcast manager to broadcast intents */
	private LocalBroadcastManager broadcastManager;

	/** Service status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Create an intent to launch a playlist loading, with no maximum age.
	 *
	 * @param context Context in which intent is sent.
	 * @param playlistFileName Name of playlist file to be loaded. Can be a filename like e.g.
	 *                         myplaylist.xml.
	 * @return the intent to launch loading
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		// The MAX_AGE extra is set to 0 so load() skips its staleness check; without the extra,
		// onHandleIntent would use one day (86400000 ms).
		final Intent result = new Intent("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.action.LOAD", null, context,
				Radio168626_PlaylistManager.class);
		result.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", playlistFileName);
		result.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Read service status from shared preferences. If not found, return
	 * {@link PlaylistStatus#UNKNOWN}
	 * @return the obtained status
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		// A fresh install has no STATUS key, so callers see UNKNOWN rather than an exception.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.renlavik.radioetnoromania.Radio168626.PlaylistManager",
                MODE_PRIVATE);
		if(prefs!=null) {
			if(prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name, so only setStatus should write this key.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * @return Prefix used for playlist manager's actions.
	 */
	public static String getActionPrefix() {
		return "com.renlavik.radioetnoromania.Radio168626.PlaylistManager.";
	}

	/**
	 * Check if the service is busy expanding playlist.
	 * @param contextWrapper Context from which is checking.
	 * @return {@code true} if service (PlaylistManager) is active in expanding process.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the service is loading or expanding.
	 * @param contextWrapper Context from which to check.
	 * @return {@code true} if service loading or expanding is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the service is saving or expanding.
	 * @param contextWrapper Context from which to check.
	 * @return {@code true} if service saving or expanding is running.
	 */
	static boolean isSavingOrExpanding(final  ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Create the service.
	 */
	public Radio168626_PlaylistManager() {
		super("Radio168626_PlaylistManager");
	}

	/**
	 * Called when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(null!=intent) {
			// Cancel must be seen here, on the caller's thread: onHandleIntent runs intents one at
			// a time, so a CANCEL queued there would wait until the running load or expand had
			// finished.
			if("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if(null!=loader) {
					// The loader is stopped through its state field; the expander through
					// cancel().
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if(null!=expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut short; loads and expansions
		// are cancelled.
		if(PlaylistStatus.SAVING!=status) {
			if(null!=loader) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService's main method handling intents.
	 * On load, playlist is read from file and put into {@link #currentPlaylist}.
	 * @param intent Sent intent.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
                        intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to one day; 0 (as createLoadIntent sends) disables the
				// age check.
				final long maxAgeInMillis =
                        intent.getLongExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
				// Checked before load(), so no loader is created for an empty name and the
				// broadcast carries a null filename.
				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = load(filename, maxAgeInMillis);
				// Cancellation wins over any result: a playlist read before the cancel arrived is
				// dropped and not made current.
				if (cancelled || (null != loader && loader.isCancelled())
                        || (null != this.expander && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (null != playlist) {
					if (null != playlist) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast is sent, so receivers that
						// call getCurrentPlaylist() see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
						broadcastManager.sendBroadcast(
                                broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set in load(): STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                            filename);
					broadcastManager.sendBroadcast(
                            broadcast);
				}
			} else if ("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on whatever the last LOAD or setCurrentPlaylist left; the static
				// field is read once so a concurrent change does not split this run.
				final Playlist toExpand = currentPlaylist;
				if (null == toExpand) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = toExpand.id;
				// Each resource id defaults to 0 when absent, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID",
                        0);
				final int titlesResId = intent.getIntExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID",
                        0);
				final int descriptionsResId = intent.getIntExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
				final int trackTypesResId = intent.getIntExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
				final String filename =
                        intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; save() then reports ERROR_SAVING instead of
				// writing.
				final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				} else if (null != toExpand) {
					final Resources resources = getResources();
					if (null != resources) {
						this.expander = new PlaylistExpander(toExpand.id,
                                toExpand.title);
						if (null != this.expander) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.name = toExpand.folder;
							this.expander.timestamp = toExpand.timestamp;
							this.expander.description = toExpand.description;
							this.expander.link = toExpand.link;
							playlist = this.expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand() because the expander can be cancelled from onStartCommand
				// or onDestroy while it runs.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					// Also set the playlist for audio playing.
					AudioService.onPlaylistExpanded(playlist);
					if (null != playlist) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
						broadcastManager.sendBroadcast(
                                broadcast);
					}
					if (saveAfterExpanding) {
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						save(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if ("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist; a null one gives ERROR_SAVING in save().
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME");
				save(playlist, filename);
			} else if ("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Persist in internal memory of device the given playlist.
	 * @param playlist Playlist to save.
	 * @param filename Name of file to save as.
	 */
	private void save(final Playlist playlist, final String filename) {
		// Null or empty input is reported as ERROR_SAVING with the filename, which may be null.
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so onStartCommand can reach it; onDestroy leaves a loader alone
		// while the status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (null != loader) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (final IOException e) {
				// Only IOException is caught; the flow then falls through to the error status and
				// broadcast below.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * Persist service status in shared preferences.
	 * @param newStatus new service status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The in-memory copy is updated first because broadcastError reads it.
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.renlavik.radioetnoromania.Radio168626.PlaylistManager",
                MODE_PRIVATE);
		if(null!=prefs) {
			final SharedPreferences.Editor edit = prefs.edit();
			if(null!=edit) {
				edit.putString("STATUS", status.name());
				// commit() writes synchronously, so a status read through getStatus() right after
				// this call matches.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcast service error message.
	 * @param filename Filename related to error or {@code null}.
	 * @param playlistId Playlist string id related to error or {@code null}.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Always present, so receivers can tell which step failed.
		broadcast.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			broadcast.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			broadcast.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Load playlist from file. When playlist could not be loaded from a persisted file,
	 * returns {@code null}.
	 * @param filename Name of playlist file.
	 * @param maxAgeMillisecs max age in millisecs of playlist.
	 * @return the loaded playlist or {@code null} on error.
	 */
	private Playlist load(final String filename, final long maxAgeMillisecs) {
		loader = new PlaylistLoader();
		Playlist result = null;
		if (null != loader) {
			try {
				// The time is taken before the read so a slow read does not count against the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				final long timePassed = now - loader.timestamp;
				// A timestamp in the future counts as stale too. With maxAge 86400000 and a file
				// 90000000 ms old, timePassed exceeds the limit and null is returned.
				if ((0<maxAgeMillisecs) && (timePassed < 0 || timePassed > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Also set the playlist for audio playing.
				AudioService.onPlaylistLoaded(result);
			} catch (final FileNotFoundException fnfex) {
				// A missing file is its own status, distinct from ERROR_LOADING, so callers can
				// treat a first run differently.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Get the current playlist.
	 * @return the current playlist or {@code null} if no playlist has been set yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 * @param aPlaylist Playlist to be set as current.
	 */
	static void setCurrentPlaylist(final Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
}
