/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. It keeps the last loaded or expanded playlist in
 * a static field that the static accessors and later requests share. Every step records a
 * PlaylistStatus both in the status field and in private shared preferences, so static helpers
 * such as getStatus can answer from any context. A cancel request reaches onStartCommand on the
 * main thread and is passed to the worker through the volatile cancelled flag, loader and
 * expander. onDestroy stops unfinished work, except a save.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio168607_PlaylistManager extends IntentService {

    // Broadcast actions:
    static final String BROADCAST_PREFIX = "com.renlavik.radioetnoromania.Radio168607.PlaylistManager.broadcast.";

    /**
     * Sent after a successful load with EXTRA_FILENAME and EXTRA_PLAYLIST_ID; the loaded playlist
     * is already in currentPlaylist when it goes out.
     */
    static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Sent when a load yields no playlist; EXTRA_STATUS tells STALE, NOT_FOUND and ERROR_LOADING
     * apart.
     */
    static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Always carries EXTRA_STATUS, and carries EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when the
     * failing request had one.
     */
    static final String ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras
    static final String EXTRA_PREFIX = "com.renlavik.radioetnoromania.PlaylistManager.extra.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Only a positive value turns on the age check in loadPlaylist; the one-day default applies
     * only when the extra is absent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Actions
    private static final String ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio168607.PlaylistManager.action.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // Preferences
    private static final String PREFERENCES_NAME = "com.renlavik.radioetnoromania.Radio168607.PlaylistManager";

    /**
     * Key under which setStatus stores the status enum's name.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    // Others
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every load and save, so onDestroy and onStartCommand act on the latest one.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value given to setStatus; the broadcasts read their EXTRA_STATUS from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Radio168607_PlaylistManager() {
        super("Radio168607_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * without any limit on its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // loadPlaylist checks age only when it is above zero, so 0L skips the staleness check
        // entirely.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio168607_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFERENCE_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.renlavik.radioetnoromania.Radio168607.PlaylistManager.";
    }

    /**
     * Static, so the value is shared by every service instance and is what save and expand
     * requests operate on.
     */
    static void setCurrentPlaylist(Playlist current_playlist) {
        currentPlaylist = current_playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the persisted value, so they report the last status written even when no service
     * instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent, and every broadcast below
        // goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving the loader is left to finish;
        // if the service is destroyed for any other reason, the loader is stopped
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform can deliver a null intent when it restarts the service.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day
            final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                // If an invalid filename has been provided, return
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist result = null;
            result = loadPlaylist(filename, max_age_millisecs);

            // A cancel takes priority over any result: even a playlist that loaded is dropped, and
            // the status becomes CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // Cancelled: broadcast ERROR and return
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist has already set the status here, so it is forwarded for receivers to
            // tell the reasons apart.
            if (result == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (result != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is updated before sending, so a receiver that calls
                // getCurrentPlaylist sees the new playlist.
                currentPlaylist = result;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static field holds when this intent is handled, not when it was
            // queued.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                // Nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String current_playlist_id = playlist.id;
            // Each id defaults to 0; getStringArray throws Resources.NotFoundException for an id
            // that does not exist, so callers must supply all four.
            int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With filename "" the result is false whatever the extra says. With a null filename
            // and the extra set it is true, and savePlaylist then reports ERROR_SAVING.
            boolean save_after_expanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist result = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current_playlist_id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();

                if (res != null) {
                    // Stored in the field so that onStartCommand or onDestroy can cancel it while
                    // addTracks and build run.
                    this.expander = new Playlist.PlaylistExpander(current_playlist_id, playlist.title);
                    if (this.expander != null) {
                        String files[] = res.getStringArray(files_res_id);
                        String titles[] = res.getStringArray(titles_res_id);
                        String descriptions[] = res.getStringArray(descriptions_res_id);
                        String track_types[] = res.getStringArray(track_types_res_id);
                        // Copied from the current playlist so the expanded playlist keeps the same
                        // metadata; the id and title go through the constructor.
                        this.expander.author = playlist.author;
                        this.expander.copyright = playlist.copyright;
                        this.expander.description = playlist.description;
                        this.expander.genre = playlist.genre;
                        result = this.expander.addTracks(files, titles, descriptions, track_types).build();
                    }
                }
            }

            // Catches a cancel that arrived while the tracks were being built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current_playlist_id);
                return;
            }

            if (result == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, current_playlist_id);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);
            // Passes the expanded playlist.
            AudioService.onPlaylistExpanded(result);
            if (result != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = result;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (save_after_expanding) {
                // savePlaylist sets SAVING, so the status moves from EXPANDED to SAVING and then
                // to SAVED or ERROR_SAVING.
                savePlaylist(result, filename);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do, cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel any current operation asap
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread right away, before earlier queued intents finish, which is
            // how a running load or expand sees the cancel.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) expander.cancel();
            // Stopping leads to onDestroy, which cancels the loader and expander again where they
            // are still running or pending.
            stopSelf();
        }
        // super queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, long max_age_millisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long t0 = System.currentTimeMillis();
                loader.load(this, filename);

                // Cancelled loads return null, leaving the status to the caller; failed loads
                // return null with ERROR_LOADING.
                if (loader.isCancelled()) return result;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // For example, with the default max of 86400000 and a saved timestamp 90000000 ms
                // before t0, the age 90000000 exceeds the max, so the result is STALE and null.
                long playlist_age = t0 - loader.timestamp;

                // A negative age means the saved timestamp lies after t0; that also counts as
                // stale.
                if (max_age_millisecs > 0 && (playlist_age < 0 ||
                        playlist_age > max_age_millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The playlist is built only after the age check passes.
                result = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // Called before onHandleIntent runs its cancel check, so AudioService can receive
                // a playlist that then gets reported as cancelled.
                AudioService.onPlaylistLoaded(result);

            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // If no playlist or an invalid filename has been provided, return
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because the expand path calls this method while the status is still EXPANDED;
        // onDestroy relies on SAVING to let the save finish.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the field so that onDestroy finds this save loader and, with the SAVING status,
        // leaves it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(Radio168607_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, new_status.name());
                // commit writes synchronously, so a later getStatus call reads the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
