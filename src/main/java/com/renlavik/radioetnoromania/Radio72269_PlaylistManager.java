/*
 * Runs playlist work on the IntentService worker thread: onHandleIntent dispatches load, expand
 * and save requests, records each step as a PlaylistStatus through setStatus, and reports outcomes
 * as local broadcasts. The loaded or expanded playlist is kept in the static currentPlaylist, so
 * expand and save act on whatever an earlier load, expand or setCurrentPlaylist left there. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the instance and marks the
 * running loader or expander cancelled; onHandleIntent checks those marks once its work returns.
 * Other components poll progress with readStatus and the is... helpers, which read the persisted
 * status rather than the instance field.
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

/**
 * One worker thread handles queued intents one at a time, so load, expand and save never overlap
 * within an instance.
 */
public class Radio72269_PlaylistManager extends IntentService {

    /**
     * Shared by the action names and the broadcast names, and exposed through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio72269.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.renlavik.radioetnoromania.PlaylistManager.extra.";

    /**
     * Preferences file holding the single "STATUS" key, written by setStatus and read by the
     * static helpers without a service instance.
     */
    private static final String PREFS_NAME = "com.renlavik.radioetnoromania.Radio72269.PlaylistManager";

    /**
     * Handled in onStartCommand before the intent is queued; when it later reaches onHandleIntent
     * it does nothing.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Loads a playlist from a file.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Expands the current playlist.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Saves the current playlist to a file.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Carries EXTRA_STATUS and, when known, the filename or playlist id involved.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Broadcast after a playlist was loaded successfully.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Broadcast if a playlist was not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Broadcast after the current playlist was expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Broadcast after the current playlist was saved to a file.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Name of the playlist file to load or save.
     * If the specified file is not found, the status becomes {@link PlaylistStatus#NOT_FOUND}.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Used when expanding the current playlist.
     * Resource id of the string array containing the list of files.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Used when expanding the current playlist.
     * Resource id of the string array containing the list of titles.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Used when expanding the current playlist.
     * Resource id of the string array containing the list of descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
	"DESCRIPTIONS_RES_ID";

    /**
     * Used when expanding the current playlist.
     * Resource id of the string array containing the list of track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
	"TRACK_TYPES_RES_ID";

    /**
     * Used when loading a playlist.
     * Maximum tolerable age of the playlist file in milliseconds. If the file is older, it is not
     * used. A value of 0 or less means no limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
	    "MAX_AGE_MILLISECS";

    /**
     * Used when expanding the current playlist.
     * If true, save the current playlist to a file after expanding it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
	    "SAVE_AFTER_EXPANDING";

    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Identifier of the loaded or expanded playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives this service instance and is visible to getCurrentPlaylist callers
     * after the service stops.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a cancel request and read on the worker thread; nothing resets it,
     * so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the persisted status; broadcastError reports it and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader for both loading and saving; volatile so onStartCommand and onDestroy on
     * the main thread see the task the worker last created.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio72269_PlaylistManager() {
	super("Radio72269_PlaylistManager");
    }

    /**
     * Passes 0 as max age, meaning no age limit, instead of the one-day default used when the
     * extra is absent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
	Intent loadIntent = new Intent(Radio72269_PlaylistManager.ACTION_LOAD, null, context,
		Radio72269_PlaylistManager.class);
	loadIntent.putExtra(Radio72269_PlaylistManager.EXTRA_FILENAME, filename);
	loadIntent.putExtra(Radio72269_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	return loadIntent;
    }

    /**
     * Returns null on a missing file, a stale file, a cancelled or failed read, or an I/O error;
     * status is set in every case.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist result = null;
	fileTask = new Playlist.PlaylistLoader();
	if (fileTask == null) return result;
	try {
	    // Age is measured from before the read. Example: limit 86400000 and a file stamped
	    // 90000000 ms before timeNow gives fileAge 90000000, over the limit, so STALE.
	    long timeNow = System.currentTimeMillis();
	    fileTask.load(this, filename);
	    // Cancellation is reported ahead of failure when both hold.
	    if (fileTask.isCancelled() || fileTask.hasFailed()) {
		setStatus(fileTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
		return result;
	    }
	    long fileAge = timeNow - fileTask.timestamp;
	    // A timestamp later than now gives a negative age, which also counts as stale whenever a
	    // limit is set.
	    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
		setStatus(PlaylistStatus.STALE);
		return result;
	    }
	    result = fileTask.getPlaylist(this);
	    setStatus(PlaylistStatus.FRESH);
	    // Notified before onHandleIntent stores the playlist as current and broadcasts it.
	    AudioService.onPlaylistLoaded(result);
	} catch (FileNotFoundException e) {
	    setStatus(PlaylistStatus.NOT_FOUND);
	} catch (IOException e) {
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_LOADING);
	}
	return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(Radio72269_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String resultName =
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(resultName);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null playlist or null/empty filename ends in ERROR_SAVING and an error broadcast without
     * touching fileTask.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	if (playlist == null || filename == null || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	    return;
	}
	// Set before the save starts so onDestroy leaves this fileTask running.
	setStatus(PlaylistStatus.SAVING);
        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask == null) return;
        try {
            fileTask.save(this, filename);
	    setStatus(PlaylistStatus.SAVED);
	    Intent broadcast = new Intent();
	    broadcast.setAction(Radio72269_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(Radio72269_PlaylistManager.EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
    }

    /**
     * commit() writes synchronously, so a readStatus call in another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
	status = newStatus;
	SharedPreferences prefs =
		getSharedPreferences(Radio72269_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
	if (prefs == null) return;
	SharedPreferences.Editor prefsEditor = prefs.edit();
	if (prefsEditor == null) return;
	prefsEditor.putString("STATUS", newStatus.name());
	prefsEditor.commit();
    }

    /**
     * Reports the status field as it stands, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
	Intent broadcastError = new Intent();
	broadcastError.setAction(Radio72269_PlaylistManager.BROADCAST_ERROR);
	broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastError.putExtra(Radio72269_PlaylistManager.EXTRA_STATUS, status.name());
	if (filename != null)
	    broadcastError.putExtra(Radio72269_PlaylistManager.EXTRA_FILENAME, filename);
	if (playlistId != null)
	    broadcastError.putExtra(Radio72269_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	broadcaster.sendBroadcast(broadcastError);
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it works from any component without binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus managerStatus = readStatus(contextWrapper);
        return managerStatus == PlaylistStatus.LOADING || managerStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus managerStatus = readStatus(contextWrapper);
        return managerStatus == PlaylistStatus.SAVING || managerStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
	super.onCreate();
	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
	if (intent != null) action = intent.getAction();
	if (intent == null) {} // ignore
	else if (ACTION_LOAD.equals(action)) {
	    // LOADING is stored before validation, so a missing filename moves straight from LOADING
	    // to ERROR_LOADING.
	    setStatus(PlaylistStatus.LOADING);
	    String filename = intent.getStringExtra(EXTRA_FILENAME);
	    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
		    DEFAULT_MAX_AGE_MILLISECS);
	    if (filename == null || "".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(filename, null);
		return;
	    }
	    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
	    // Checked after the load returns, catching a cancel that arrived mid-read; a cancelled
	    // expander left from an earlier expand in this instance also counts.
	    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);
	    } else if (loadedPlaylist == null) { // failed to load file
		Intent broadcast = new Intent();
		broadcast.setAction(Radio72269_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio72269_PlaylistManager.EXTRA_STATUS, status.name());
		broadcast.putExtra(Radio72269_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	    } else {
		if (loadedPlaylist != null) {
		    Intent broadcast = new Intent();
		    broadcast.setAction(Radio72269_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    // currentPlaylist is replaced only on a successful load; failures keep the previous
		    // playlist.
		    currentPlaylist = loadedPlaylist;
		    broadcast.putExtra(Radio72269_PlaylistManager.EXTRA_FILENAME, filename);
		    broadcast.putExtra(Radio72269_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		    broadcaster.sendBroadcast(broadcast);
		}
	    }
	} else if (ACTION_EXPAND.equals(action)) {
	    // Needs a current playlist; without one the request ends in ERROR_EXPANDING with no id in
	    // the broadcast.
	    setStatus(PlaylistStatus.EXPANDING);
	    Playlist expandedPlaylist = null;
	    Playlist savedPlaylist = currentPlaylist;
	    if (savedPlaylist == null) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
		return;
	    }
	    String savedPlaylistId = savedPlaylist.id;
	    // Absent extras become 0, and getStringArray throws Resources.NotFoundException for an id
	    // that doesn't exist, so all four arrays must be supplied.
	    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    String filename = intent.getStringExtra(EXTRA_FILENAME);
	    boolean saveAfterExpanding = false;
	    // A null filename passes this test, so the flag is still read and the later save reports
	    // ERROR_SAVING.
	    if (!"".equals(filename)) {
		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
			    false);
	    }
	    // A cancel received before expansion starts skips building entirely.
	    if (cancelled) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, savedPlaylist.id);
		return;
	    } else if (savedPlaylist != null) {
		Resources res = getResources();
		if (res != null) {
                    expandTask =
                            new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title);
                    if (expandTask != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Metadata is copied from the current playlist; id and title already came
                        // through the constructor.
                        expandTask.description = savedPlaylist.description;
                        expandTask.author = savedPlaylist.author;
                        expandTask.imageUrl = savedPlaylist.imageUrl;
                        expandTask.link = savedPlaylist.link;
                        expandedPlaylist =
                                expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
	    }
	    // A cancel during expansion wins over a built result, which is then discarded.
	    if (expandTask != null && expandTask.isCancelled()) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, savedPlaylistId);
	    } else if (expandedPlaylist != null) {
		setStatus(PlaylistStatus.EXPANDED);
		// Receives the expanded playlist; currentPlaylist switches to it just below.
		AudioService.onPlaylistExpanded(expandedPlaylist);
		if (expandedPlaylist != null) {
		    Intent broadcast = new Intent();
		    broadcast.setAction(Radio72269_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    // Listeners receive EXPANDED with the new id only after currentPlaylist points at it.
		    currentPlaylist = expandedPlaylist;
		    broadcast.putExtra(Radio72269_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    broadcaster.sendBroadcast(broadcast);
		}
		// Saving runs after the broadcast, so its SAVING then SAVED or ERROR_SAVING statuses
		// replace EXPANDED.
		if (saveAfterExpanding)
		    savePlaylist(expandedPlaylist, filename);
	    } else {
		// Reached when no playlist was built, such as when getResources returned null.
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, savedPlaylistId);
	    }
	} else if (ACTION_SAVE.equals(action)) {
	    setStatus(PlaylistStatus.SAVING);
	    // Saves whatever is current; a null current playlist or missing filename yields
	    // ERROR_SAVING.
	    savePlaylist(currentPlaylist, intent.getStringExtra(Radio72269_PlaylistManager.EXTRA_FILENAME));
	} else if (ACTION_CANCEL.equals(action)) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    cancelled = true;
	    // The loader is cancelled by setting its state directly; the expander has its own cancel
	    // method.
	    if (fileTask != null) fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    if (expandTask != null) expandTask.cancel();
	    stopSelf();
        }
	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
	// Don't cancel the task if the current playlist is being saved.
	if (status != PlaylistStatus.SAVING && fileTask != null &&
		(fileTask.isPending() || fileTask.isRunning()))
	    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

	// Only a pending or running expander is cancelled; a finished one is left as is.
	if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) expandTask.cancel();

	super.onDestroy();
    }

}
