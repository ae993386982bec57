/*
 * Loads, expands and saves a playlist as a background IntentService, handling one request at a
 * time and reporting each outcome to in-process listeners by local broadcast. Each request first
 * records a status that setStatus writes to private shared preferences, so the static helpers can
 * check progress without binding to the service. The current playlist lives in a static field
 * shared by all requests: a load replaces it, an expand reads it and replaces it with the result,
 * and a save writes it to a file. A cancel request is acted on in onStartCommand, before it is
 * queued, by setting a flag and cancelling the current loader or expander; the worker checks these
 * after each step.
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

public class Radio168623_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.renlavik.radioetnoromania.Radio168623.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.renlavik.radioetnoromania.Radio168623.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.renlavik.radioetnoromania.Radio168623.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.renlavik.radioetnoromania.Radio168623.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_PREFS = "com.renlavik.radioetnoromania.Radio168623.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so every later load or expand handled by this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status set; error and not-loaded broadcasts send its name as
     * EXTRA_STATUS, so callers must set the status first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives any one service instance and can be read or replaced from outside
     * through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio168623_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to a non-zero default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or missing file; status is persisted in each of
     * those cases except cancel reported by open.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // Taken before load runs, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel without a failure returns null and leaves the status unchanged;
                // runLoadPlaylist then reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: with maxAgeMillis 60000 and a timestamp 90000 ms before now, the age is
                // 90000, which exceeds the limit, so the result is STALE. A timestamp later than
                // now gives a negative age, which is also stale.
                long playlistAge = now - loader.timestamp;
                if (maxAgeMillis > 0L && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before runLoadPlaylist stores it
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        // Returns UNKNOWN when the key was never written. Enum valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPackagePrefix() {
        return "com.renlavik.radioetnoromania.Radio168623.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio168623_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    public Radio168623_PlaylistManager() {
        super("Radio168623_PlaylistManager");
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
        // broadcast, and so does an IOException from save.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                // The early return keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, not apply, so the value is on disk before the next step runs and readStatus in
     * other components sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last value written, whether or
     * not the service is running.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it must be set before any request is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not marked cancelled; a
        // pending or running load or expansion is stopped.
        if (status != PlaylistStatus.SAVING && loader != null)
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. Each branch stores its
        // in-progress status before doing any work.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        0x5265c00L);
                runLoadPlaylist(filename, maxAgeMillisecs);
            } else
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    runExpandPlaylist(intent);
                } else
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saves whatever the last load or expand left in the static field.
                        savePlaylist(loadedPlaylist, filename);
                    } else if (ACTION_CANCEL.equals(action));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void runExpandPlaylist(Intent intent) {
        Playlist originalPlaylist = loadedPlaylist;
        // Expansion works on the current playlist, so it fails with ERROR_EXPANDING if nothing has
        // been loaded.
        if (originalPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        String playlistId = originalPlaylist.id;
        // The four resource ids name string arrays that are passed as parallel lists of track
        // filenames, titles, descriptions and types.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs both a filename that is not empty and the save flag set to true.
        boolean saveAfterExpanding = !"".equals(saveToFilename);
        saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                false);
        Playlist expanded = null;
        // A cancel that arrived before this request started reports here and returns.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
        } else { // not cancelled
            Resources resources = getResources();
            if (resources != null) {
                expander = new Playlist.PlaylistExpander(
                        originalPlaylist.id, originalPlaylist.title);
                if (expander != null) {
                    String[] filenames = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] types = resources.getStringArray(trackTypesResId);

                    // Copies the original's metadata so the expanded playlist keeps its author,
                    // link, description and image.
                    expander.author = originalPlaylist.author;
                    expander.link = originalPlaylist.link;
                    expander.description = originalPlaylist.description;
                    expander.imageUrl = originalPlaylist.imageUrl;

                    expanded = expander.addTracks(
                            filenames, titles, descriptions, types).build();
                }
            }
        }

        // A cancelled run still falls through here and reports its outcome
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else { // expander not cancelled
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Passed the expanded playlist; loadedPlaylist is only replaced just below.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expanded;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            expanded.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // The save runs after the expanded broadcast, and its SAVED or ERROR_SAVING status
                // replaces EXPANDED.
                if (saveAfterExpanding)
                    savePlaylist(expanded, saveToFilename);
            } else { // Expanding yielded error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
    }

    private void runLoadPlaylist(String filename, long maxAgeMillisecs) {
        // A missing filename is reported as ERROR_LOADING without touching the file system.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        } else {
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Any cancel, whether the flag, the loader or the expander, overrides the result even
            // when a playlist was read. In that case loadedPlaylist is not replaced, although
            // loadPlaylist has already passed the playlist to AudioService.
            if (cancelled || loader != null && loader.isCancelled()
                    || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else { // !cancelled
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else { // not loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        }
    }
}
