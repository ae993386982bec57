/*
 * Background service that loads, expands and saves playlists one queued intent at a time, driven
 * by LOAD, EXPAND and SAVE actions, while CANCEL is caught earlier in onStartCommand on the main
 * thread. Each step records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static getStatus helpers let other components ask for progress without binding to the service.
 * Results go out as local broadcasts whose action and extra names are built from getPrefix() and
 * EXTRA_PREFIX. The static currentPlaylist links the actions: a successful load or expansion
 * replaces it, and EXPAND and SAVE read it, so one of those must have run, or setCurrentPlaylist
 * been called, first. The volatile cancelled, loader and expander fields are shared between the
 * main thread that cancels and the worker that runs the work.
 */
package com.renlavik.radioetnoromania;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio142478_PlaylistManager extends android.app.IntentService {
    /**
     * Equals 86,400,000 ms and is the maximum age used when a LOAD intent carries no
     * MAX_AGE_MILLISECS extra.
     */
    private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Every extra key is this prefix plus a name, e.g. EXTRA_PREFIX + "FILENAME".
     */
    private static final String EXTRA_PREFIX = "com.renlavik.radioetnoromania.PlaylistManager.extra.";
    /**
     * Preferences file whose single "STATUS" key is written by setStatus and read by getStatus.
     */
    private static final String PREFERENCES_NAME = "com.renlavik.radioetnoromania.Radio142478.PlaylistManager";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the expansion or load that is in
     * progress and cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status set; its name is put into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // Prefix of the actions and broadcasts handled by this service
    public static String getPrefix() {
        // Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
        // "action.CANCEL"; broadcasts use it plus "broadcast.*".
        return "com.renlavik.radioetnoromania.Radio142478.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public Radio142478_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio142478_PlaylistManager.class.getSimpleName());
    }

    /**
     * Puts FILENAME and PLAYLIST_ID only when they are non-null, so receivers must check whether
     * the extras are present.
     */
    private void broadcastError(String inputFile, String playlistId) {
        Intent successIntent = new Intent();
        successIntent.setAction(getPrefix() + "broadcast.ERROR");
        successIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        successIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (inputFile != null) {
            successIntent.putExtra(EXTRA_PREFIX + "FILENAME", inputFile);
        }
        if (playlistId != null) {
            successIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(successIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Passing a maximum age of 0 turns off the staleness test in loadPlaylist, so a stored file of
     * any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio142478_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only if loading finished uncancelled and fresh; otherwise it returns null
     * and the status gives the reason (CANCELLED_LOADING, STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {
        long expiryDate;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Current time, captured before loading and compared below with the loader's
                // timestamp.
                expiryDate = System.currentTimeMillis();
                loader.load(this, fileName);
                if ((loader.isCancelling()) || (loader.isCancelled())) {
                    // loading was cancelled, nothing to return
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                } else {
                    long ageInMilliSecs = expiryDate - loader.timestamp;
                    // Example: with a maximum of 86,400,000 and an age of 90,000,000 the playlist
                    // is STALE; a negative age, meaning a timestamp later than now, is STALE too;
                    // a maximum of 0 skips the test.
                    if (maxAgeInMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast; only success returns early after PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which onDestroy leaves alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent successIntent = new Intent();
                successIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                successIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                successIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                broadcastManager.sendBroadcast(successIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE intent will work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio142478_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * commit() writes synchronously on the calling thread, so the stored status is on disk by the
     * time setStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, which is set up here before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked CANCELLING when the service is destroyed; a loader
        // used for saving is skipped because the status is then SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            if ((getPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as work starts.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", ONE_DAY_IN_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeInMilliSecs);
                // Checked again after loading because CANCEL can arrive on the main thread
                // mid-load; an expander left cancelled in this instance also stops the load.
                if (cancelled || ((loader != null && loader.isCancelling()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        successIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        successIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                        successIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(successIntent);
                    }
                } else {
                    // Carries the status set by loadPlaylist (e.g. STALE or NOT_FOUND) so
                    // receivers can tell why nothing was loaded.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    notLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a current playlist this ends in ERROR_EXPANDING and an error broadcast
                // with neither FILENAME nor PLAYLIST_ID.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Each of the four ids must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for an id it cannot resolve.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

                    String saveFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only an empty name turns saving off; a null name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist expandedPlayist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // Stored in the field before the tracks are added, so a CANCEL
                                // arriving during addTracks or build can reach it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.link = playlist.link;
                                    expander.genre = playlist.genre;
                                    expandedPlayist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancellation made while building wins over any result that was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlayist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the result of build().
                            AudioService.onPlaylistExpanded(expandedPlayist);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }

                        if (expandedPlayist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting, so a later SAVE intent or
                            // getCurrentPlaylist caller gets the expanded playlist.
                            currentPlaylist = expandedPlayist;
                            expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlayist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving happens after the PLAYLIST_EXPANDED broadcast, moving the status
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlayist, saveFilename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is reached, which may be a
                // playlist loaded or expanded by an earlier queued intent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
