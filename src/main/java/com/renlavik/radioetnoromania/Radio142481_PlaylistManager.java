/*
 * Runs playlist work on a background worker thread: loading a playlist file, expanding the current
 * playlist with tracks taken from string-array resources, and saving it to a file. Each job
 * records its progress as a PlaylistStatus, both in a field and in shared preferences, so other
 * components can poll it through readStatus. Each job reports its outcome through local
 * broadcasts. The loaded or expanded playlist is kept in a static field shared across service
 * instances. Cancel requests are handled on the main thread in onStartCommand, so they act at once
 * instead of waiting in the queue behind the jobs they are meant to stop.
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

public class Radio142481_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below is built on this prefix, so receivers can match all of
     * them by it.
     */
    private static final String ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio142481.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /** Creates an Intent to asynchronously load the given playlist file. */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Radio142481_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the staleness check in loadPlaylist, so this intent accepts a
        // cached copy of any age. Without this extra, onHandleIntent would fall back to its
        // one-day default.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /**
     * @param maxAgeMillisecs if positive, <code>null</code> is returned when
     * the cached copy is older than this.
     * @return a <code>Playlist</code> object loaded from the given file, or
     * <code>null</code> if it is stale, could not be read or loading was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        PlaylistStatus status = PlaylistStatus.LOADING;
        // The loader is kept in a field so that onStartCommand and onDestroy, running on the main
        // thread, can mark it cancelled while it loads here.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns without setting a status, so the status stays
                // as the caller set it. onHandleIntent then checks the loader for cancellation.
                if (loader.isCancelled() || loader.hasFailed())
                    return result;
                // Age is measured from the time the load started. For example, with start at
                // 1,000,000 and a timestamp of 900,000, the age is 100,000 ms, which is fresh
                // under the one-day default. A negative age, meaning the timestamp is later than
                // the start, is treated as stale whenever a limit is set.
                long age = start - loader.timestamp;
                if (maxAgeMillisecs > 0
                        && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Only the two exception paths reach this line, so the status written here is
            // NOT_FOUND or ERROR_LOADING and the result is null.
            setStatus(status);
        }

        return result;
    }

    /**
     * The status is persisted under this file and key, so readStatus can report it from any
     * context, even when no service instance holds the status field.
     */
    private static final String PREFS_NAME = "com.renlavik.radioetnoromania.Radio142481.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Reads the last known status of the <code>Playlist</code> object
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            if (prefs.contains(PREFS_STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here and as saving in isSaving, so both return true while an
        // expand runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * This in-memory copy of the persisted status is the value written into the status extra of
     * the broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private volatile Playlist.PlaylistExpander expander;

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Set by onStartCommand on the main thread and read by the worker thread, hence volatile.
     * Nothing in this class clears it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    private static final String EXTRA_PREFIX = "com.renlavik.radioetnoromania.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

    /**
     * Static, so the playlist outlives a single service instance. Load and expand replace it
     * before broadcasting, so receivers can read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /** Reference to current playlist, for use in service's context */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Sets the reference to current playlist, for use in service's context.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio142481_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Radio142481_PlaylistManager() {
        super("Radio142481_PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so a save in progress is left to finish. Pending
        // or running loads and expands are cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null
                && (expander.isRunning()
                   || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist result;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // By default, use one-day caching limit
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries no filename extra.
                if (file != null && !"".equals(file)) {
                    result = loadPlaylist(file, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }
                // This check runs after the load so that a cancel arriving mid-load wins over any
                // result. It also looks at an expander left over from an earlier expand in this
                // instance.
                if (cancelled
                        || loader != null && loader.isCancelled()
                        || this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                    return;
                }
                if (result != null) {
                    if (result != null) {
                        Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(BCAST_PLAYLIST_LOADED);
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers that query
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = result;
                        broadCastIntent.putExtra(EXTRA_FILENAME, file);
                        broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadCastIntent);
                    }
                } else {
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is STALE, NOT_FOUND or ERROR_LOADING after those outcomes. It is
                    // still LOADING if the loader failed without throwing.
                    broadCastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadCastIntent.putExtra(EXTRA_FILENAME, file);
                    broadcastManager.sendBroadcast(broadCastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot is taken so the rest of the expand works on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String tempId = source.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String file = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(file)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    result = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in a field so onStartCommand and onDestroy can cancel it.
                            // Source metadata is copied in below, so the expanded playlist keeps
                            // the same id, title, description, author, genre and image URL.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descResId);
                                String[] trTypes = r.getStringArray(trTypesResId);

                                expander.description = source.description;
                                expander.author = source.author;
                                expander.genre = source.genre;
                                expander.imageUrl = source.imageUrl;

                                // The four arrays are passed together, and build produces the new
                                // playlist that replaces the source.
                                result = expander.addTracks(files, titles, descriptions, trTypes).build();
                            }
                        }
                    }
                    // This catches a cancel that arrived while the tracks were being added, and
                    // discards the built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempId);
                        return;
                    }
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadCastIntent);
                        }
                        // Saving runs on this same worker thread after the expanded broadcast, so
                        // the status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, file);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, tempId);
                        return;
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent reaches the front of the
                // queue.
                savePlaylist(currentPlaylist, file);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a fresh loader wrapping it. The loader replaces the field, so a
     * cancel during the save sets this loader's state. A null playlist, or a null or empty file,
     * fails with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if (playlist == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
	            try {
                    loader.save(this, file);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction(BCAST_PLAYLIST_SAVED);
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadCastIntent.putExtra(EXTRA_FILENAME, file);
                    broadcastManager.sendBroadcast(broadCastIntent);
	            } catch (IOException e) {
	                e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(file, null);
	            }
	        }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus action) {
        this.status = action;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, action.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String file, String playlistId) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(BCAST_ERROR);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra lets receivers tell error kinds apart, for example ERROR_LOADING from
        // CANCELLED_LOADING.
        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
        if (file != null)
            broadCastIntent.putExtra(EXTRA_FILENAME, file);
        if (playlistId != null)
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadCastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
