/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus,
 * which setStatus keeps both in a volatile field and in private SharedPreferences, so the static
 * helpers can read it through any ContextWrapper without a service instance. A successful load or
 * expand notifies AudioService and then replaces the static currentPlaylist, and a save writes
 * that shared playlist. A CANCEL intent is caught in onStartCommand on the main thread, where it
 * flags the running loader or expander and stops the service, whose onDestroy cancels any work
 * still pending.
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

public class Radio72270_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built on PREFIX while extras use EXTRA_PREFIX, so senders and
	 * receivers must build their keys from these same constants.
	 */
	private static final String PREFIX                      = "com.renlavik.radioetnoromania.Radio72270.PlaylistManager.";
	private static final String EXTRA_PREFIX                = "com.renlavik.radioetnoromania.PlaylistManager.extra.";
	/**
	 * Preferences file in which setStatus stores the status name under PREFS_KEY_STATUS.
	 */
	private static final String PREFS_NAME                  = "com.renlavik.radioetnoromania.Radio72270.PlaylistManager";
	
	private static final String ACTION_LOAD                 = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE                 = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL               = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND               = PREFIX + "action.EXPAND";
	
	private static final String BCAST_PL_LOADED             = 
		PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String BCAST_PL_NOT_LOADED         = 
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BCAST_PL_SAVED              =
		PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String BCAST_PL_EXPANDED           = 
		PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BCAST_PL_ERROR              =
		PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_KEY_STATUS            = "STATUS";

	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has written a value; the stored text has to be a constant
	 * name, as setStatus writes it, because valueOf throws on any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
			ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (null != prefs && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts here and in isSavingOrExpanding; all three checks read the persisted
	 * status, so they report the last status written even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.LOADING == status || 
			PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.SAVING == status || 
			PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return PlaylistStatus.EXPANDING == readStatus(ctx);
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, whereas a LOAD intent without that extra gets the one-day default.
	 */
	static Intent createLoadIntent(
			Context context, 
			String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null,
			context, Radio72270_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/**
	 * Shared across service instances and with callers through the static accessors; the worker
	 * replaces it after a load or expand, ACTION_SAVE writes it, and ACTION_EXPAND fails when it
	 * is null.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio72270_PlaylistManager.currentPlaylist = playlist;
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns the loaded playlist or null, setting the status for every outcome except a cancelled
	 * loader, which onHandleIntent detects through loader.isCancelled().
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillis) {
		
		Playlist pl = null;
		
		// Kept in the field before loading so a CANCEL or onDestroy can mark this loader cancelled
		// while load runs.
		loader = new Playlist.PlaylistLoader();
		
		if (null == loader) {
			return null;
		}
		
		try {
			long millisecsBeforeLoading = System.currentTimeMillis();

			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// Age of the saved data is the time before loading minus loader.timestamp; with
			// maxAgeMillis 86400000 and a timestamp 90000000 ms earlier the age exceeds the limit
			// and the result is STALE, and a negative age, from a timestamp in the future, is
			// STALE too.
			long millisecsAfterLoading = millisecsBeforeLoading - loader.timestamp;
			
			// A maxAgeMillis of 0 or less skips this check entirely.
			if (maxAgeMillis > 0
					&& 
				(millisecsAfterLoading < 0 // clock skew
					|| millisecsAfterLoading > maxAgeMillis)) {
				
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			pl = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told before onHandleIntent stores the playlist in currentPlaylist
			// and broadcasts it.
			AudioService.onPlaylistLoaded(pl);
		} catch(FileNotFoundException ex) {
			// A missing file is reported as NOT_FOUND rather than a load error; this catch has to
			// precede the IOException one because FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch(IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		
		return pl;
	}
	
	/**
	 * Updates both the field used by broadcasts and the stored copy read by readStatus; commit
	 * writes synchronously, so the new status is visible to readers as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (null != prefs) {
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed) {
				ed.putString(PREFS_KEY_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * IntentService takes the name for its worker thread through super.
	 */
	public Radio72270_PlaylistManager() {
		super("Radio72270_PlaylistManager");
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise writes the playlist through a loader wrapping it and broadcasts SAVED
	 * with the filename, or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		
		if (null == pl || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves this loader unmarked.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		
		if (null == loader) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BCAST_PL_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	    // Every broadcast goes through this LocalBroadcastManager, so it reaches only receivers
	    // registered in this app's process.
	    broadcastManager = LocalBroadcastManager.getInstance(
	    	    this);
	    
	}
	
	/**
	 * The current status name goes in EXTRA_STATUS so receivers can tell which failure or
	 * cancellation occurred; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PL_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, 
			status.name());
		
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		
		// While saving, the loader is left alone; otherwise a pending or running loader is marked
		// CANCELLED directly, and a pending or running expander is cancelled whatever the status.
		if (PlaylistStatus.SAVING != status) {
			if (null != loader 
					&& 
				(loader.isPending() || loader.isRunning())) {
				
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (null != expander 
				&&
			(expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
	 * never overlap; intents with any other action, such as a queued CANCEL, fall through and do
	 * nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (null != intent) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				Playlist pl = null;
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
				
				if (null != filename && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeMillis);
					
					// A cancelled loader leaves the status untouched inside loadPlaylist, so it
					// becomes CANCELLED_LOADING here; an earlier CANCEL intent or a cancelled
					// expander counts as well.
					if (cancelled || 
						(null != loader && loader.isCancelled()) 
					        ||
					   (null != expander && expander.isCancelled())) {
						    
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				
				// Only a successful load replaces currentPlaylist; the broadcast carries the
				// filename and the new playlist id.
				if (null != pl) {
					
					if (null != pl) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BCAST_PL_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
							pl.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				}
				
				// pl couldn't be loaded
				Intent notLoadedIntent = new Intent();
				// A null result reports whatever status loadPlaylist set, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				notLoadedIntent.setAction(BCAST_PL_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS,  status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The expand builds a new playlist from the current one plus the tracks in four
				// string-array resources; without a current playlist it fails at once with
				// ERROR_EXPANDING.
				Playlist oldPl = currentPlaylist;
				Playlist newPl = null;
				
				String oldPlId = null;
					
				if (null != oldPl) {
					oldPlId = oldPl.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				
				// All four ids need to be supplied, since the default 0 is not a valid resource
				// id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename turns saving off, while a null filename with the flag set
				// reaches savePlaylist and ends as ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, oldPl.id);
					return;
				} else if (null != oldPl) {
					Resources res = getResources();
	
					if (null != res) {
						// Kept in the field before building so a CANCEL arriving meanwhile can
						// cancel it; it is created with the old playlist's id and title.
						expander = new Playlist.PlaylistExpander(
							oldPl.id, 
							oldPl.title);
						
						if (null != expander) {
							String[] files = 
								res.getStringArray(filesResId);
							
							String[] titles = 
								res.getStringArray(titlesResId);
							
							String[] descriptions =
								res.getStringArray(descriptionsResId);
							
							String[] trackTypes = 
								res.getStringArray(trackTypesResId);
							
							// The playlist's metadata is carried over into the expanded
							// playlist.
							expander.description = oldPl.description;
							expander.author = oldPl.author;
							expander.imageUrl = oldPl.imageUrl;
							expander.link = oldPl.link;

							newPl = expander.addTracks(
								files, 
								titles, 
								descriptions, 
								trackTypes)
								.build();	
						}
					}
				}
				
				// A cancel during building is reported even if build returned a playlist.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, oldPlId);
					return;
				}
				// On success the status becomes EXPANDED before the broadcast, and the optional
				// save then moves it to SAVING and on to SAVED or ERROR_SAVING.
				if (null != newPl) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(newPl);
					
					if (null != newPl) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BCAST_PL_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = newPl;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
							newPl.id);
						
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(newPl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, oldPlId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// Writes currentPlaylist, which must have been set beforehand; with none set the
				// request ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
				
				return;
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker is
	 * still busy instead of waiting its turn; the cancel intent is still passed to super and
	 * queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId); 
	}
}
