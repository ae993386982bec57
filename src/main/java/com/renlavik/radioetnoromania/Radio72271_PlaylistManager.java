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
 * IntentService that loads, expands and saves a single shared playlist on its worker thread, one
 * intent at a time, and reports every outcome as a local broadcast. Its status is also written to
 * shared preferences so other components can poll it.
 */
public class Radio72271_PlaylistManager extends IntentService {



    /**
     * Every action and broadcast name is built from this prefix. Static initialisation order
     * matters: it comes from a method call, so it is set before the constants below use it.
     */
    public static final String PREFIX = Radio72271_PlaylistManager.getPrefix();
    // actions received by this service, to load, expand or save
    // the playlist, or to cancel the current work
    public static final String ACTION_LOAD          = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND        = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE          = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL        = PREFIX + "action.CANCEL";

    // broadcasts emitted by this service to inform components
    // about the outcome of the work on the current playlist
    public static final String BROADCAST_PLAYLIST_LOADED    = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED     = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILES_RES_ID           = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME               = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID            = "com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPAND      = "com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS                 = "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS";

    // persist the playlist manager's status in a shared preferences file
    private static final String STATUS_STORE    = "com.renlavik.radioetnoromania.Radio72271.PlaylistManager";
    private static final String KEY_STATUS      = "STATUS";

    // Playlist to load and expand
    private static Playlist currentPlaylist = null;

    // Playlist loader/saver and expander actors
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    // Flag indicating whether a request for cancelling is pending
    private volatile boolean cancelled = false;

    // Status update subsystem
    private LocalBroadcastManager broadcastManager = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio72271_PlaylistManager() {
        super("Radio72271_PlaylistManager");
    }

    /**
     * Creates an intent for loading a specified playlist, with no limit
     * on the age of the stored file.
     *
     * @param caller            context used to invoke the playlist manager
     * @param filename          name of the file under which the playlist must
     *                          be loaded by the loader
     * @return the intent to dispatch
     */
    static Intent createLoadIntent(Context caller, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, caller, Radio72271_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on any failure, cancellation or stale file. The reason is recorded only in the
     * status. The loader is kept in a field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long beginLoad = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // This is the age measured against the time the load started, not the time it
                    // finished, so a slow read does not count against the file.
                    long fileAge = beginLoad - loader.timestamp;
                    // A maxAgeMillis of zero or less accepts any file. Otherwise the file must not
                    // be dated in the future and must be no older than the limit, for example
                    // 86,400,000 ms for one day.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // playlist loaded correctly and is fresh: notify the player
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // A stale file gives a null result, and the caller then broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(loader.isCancelled()
                            ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the loading/saving status of the playlist manager to a client.
     *
     * @param caller        context used to retrieve this information
     * @return the playlist manager's loading/saving status
     */
    static PlaylistStatus getStatus(ContextWrapper caller) {

        // Reads the value persisted by setStatus, so it reflects the last status written by any
        // instance of the service. It is UNKNOWN until the first write.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences store
                = caller.getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);
        if (store != null && store.contains(KEY_STATUS)) {
            // valueOf throws if the stored string is not a PlaylistStatus constant name.
            result = PlaylistStatus.valueOf(
                    store.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Simple shortcut to the constant.
     *
     * @return the prefix used by the component in its messages and information keys
     */
    public static String getPrefix() {
        return "com.renlavik.radioetnoromania.Radio72271.PlaylistManager.";
    }

    /**
     * Sets the playlist manager's current playlist.
     *
     * @param pl            playlist to set as the current one
     */
    static void setCurrentPlaylist(Playlist pl) {
        Radio72271_PlaylistManager.currentPlaylist = pl;
    }

    /**
     * A null playlist or an empty or null filename is rejected before any I/O, with ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bcIntent);

            } catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory status and the preference copy in step. commit writes synchronously, so
     * a client calling getStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences store
                = getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so setStatus must be called before this
     * method to report the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Returns the playlist currently held by the Playlist Manager.
     *
     * @return the currently available playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether the playlist manager is currently busy expanding an active playlist.
     *
     * @param caller        an instance of the client context
     * @return {@code true} if the manager is busy expanding, {@code false} if not
     */
    static boolean isExpanding(ContextWrapper caller) {
        return getStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the playlist manager is currently busy loading or expanding an active playlist.
     *
     * @param caller        an instance of the client context
     * @return {@code true} if the manager is busy loading or expanding, {@code false} if not
     */
    static boolean isLoading(ContextWrapper caller) {
        PlaylistStatus status  = getStatus(caller);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the playlist manager is currently busy saving or expanding an active playlist.
     *
     * @param caller        an instance of the client context
     * @return {@code true} if the manager is busy saving or expanding, {@code false} if not
     */
    static boolean isSaving(ContextWrapper caller) {
        PlaylistStatus status  = getStatus(caller);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so it is not abandoned halfway through writing the
        // file.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String playlistFilename, playlistId;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day only applies when the extra is absent. createLoadIntent
                // always sends 0, which disables the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist currentPlaylist = null;
                currentPlaylist = loadPlaylist(playlistFilename, maxAge);

                // Cancellation can arrive through the flag set in onStartCommand or directly on
                // the loader, and is checked after loading so a late cancel still wins over a
                // successful load.
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                if (currentPlaylist != null) {
                    if (currentPlaylist != null) {

                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist is replaced only after the load succeeded
                        // and was not cancelled.
                        Radio72271_PlaylistManager.currentPlaylist = currentPlaylist;
                        bcIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                } else {
                    // the playlist wasn't loaded
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(EXTRA_STATUS, status.name());
                    bcIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(bcIntent);
                }



            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedList = null;

                // Expansion works on the playlist that is already current. Without one, it fails
                // immediately with no playlist id.
                Playlist curPlaylist = Radio72271_PlaylistManager.currentPlaylist;
                if (curPlaylist != null) {
                    playlistId = curPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check. savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveExpandedList = (
					!"".equals(playlistFilename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curPlaylist.id);
                    return;
                }

                final Playlist pl = curPlaylist;
                if (pl != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if (expander != null) {
                            // getStringArray throws if an id extra is missing, because its default
                            // is 0.
                            String[] urls = resources.getStringArray(filesRes);
                            String[] titles = resources.getStringArray(titlesRes);
                            String[] descs = resources.getStringArray(descriptionsRes);
                            String[] types = resources.getStringArray(trackTypesRes);
                            expander.title = pl.title;
                            expander.description = pl.description;
                            expander.author = pl.author;
                            expander.imageUrl = pl.imageUrl;
                            expandedList = expander
                                            .addTracks(urls, titles, descs, types)
                                            .build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedList != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify the player
                    AudioService.onPlaylistExpanded(expandedList);

                    // expandedList is also a valid playlist,
                    // so notify the corresponding broadcast
                    if (expandedList != null) {

                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded list replaces the current one before it is saved. The
                        // player is notified with the expanded list.
                        Radio72271_PlaylistManager.currentPlaylist = expandedList;
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                    if (saveExpandedList) {
                        savePlaylist(expandedList, playlistFilename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }


            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // ACTION_SAVE always writes the static current playlist, whichever was last
                // loaded, expanded or set.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // cancellation is handled in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because this method runs on the main thread while
            // onHandleIntent may be busy with an earlier intent. The cancel intent itself is still
            // queued and does nothing there.
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so it stays set for the rest of this service instance's
                // life.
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
