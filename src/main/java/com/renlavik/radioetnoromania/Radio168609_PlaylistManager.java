/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so other components can poll it through the
 * static getStatus helpers, while broadcasts carry the same status name. A loaded or expanded
 * playlist is kept in the static currentPlaylist, and a later expand or save reads it from there,
 * so either one needs a load or setCurrentPlaylist first. Cancellation arrives in onStartCommand,
 * outside the queue, and marks the loader or expander cancelled.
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

public class Radio168609_PlaylistManager extends IntentService {
    private static final String PKG = "com.renlavik.radioetnoromania.Radio168609";
    private static final String TAG = PKG + ".PlaylistManager";

    public static final String ACTION_LOAD = TAG + ".action.LOAD";
    public static final String ACTION_SAVE = TAG + ".action.SAVE";
    public static final String ACTION_EXPAND = TAG + ".action.EXPAND";
    public static final String ACTION_CANCEL = TAG + ".action.CANCEL";

    public static final String BROADCAST_NAMESPACE = TAG + ".broadcast";

    public static final String BROADCAST_NOT_LOADED = BROADCAST_NAMESPACE + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_LOADED = BROADCAST_NAMESPACE + ".PLAYLIST_LOADED";
    public static final String BROADCAST_EXPANDED = BROADCAST_NAMESPACE + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = BROADCAST_NAMESPACE + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_NAMESPACE + ".ERROR";

    public static final String EXTRA_NAMESPACE = "com.renlavik.radioetnoromania.PlaylistManager.extra";

    public static final String EXTRA_FILENAME = EXTRA_NAMESPACE + ".FILENAME";
    public static final String EXTRA_STATUS = EXTRA_NAMESPACE + ".STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + ".SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAMESPACE + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + ".PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + ".TRACK_TYPES_RES_ID";

    public static final String PREFS_NAME = TAG;
    public static final String PREFS_STATUS = "STATUS";

    /**
     * Shared by every instance of the service and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; a successful load or expand replaces it, and expand and save read it
     * instead of taking a playlist from the intent.
     */
    private static Playlist currentPlaylist =  null;

    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy, on the main thread, read them and
     * mark them cancelled while onHandleIntent runs on the worker thread; loadPlaylist and
     * savePlaylist both reassign loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio168609_PlaylistManager() {
        super("Radio168609_PlaylistManager");
    }

    /**
     * Reads the status that setStatus persisted and falls back to UNKNOWN when none has been
     * written, so it works from any context without a running service; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus output = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                output = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return output;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * with a save to file.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * This is the common prefix of the four ACTION_ constants, which are all TAG plus a dot plus a
     * suffix.
     */
    public static String getActionPrefix() {
        return TAG + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Radio168609_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
        // accepted; an intent without this extra gets the 86,400,000 ms (24 hour) default instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader field holds the loader doing the write, so it is left
        // alone; any other pending or running loader or expander is cancelled when the service
        // goes away.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect at once instead of waiting behind the job it is meant to stop; the intent
            // still reaches onHandleIntent later, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so a missing or empty name goes
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // After loadPlaylist returns, a cancel overrides whatever status loadPlaylist set,
                // and it is reported as CANCELLED_LOADING through the error broadcast rather than
                // the not-loaded one.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null playlist comes back with STALE, NOT_FOUND or ERROR_LOADING set inside
                // loadPlaylist, and the broadcast carries that status so receivers can tell the
                // cases apart.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS,
                            status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME,
                            fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist; only its id travels in the
                        // intent.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                } else {
                    playlistId = playlist.id;
                }
                // Each resource id is 0 when its extra is missing; the four ids name string arrays
                // that are read together and handed to the expander.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                // A save needs the flag and a name other than the empty string; a null name passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveToFileAfterExpanding = (
                        !"".equals(fileName))
                        && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                        false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the current playlist's id and title, copies its
                            // author, description, genre and timestamp, and builds a new Playlist
                            // from the four arrays; it is kept in the field so onStartCommand and
                            // onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filesArray =
                                        res.getStringArray(filesResId);
                                String[] titlesArray =
                                        res.getStringArray(titlesResId);
                                String[] descriptionsArray =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypeArray =
                                        res.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                expander.timestamp = playlist.timestamp;
                                expandedPlaylist = expander.addTracks(filesArray,
                                    titlesArray, descriptionsArray, trackTypeArray
                                ).build();
                            }
                        }
                    }
                }

                // A cancelled expander wins over any result it built. Otherwise a null result, as
                // when getResources returned null, ends as ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist so the audio service sees the new track list.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist, so a later SAVE
                            // writes the expanded track list.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs only after EXPANDED is broadcast, so receivers get
                        // EXPANDED first and then SAVED or an error.
                        if (saveToFileAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                // savePlaylist sets the final SAVED or ERROR_SAVING status and sends the matching
                // broadcast.
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and is fresh enough.
     * Every other outcome returns null after setting a status, except a cancel, which leaves
     * LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                } else {
                    // Age runs from the loader's timestamp to the start of the load. For example,
                    // a start of 1,000,000 and a timestamp of 400,000 give 600,000 ms, which is
                    // fresh under the 86,400,000 default. A timestamp after the start gives a
                    // negative age and counts as stale.
                    long elapsedTime = startTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (elapsedTime < 0
                            || elapsedTime > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist only on a fresh load, before
                        // onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new loader that wraps the playlist. A null playlist, a null or empty file
     * name, or an IOException all end as ERROR_SAVING with an error broadcast that names the file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                success = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first so that broadcasts built right after see the new value; commit writes
     * synchronously, so getStatus sees the status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREFS_STATUS, status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Every failure and cancellation uses this one action, and the status name tells them apart;
     * the file name and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
