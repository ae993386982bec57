/*
 * Loads, expands and saves playlists as an IntentService, handling one intent at a time on its
 * worker thread and reporting each outcome through local broadcasts. onHandleIntent dispatches on
 * the action. Load reads a file through loadPlaylist, expand builds a new playlist from the
 * current one plus four string-array resources, and save writes the current playlist through
 * savePlaylist. The resulting playlist is kept in a static field shared by all callers. Every
 * status change is stored both in a volatile field and in private SharedPreferences, so getStatus
 * and the is* helpers can read it from any context. Cancellation comes through onStartCommand on
 * the main thread, which flags and cancels the active loader or expander while the worker is still
 * busy.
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

public class Radio72274_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; savePlaylist replaces it with a saving loader, so it may refer to either
	 * kind of work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Mirrors the last value passed to setStatus; onDestroy and the status extras of the
	 * broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance and is shared with the other static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	
	
	public Radio72274_PlaylistManager() {
		super("Radio72274_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so a save in progress is
		// left to run.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while onHandleIntent is still working on an earlier intent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here; onHandleIntent later receives it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours; createLoadIntent sends 0 instead, which
				// accepts a playlist of any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					// filename is missing
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// A returned playlist is discarded if the flag was set or either worker
					// reports cancelled, so a late cancel wins over a finished load.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers that call
								// getCurrentPlaylist see the new playlist.
								Radio72274_PlaylistManager.setCurrentPlaylist(newPlaylist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);	
								broadcaster.sendBroadcast(loadedIntent);
							}
						} else {
							// loadPlaylist has already set the reason (STALE, NOT_FOUND or
							// ERROR_LOADING), which travels in EXTRA_STATUS.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = Radio72274_PlaylistManager.getCurrentPlaylist(); 
				String playlistId = null;
				Playlist newPlaylist = null;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					// Each of the four ids must name a string-array resource, since getStringArray
					// is called on all of them.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the flag set savePlaylist is
					// still called, rejects the name and reports ERROR_SAVING.
					final boolean saveAfterExpanding =  
						!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before building so onStartCommand or onDestroy
							// can cancel it mid-build.
							builder = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								builder.description = originalPlaylist.description;
								builder.imageUrl = originalPlaylist.imageUrl;
								builder.author = originalPlaylist.author;
								builder.genre = originalPlaylist.genre;

								newPlaylist = 
										builder 
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Builder cancellation is checked before the result, so a cancelled build
					// reports CANCELLED_EXPANDING even if it returned a playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told about the expanded playlist before it
						// becomes current.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio72274_PlaylistManager.setCurrentPlaylist(newPlaylist);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);	
							broadcaster.sendBroadcast(loadedIntent);
						}
						// Saving happens after the EXPANDED broadcast, so the status then moves on
						// to SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);		
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(Radio72274_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}	
	
	/**
	 * Shared prefix for the action and broadcast names below, which are built from it during
	 * static initialisation.
	 */
	public static String getActionPrefix() {
		return "com.renlavik.radioetnoromania.Radio72274.PlaylistManager.";
	}
	
	private static final String EXTRA_PLAYLIST_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID";	
	private static final String EXTRA_FILENAME = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * broadcastError is the only sender of this action, and it uses it for failed loads,
	 * expansions and saves alike.
	 */
	private static final String BROADCAST_PLAYLIST_LOAD_ERROR = 
			getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";	

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio72274_PlaylistManager.class);
		intent.putExtra(Radio72274_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio72274_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	    
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences  = context.getSharedPreferences("com.renlavik.radioetnoromania.Radio72274.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}		
		return status;		
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * EXPANDING counts as saving as well, since an expansion may end with a save.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Radio72274_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the new status is in the preferences
	 * before the next step or broadcast.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences  = getSharedPreferences("com.renlavik.radioetnoromania.Radio72274.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}

	/**
	 * The status extra comes from the field, so callers set the failure status first, as each call
	 * site does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOAD_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}	
	
	/**
	 * Age is measured from a time taken before loading. Example: with a 86400000 ms limit and a
	 * timestamp one hour old, age is 3600000, so the result is FRESH. A timestamp later than now
	 * gives a negative age, which is STALE unless the limit is zero or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// a max age of zero or less accepts a playlist of any age
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		return null;
	}	

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, and because the status is SAVING, onDestroy
			// will not mark it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		} 
		// Every path that does not save, whether from a null playlist, an empty name or an
		// IOException, ends here with one error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
