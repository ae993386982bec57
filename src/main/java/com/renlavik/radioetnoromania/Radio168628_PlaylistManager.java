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
 * An {@link IntentService} subclass for loading and expanding a playlist of tracks.
 * Loading involves reading the playlist file and loading the resulting
 * playlist model into the current playlist in memory.  Expanding the playlist involves
 * loading the track files, titles, descriptions, etc. into the current playlist in memory.
 * <p>
 * Performs the following asynchronous actions:
 * <li>{@link #ACTION_LOAD} - load the playlist (expand is separated and not
 * performed by load)</li>
 * <li>{@link #ACTION_EXPAND} - expand the current playlist with tracks</li>
 * <li>{@link #ACTION_SAVE} - save the current playlist to a file</li>
 * <li>{@link #ACTION_CANCEL} - cancel the current action</li>
 * <p>
 * each taking appropriate parameters.
 */
public class Radio168628_PlaylistManager extends IntentService {
    /**
     * The prefix for this particular {@link IntentService}, used in action names,
     * broadcast names and the shared preferences name.
     */
    private static final String PREFIX = "com.renlavik.radioetnoromania.Radio168628.PlaylistManager";

    /**
     * {@link #ACTION_LOAD} - Action to load a playlist file.
     */
    public static final String ACTION_LOAD =
            PREFIX + ".action.LOAD";

    /**
     * {@link #ACTION_EXPAND} - Action to expand the current playlist with full tracks data.
     */
    public static final String ACTION_EXPAND =
            PREFIX + ".action.EXPAND";

    /**
     * {@link #ACTION_SAVE} - Action for saving the current playlist.
     */
    public static final String ACTION_SAVE =
            PREFIX + ".action.SAVE";

    /**
     * {@link #ACTION_CANCEL} - Action for stopping the currently running
     * loading/expanding operation.
     */
    public static final String ACTION_CANCEL =
            PREFIX + ".action.CANCEL";

    /**
     * Name of the playlist file to load or save.
     */
    public static final String EXTRA_FILENAME =
            "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME";

    /**
     * Used in the {@link #ACTION_EXPAND} intent to indicate whether the expanded playlist
     * should be saved or not.  If not, the expanded playlist will be held in memory only.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANSION =
            "com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used in the {@link #ACTION_EXPAND} intent: resource id of the string array
     * with the track files.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Used in the {@link #ACTION_EXPAND} intent: resource id of the string array
     * with the track titles.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Used in the {@link #ACTION_EXPAND} intent: resource id of the string array
     * with the track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Used in the {@link #ACTION_EXPAND} intent: resource id of the string array
     * with the track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Used in the {@link #ACTION_LOAD} intent to indicate the maximum age of a playlist
     * file that may be loaded.  0 or less means no age limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Broadcast action message in the local broadcast manager from the playlist
     * manager {@link IntentService}, for when a playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + ".broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action message in the local broadcast manager from the playlist
     * manager {@link IntentService}, for when a playlist has not been loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action message in the local broadcast manager from the playlist
     * manager {@link IntentService}, for when a playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action message in the local broadcast manager from the playlist
     * manager {@link IntentService}, for when a playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + ".broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action message in the local broadcast manager from the playlist
     * manager {@link IntentService}, for when an operation failed or was cancelled.
     */
    public static final String BROADCAST_ERROR =
            PREFIX + ".broadcast.ERROR";

    /**
     * Broadcast extra with the name of the playlist operation status.
     */
    public static final String EXTRA_STATUS =
            "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS";

    /**
     * Broadcast extra with the id of the playlist concerned.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status of the playlist operation.  Initialized with UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current playlist (as of last load or expand action).
     */
    private static Playlist currentPlaylist;

    // local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker thread and cancelled from onStartCommand or onDestroy on the main
     * thread, hence volatile; holds the last loader or expander created, not necessarily a running
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // provide logic for stopping current action (loading/expanding)
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass only names the worker thread; intents are handled one at a
     * time on it.
     */
    public Radio168628_PlaylistManager() {
        super("Radio168628_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file, without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so only this service receives the action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio168628_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist; leaving the extra out would instead apply the
        // one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Main load operation. Load the playlist.
     *
     * @return the loaded {@link Playlist}, or null if the playlist couldn't be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null on every path except a successful load within the age limit.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from when the request started, not
                // after any delay in opening.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Nothing more to do if loading was cancelled or failed.
                if (!loader.isCancelled()) {

                    if (!loader.hasFailed()) {
                        long lastModified = loader.timestamp;
                        long age = now - lastModified;
                        // Use the file only if it is within the maximum age (no limit if maxAge <= 0)
                        if (maxAge <= 0 || (!(age < 0) && age <= maxAge)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // The audio service gets the new playlist before the loaded broadcast
                            // is sent from onHandleIntent.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            // File is older than maxAge, or its time lies in the future
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; swapping the order would not
                // compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // A cancelled open returns null without changing the status, leaving it at LOADING for
        // the caller to resolve.
        return playlist;        // null unless the playlist was loaded


    }    // loadPlaylist()

    /**
     * Reads the status persisted by setStatus, so callers without a service instance can query it;
     * defaults to UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches an enum
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix(){
        // Ends with a dot so callers can append a suffix directly.
        return PREFIX + ".";
    }

    /**
     * Set the currently active playlist.
     *
     * @param playlist the currently active playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives the service instance, which an IntentService destroys
        // once its queue empties.
        currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist into the playlist file specified by filename.
     *
     * @param playlist the playlist to save
     * @param filename the name of the file in which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Fails fast with a broadcast so callers always get either SAVED or ERROR.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so a later cancel or onDestroy acts on this saving loader rather
        // than an earlier loading one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Set the playlist operational status and write it to the shared preferences.
     *
     * @param status the playlist operational status
     */
    private void setStatus(PlaylistStatus status) {

        // Kept in the field as well for broadcastError and onDestroy, which read it without going
        // to preferences.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit is synchronous, so the status is on disk before the next step; other
                // processes or components calling getStatus see it at once.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an playlist error message, supplying the filename used in the
     * operation that resulted in the error and the playlist id.
     *
     * @param filename the filename of the playlist being loaded or saved
     *                 when the error occurred.
     * @param playlistId the id of the playlist being expanded
     *                   when the error occurred
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whichever status was last set, so setStatus must be called before this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Get the current playlist.
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return whether the current playlist is being expanded or not.
     *
     * @return true if currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Based on persisted status, so it can stay true after a process death mid-expansion.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether the current playlist is either being loaded or expanded.
     *
     * @return true if currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether the current playlist is either being saved or expanded.
     *
     * @return true if currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a playlist that is being saved.
        if (status != PlaylistStatus.SAVING) {

            // Stop the loader if it's still running.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Sets the state field directly; loadPlaylist only notices it through
                // loader.isCancelled() after open returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop the expander if it's still running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sends 0, meaning no limit. 1000*60*60*24 = 86400000 ms, which fits an
                // int.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default is 1 day old

                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    // Returns before the cancel check, so an empty filename is reported as an
                    // error even if a cancel came in.
                    return;
                }
                // cancelled is never reset, so once a cancel is received every later intent
                // handled by this instance reports cancellation.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Cancelled by an ACTION_CANCEL intent.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                } else if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending so receivers reading getCurrentPlaylist see the new
                    // playlist.
                    setCurrentPlaylist(playlist);
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Expanding needs a prior load; without one there is no id to report.
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // 0 is not a valid resource id, so a missing extra makes getStringArray throw
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpansion = !"".equals(saveFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);

                if (cancelled) {
                    // Cancelled by an ACTION_CANCEL intent.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] audiofiles = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;
                            playlist = expander.addTracks(audiofiles, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel during expansion discards the result even if a
                // playlist was built.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, which becomes current only on the next
                    // step.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpansion) {
                        savePlaylist(playlist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist; a null playlist or filename moves it on
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before the intent is queued, so it reaches work already
                // running on the worker thread; queued intents then see the flag.
                cancelled = true;
                // Stop the loader if it's still running.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Stop the expander if it's still running.
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service once the current intent finishes, dropping any intents still
                // queued.
                stopSelf();
            }
        }

        // The superclass still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
