/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Progress is written to a STATUS entry in
 * shared preferences, and other components read it through the static status helpers. The playlist
 * from the last successful load or expand is kept in a static field, so expand and save act on it
 * and need an earlier load. Cancel requests are handled in onStartCommand on the main thread,
 * where they set volatile flags and stop the running loader or expander. AudioService is notified
 * after a fresh load and after an expansion.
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

public class Radio72272_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast string starts with the getActionPrefix value. Broadcasts go
	 * through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.renlavik.radioetnoromania.Radio72272.PlaylistManager.action.LOAD", 
							   ACTION_CANCEL_PLAYLIST = "com.renlavik.radioetnoromania.Radio72272.PlaylistManager.action.CANCEL", 
							   ACTION_EXPAND_PLAYLIST = "com.renlavik.radioetnoromania.Radio72272.PlaylistManager.action.EXPAND", 
							   ACTION_SAVE_PLAYLIST = "com.renlavik.radioetnoromania.Radio72272.PlaylistManager.action.SAVE",
							   
							   BROADCAST_PLAYLIST_LOADED = "com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.PLAYLIST_LOADED", 
							   BROADCAST_PLAYLIST_EXPANDED = "com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.PLAYLIST_EXPANDED", 
							   BROADCAST_PLAYLIST_NOT_LOADED = "com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", 
							   BROADCAST_PLAYLIST_SAVED = "com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.PLAYLIST_SAVED", 
							   BROADCAST_ERROR = "com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
							   EXTRA_MAX_AGE_MILLISECS = "com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS",
							   EXTRA_STATUS = "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS",
							   EXTRA_PLAYLIST_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID",
							   EXTRA_SAVE_AFTER_EXPANDING = "com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							   EXTRA_FILES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID",
							   EXTRA_TITLES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID",
							   EXTRA_DESCRIPTIONS_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							   EXTRA_TRACK_TYPES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Applies only to load intents that omit EXTRA_MAX_AGE_MILLISECS; createLoadIntent always
	 * sends 0L instead.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = (long) 24 * 3600 * 1000; // 24 de ore, convertit in milisecunde
	
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its intent
	 * queue is empty; a later expand or save intent then finds it here.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The trailing dot is stripped to form the shared-preferences file name, e.g.
	 * "...PlaylistManager." becomes "...PlaylistManager".
	 */
	public static String getActionPrefix() {
		return "com.renlavik.radioetnoromania.Radio72272.PlaylistManager.";
	}
	
	/**
	 * A max age of 0L makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, c, Radio72272_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // trimite 0L pentru a nu verifica data ultimei modificari a fisierului
		return i;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN if no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return ps;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The current status name travels with the error, so receivers can tell NOT_FOUND,
	 * CANCELLED_LOADING and the other failures apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent in = new Intent();
		in.setAction(BROADCAST_ERROR);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) in.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(in);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus ps) {
		status = ps;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", ps.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist only if the load finished uncancelled and the file is fresh enough.
	 * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING; a cancelled load
	 * returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecsRepo) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before loading, so age is measured from when the request
				// began.
				long timeStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isCancelling()) {
					// Example: with the 86400000 ms default, a timestamp two hours before start
					// gives repoAge 7200000 and the playlist is accepted, while 25 hours gives
					// STALE. A timestamp in the future (negative age) is accepted only when max
					// age is 0 or less.
					long repoAge = timeStart - loader.timestamp;
					if (maxAgeMillisecsRepo <= 0L || (repoAge >= 0L && repoAge <= maxAgeMillisecsRepo)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					return null; // if cancelled or stopped
				}
			}
			catch (FileNotFoundException ex) { // if the source file is not found
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING before anything is
	 * written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING must be set before the save starts, because onDestroy skips cancelling the loader
		// while this status is set.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent in = new Intent();
			in.setAction(BROADCAST_PLAYLIST_SAVED);
			in.addCategory(Intent.CATEGORY_DEFAULT);
			in.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(in);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	public Radio72272_PlaylistManager() {
		super("Radio72272_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any onHandleIntent call, so broadcaster is ready for every handler.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is set before the filename check, so isLoadingOrExpanding reports true
				// while the intent is processed.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); // 24 de ore, convertit in milisecunde
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist p = loadPlaylist(filename, maxAgeSecs);
					// loadPlaylist returns null both on cancel and on failure, so the flags are
					// checked here to report CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (p != null) {
						if (p != null) {
							Intent in = new Intent();
							in.setAction(BROADCAST_PLAYLIST_LOADED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = p;
							in.putExtra(EXTRA_FILENAME, filename);
							in.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast(in);
						}
					}
					else {
						// EXTRA_STATUS carries the reason loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						in.putExtra(EXTRA_STATUS, status.name());
						in.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(in);
					}				
				}
			}// action == ACTION_LOAD_PLAYLIST
			
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist kept from the last load; with none loaded it
				// fails immediately.
				Playlist p = loadedPlaylist;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so the cancel and error broadcasts below can name the playlist.
				String compressedId = p.id;
				// All four resource ids default to 0; getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply each one.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), 
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), 
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), 
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && // daca numele fisierului e vid, nu conteaza sa fie "Save after expanding" => fortam false 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist finalPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the loaded playlist's id and title, copies its
						// other metadata, then builds the full playlist from the four resource
						// arrays.
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId),
										   titles = res.getStringArray(titlesResId),
										   descriptions = res.getStringArray(descriptionsResId),
										   trackTypes = res.getStringArray(trackTypesResId);
							expander.description = p.description;
							expander.imageUrl = p.imageUrl;
							expander.author = p.author;
							expander.link = p.link;
							finalPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, because a cancel on the main thread can arrive while
				// expansion runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, compressedId);
					return;
				}
				// On success the status becomes EXPANDED and the static playlist is replaced. If
				// saving was requested, the status then moves on to SAVING and SAVED or
				// ERROR_SAVING.
				if (finalPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told about the expanded playlist, which also replaces
					// loadedPlaylist below.
					AudioService.onPlaylistExpanded(finalPlaylist);
					if (finalPlaylist != null) {
						Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_EXPANDED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = finalPlaylist;
						in.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
						broadcaster.sendBroadcast(in);
					}
					if (saveAfterExpanding) {
						savePlaylist(finalPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, compressedId);
				}
			} // action == ACTION_EXPAND_PLAYLIST
			
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves the static playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} // action == ACTION_SAVE_PLAYLIST
			
			else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			}
		} // intent != null
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running job at
	 * once instead of waiting behind it. The cancel intent is still queued and lands in the empty
	 * branch of onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The superclass queues the intent for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

}
