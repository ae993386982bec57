/*
 * Runs playlist load, expand and save requests, sent as intents, on the IntentService worker
 * thread one at a time. The most recent playlist is kept in a static field that the other actions
 * and outside callers share. Each step records a PlaylistStatus both in a field and in shared
 * preferences, and reports its outcome through local broadcasts. Cancel requests are handled in
 * onStartCommand on the main thread, so they can stop work that is already running instead of
 * waiting in the queue behind it.
 */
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
import com.renlavik.radioetnoromania.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio72273_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by static callers. It is replaced after a successful load or
	 * expand and by setCurrentPlaylist. EXPAND and SAVE operate on whatever it holds when they
	 * start.
	 */
	private static Playlist lastPlaylist;

	static final String NAME = "com.renlavik.radioetnoromania.Radio72273.PlaylistManager";
	static final String PREFIX = NAME + ".";
	static final String EXTRA_PREFIX = "com.renlavik.radioetnoromania.PlaylistManager.";
	static final String STATUS_KEY = "STATUS";
	static final String CATEGORY = Intent.CATEGORY_DEFAULT;
	/**
	 * One day in milliseconds, used only when a load intent lacks the max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	static final String LOAD_ACTION = PREFIX + "action.LOAD";
	static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
	static final String SAVE_ACTION = PREFIX + "action.SAVE";
	static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

	static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";
	static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Once set, this stays true for the rest of this instance, so any later load or expand handled
	 * by it reports cancellation.
	 */
	private volatile boolean cancelled;
	
	// The status of the service is also stored in the shared preferences,
	// so that it can be read without access to the service instance.
	
	public Radio72273_PlaylistManager() {
		super("Radio72273_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(LOAD_ACTION, null, context, Radio72273_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a saved copy of any age is
        // accepted.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }
	
	/**
	 * Returns a playlist only when the loader finishes without being cancelled or failing, and the
	 * age check passes. Otherwise it returns null and sets the status to STALE, NOT_FOUND or
	 * ERROR_LOADING. On cancellation it leaves the status unchanged for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try 
			{
				// The time is taken before loading, so a slow load cannot make a fresh playlist
				// look older.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// For example, with a max age of 86400000 and a timestamp 25 hours old, the
					// age is 90000000 and the playlist is STALE. A timestamp in the future gives a
					// negative age, which is also treated as STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before the caller sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}

				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so other components can check it without a
	 * service instance. It returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				String value = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
	 * error broadcast. So does an IOException. Only a successful save sends PLAYLIST_SAVED and
	 * returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_ACTION);
					intent.addCategory(CATEGORY);
					intent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply, so the new status is written before this returns and
	 * readStatus sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			
			if (settingsEditor != null) {
				settingsEditor.putString(STATUS_KEY, status.name());
				settingsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(CATEGORY);
		intent.putExtra(STATUS_EXTRA, status.name());

		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the save can finish. A pending or running load,
		// or any expansion, is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation from onStartCommand, or a cancelled loader or expander, takes
					// priority over any result. A playlist loaded before the cancel arrived is
					// thrown away.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						
						if (playlist != null) {
							Intent reply = new Intent();
							reply.setAction(PLAYLIST_LOADED_ACTION);
							reply.addCategory(CATEGORY);
							// The shared playlist is replaced only on success, so a failed or
							// stale load keeps the previous one.
							lastPlaylist = playlist;
							reply.putExtra(FILENAME_EXTRA, filename);
							reply.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(reply);
						}
					}
					
					else {
						Intent reply = new Intent();
						reply.setAction(PLAYLIST_NOT_LOADED_ACTION);
						reply.addCategory(CATEGORY);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						reply.putExtra(STATUS_EXTRA, status.name());
						reply.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(reply);
					}
				}
				
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist base = lastPlaylist;
				String playlistId = null;
				Playlist playlist = null;

				if (base != null) {
					playlistId = base.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename also passes the empty-string test. savePlaylist then rejects
					// it and reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, base.id);
						return;
					}
					
					else if (base != null) {
						Resources res = getResources();
						
						if (res != null) {
							expander = new PlaylistExpander(base.id, base.title);
							
							if (expander != null) {
								// The four resource-id extras default to 0 when absent and must
								// name string-array resources. The arrays go to addTracks in this
								// order.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the base playlist's id, title,
								// description, author, image and link.
								expander.description = base.description;
								expander.author = base.author;
								expander.imageUrl = base.imageUrl;
								expander.link = base.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is notified with the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent reply = new Intent();
							reply.setAction(PLAYLIST_EXPANDED_ACTION);
							reply.addCategory(CATEGORY);
							// Replacing the shared playlist means a later SAVE_ACTION writes the
							// expanded version.
							lastPlaylist = playlist;
							reply.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(reply);
						}
						
						// The save runs after the EXPANDED broadcast, so the stored status moves
						// on to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				}
				
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			}
			
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist base = lastPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(base, filename);
			}
			
			else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents one after another, so a cancel placed in the queue would
		// only run after the current job. Acting here sets the flags while that job is still
		// running.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still queued. When onHandleIntent reaches it, that branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
