/*
 * Runs playlist jobs in the background: loading a playlist from a file, rebuilding it from four
 * string-array resources, and saving it, each requested by an Intent action and handled one at a
 * time on the IntentService worker thread. Each job records its progress in the volatile status
 * field and in shared preferences, so the static query methods can answer from any component
 * whether or not the service is running. Results go out as local broadcasts. The latest loaded or
 * expanded playlist is kept in a static field, which expand and save read as their input. A cancel
 * action is handled in onStartCommand on the main thread and marks the current loader or expander
 * as cancelled.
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
 * <p/>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 * Commands are sent via Intents. Use the static {@link #newLoadIntent} method in this class
 * to create an Intent that loads a playlist.
 * <p/>
 * A PlaylistManager loads a playlist from a file, expands it from a bundled set of string array
 * resources (files, titles, descriptions, track types) and saves it back to a file.
 * 
 * Static methods such as isLoading(), isExpanding() or isSaving() are available to be queried at any time,
 * regardless of whether this service is currently running or not, as the status is kept in the shared preferences.
 */
public class Radio142479_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name below starts with this prefix; getActionPrefix returns it to
	 * callers.
	 */
	private static final String ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio142479.PlaylistManager.";

	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BCAST_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED     = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ERROR                 = ACTION_PREFIX + "broadcast.ERROR";

	// - extras
	private static final String EXTRA_FILENAME  = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME";
	/**
	 * Milliseconds; when zero or negative, loadPlaylist skips the age check entirely.
	 */
	private static final String EXTRA_MAX_AGE   = "com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILE_RES_ID           = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = "com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID          = "com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID           = "com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                = "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPAND     = "com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// - preferences
	private static final String PREFS_ID = "com.renlavik.radioetnoromania.Radio142479.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * These fields hold the job in progress, so onStartCommand and onDestroy, which run on the
	 * main thread, can cancel it while the worker thread uses it; hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel action and never reset in this class, so once true, later load and
	 * expand requests on this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirror of the persisted status; broadcastError and the not-loaded broadcast send its name,
	 * so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	//////
	//
	// Intent factory method
	// - must be invoked with the context of the caller
	// - will be routed to the service for processing
	//
	//////


	static Intent newLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio142479_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness check, so a playlist loaded this way is accepted however old
		// it is; the one-day default in onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		// Stored in the field before loading so a cancel arriving on the main thread can mark this
		// loader cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that load() left cancelled or failed is not read; result
				// stays null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the time taken before load(), so time spent
					// loading does not count towards it.
					final long age = now - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp two days old, age is
					// 172800000, which is over the limit, so the status is STALE and result stays
					// null. A timestamp later than now gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is handed to AudioService; stale or failed loads
						// are not.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException ex) {
			// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so the not-loaded
			// broadcast can tell the two cases apart.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_ID, MODE_PRIVATE);
		// Without a stored status, UNKNOWN is returned; a stored name must match a PlaylistStatus
		// constant, since valueOf throws IllegalArgumentException otherwise.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Shared across the process: load and expand write it on success, and expand and save read it
	 * as their input.
	 */
	private static Playlist lastPlaylist;

	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return  (status == PlaylistStatus.EXPANDING);
	}


	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving, since an expansion can end
		// in a save.
		return  (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return  (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	public Radio142479_PlaylistManager()
	{
		super("Radio142479_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// a running save is not cancelled
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_ID, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a static query made right after this call sees
				// the new value.
				edit.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so queries report LOADING even when the
				// request then fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes precedence over any result: even a loaded playlist is
					// dropped and an error broadcast is sent.
					if (cancelled || ((loader != null && loader.isCancelled())) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bcastIntent);
					}
					else {
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored so a later expand or save intent works on this playlist.
							lastPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the last loaded or expanded playlist; if there is none, it
				// fails at once.
				Playlist sourcePlaylist = lastPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String pid = sourcePlaylist != null ? sourcePlaylist.id : null;
					// Each of the four ids must name a string-array resource; the default 0 is not
					// a valid id, and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId  = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set, savePlaylist still
					// runs and records ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
					// Unlike the other error paths, this one returns before any expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else {
						if (sourcePlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] filesArr = res.getStringArray(filesResId);
									String[] titlesArr = res.getStringArray(titlesResId);
									String[] descrArr = res.getStringArray(descrsResId);
									String[] typesArr = res.getStringArray(typesResId);
									// Metadata is copied from the source playlist; only the tracks
									// come from the resource arrays.
									expander.description = sourcePlaylist.description;
									expander.link = sourcePlaylist.link;
									expander.genre = sourcePlaylist.genre;
									expander.author = sourcePlaylist.author;
									playlist = expander.addTracks(filesArr, titlesArr, descrArr, typesArr).build();
								}
							}
						}
					}
					// Checked before the result, so a cancel during expansion overrides any
					// playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener is told about the expanded playlist, whose id the broadcast
						// below carries.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcastIntent);
						}
						if (saveAfterExpand) {
							// Runs on this same worker thread, so the save finishes before the
							// next queued intent is handled; its SAVING and then SAVED or
							// ERROR_SAVING replace EXPANDED.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds at this moment; savePlaylist reports
				// ERROR_SAVING when it is null.
				savePlaylist(lastPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is read from the field, so callers set the failure status first.
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bcastIntent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			Intent bcastIntent;
			// Set again here because the expand path reaches this method without passing through
			// the SAVE action.
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so onDestroy's SAVING check covers it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					bcastIntent = new Intent();
					bcastIntent.setAction(BCAST_PLAYLIST_SAVED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bcastIntent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// another job is still running instead of waiting its turn.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation checks for
			// the loader and expander.
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
