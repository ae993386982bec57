/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It reports each
 * outcome through in-process local broadcasts and records a PlaylistStatus both in a field and in
 * private SharedPreferences. A load reads a saved playlist and accepts it only if it is young
 * enough. An expand rebuilds the current playlist from string-array resources, and a save writes
 * the current playlist to a file. The last loaded or expanded playlist sits in a static field, so
 * EXPAND and SAVE depend on an earlier LOAD, EXPAND or setCurrentPlaylist call. Cancellation
 * arrives through onStartCommand, which flags the running loader or expander before the cancel
 * intent is queued.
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
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so load,
 * expand and save never overlap within one instance.
 */
public class Radio168611_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio168611.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Names the preferences file that holds the persisted status, so the static readStatus helpers
     * can answer from any context, even when no instance is running.
     */
    private static final String PREFS_NAME = "com.renlavik.radioetnoromania.Radio168611.PlaylistManager";

    public static final String PREF_STATUS = "STATUS";

    static final String EXTRA_PREFIX = "com.renlavik.radioetnoromania.PlaylistManager.extra.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance. It is set after a successful load or
     * expand and by setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because it is assigned on the worker thread in loadPlaylist and savePlaylist, while
     * onStartCommand and onDestroy change its state from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only onStartCommand sets this, on ACTION_CANCEL, and nothing resets it, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the status that goes into error and not-loaded broadcasts. setStatus keeps
     * it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio168611_PlaylistManager() {
        super("Radio168611_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file whatever its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Radio168611_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null whenever no playlist is accepted. It sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. When the loader is cancelled or still running it returns null and leaves the
     * LOADING status that onHandleIntent set. Example: with a max age of 86,400,000 ms and a file
     * saved 90,000,000 ms ago, the result is STALE. A timestamp in the future gives a negative
     * age, which is also STALE unless the max age is zero or less.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before load, so the age is measured from the start of the load
                // rather than its end.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    // A loader still reporting itself running after load returns gives no
                    // playlist, and the status is left unchanged.
                    final boolean loadingPlaylistFile = loader.isRunning();
                    if (!loadingPlaylistFile) {
                        long ageMillis = (now - loader.timestamp);
                        // a non-positive maximum age accepts a saved playlist of any age
                        if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService receives the playlist before onHandleIntent stores it
                            // in currentPlaylist and broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else {
                            playlist = null;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else {
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return (prefs != null && prefs.contains(PREF_STATUS) ?
                PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, defaultStatus.name())) :
                defaultStatus);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast, and so does an IOException from the save. On success the status becomes SAVED
     * before the broadcast goes out, so receivers that call readStatus see SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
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
     * commit writes synchronously, so the new status is stored before any broadcast sent right
     * after this call, and receivers reading it get the current value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor pe = prefs.edit();
            if (pe != null) {
                pe.putString(PREF_STATUS, status.name());
                pe.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred. The filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Radio168611_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = Radio168611_PlaylistManager.readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand may
        // be followed by a save in the same intent.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = Radio168611_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast method can use it without a
        // null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is left alone, so a save in progress is not marked cancelled.
        // The loader's state is set directly, whereas the expander is stopped through cancel().
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra falls back to one day, while createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist p = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load has finished. Any of the three flags
                // turns the result into CANCELLED_LOADING, even if a playlist was read. An
                // expander left from an earlier expand in this instance also counts.
                if (!( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )) {
                    if (p != null) {
                        if (p != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        return;
                    }
                    // The status attached here comes from loadPlaylist, such as STALE or
                    // NOT_FOUND. It stays LOADING if the loader stopped without finishing.
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on currentPlaylist. When that is null, the code falls through to
                // ERROR_EXPANDING with neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist p = Radio168611_PlaylistManager.currentPlaylist;
                if (p != null) {
                    final String playlistId = p.id;
                    Playlist expanded = null;
                    // An absent extra gives 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expand broadcast.
                    final boolean saveFileAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        expanded = null;
                        return;
                    }
                    else {
                        if (p != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The expander is built from the current playlist's id and title
                                // and then given its author, link, description and image URL. The
                                // expanded playlist thus keeps this metadata while its tracks come
                                // from the four resource arrays.
                                this.expander = new Playlist.PlaylistExpander(p.id, p.title);
                                if (this.expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    this.expander.author = p.author;
                                    this.expander.link = p.link;
                                    this.expander.description = p.description;
                                    this.expander.imageUrl = p.imageUrl;
                                    expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that lands while the tracks are being built wins over a successful
                    // build: the status becomes CANCELLED_EXPANDING and nothing is stored.
                    if ( this.expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here, before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // With saving requested, two broadcasts follow, EXPANDED and then SAVED or
                        // ERROR. The final status is SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveFileAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. A null playlist ends in ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist p = Radio168611_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the worker queue. A cancel can
     * therefore flag work already in progress instead of waiting behind it. After flagging,
     * stopSelf requests shutdown, and the intent is still passed to super, which queues it like
     * any other.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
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
}
