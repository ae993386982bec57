/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by the intent's action. Each step writes its progress to a persisted status and reports the
 * outcome through in-process local broadcasts, so other components can either poll the status
 * through the static readers or listen for results. The loaded or expanded playlist is kept in a
 * static field shared with the rest of the app: loading and expanding replace it, expansion reads
 * it, and saving writes it out. Cancel requests are handled on the main thread in onStartCommand,
 * which flags the worker and the active loader or expander before the queued work checks them.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio72277_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, so receivers can filter on the
     * shared prefix that getActionPrefix exposes.
     */
    private static final String ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio72277.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.renlavik.radioetnoromania.PlaylistManager.extra.";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /* BROADCASTED action */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Drops the trailing dot, so the preferences file is named
     * "com.renlavik.radioetnoromania.Radio72277.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /* regular members */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
     * these while the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set by a cancel request and checked by the load and expand branches; it stays set for the
     * rest of this service instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so the playlist outlives each service instance and can be read or replaced through
     * the accessors below without a running service.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Local broadcasts reach only receivers inside this app's process; the field is assigned in
     * onCreate, which runs before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio72277_PlaylistManager() {
        super("Radio72277_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which disables the staleness check in
     * loadPlaylist, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context,
                Radio72277_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the loader finished without failure or cancellation and the
     * file is fresh enough; in every other case it returns null, and the status it stored tells
     * the caller why.
     */
    private Playlist loadPlaylist(String uri, long cacheInterval) {
        Playlist result = null;

        // create/recreate the loader object here
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // Taken before loading, so the age measures time up to the start of the request
                // rather than after the file was read.
                long current = System.currentTimeMillis();

                // try to load the playlist from the local file defined by 'uri'
                loader.load(this, uri);

                // A cancelled load that did not fail leaves the status unchanged (still LOADING)
                // and returns null; the caller then spots the cancellation itself.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check the age of the loaded file
                    long loadedLastModified = loader.timestamp;
                    long age = current - loadedLastModified;
                    // A non-positive interval skips this check. With the default of 86,400,000 ms,
                    // a file modified 25 hours earlier has an age of 90,000,000 ms and is marked
                    // STALE. A negative age, meaning the timestamp is in the future, is also
                    // treated as stale.
                    if (cacheInterval > 0 && (age < 0 || age > cacheInterval)) {
                        // if the playlist is too old, make it stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // otherwise load the playlist
                        result = loader.getPlaylist(this);
                        //store the status
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before the caller stores it as
                        // the current playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be absorbed as a generic loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio72277_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any component, with or without a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast; a successful save ends in SAVED and a broadcast that carries the filename.
     */
    private void savePlaylist(Playlist toSave, String filename) {

        boolean saved = true;

        if (toSave == null || filename == null || "".equals(filename)) {
            saved = false;
        } else {
            setStatus(PlaylistStatus.SAVING);

            // re-create the stuff
            loader = new Playlist.PlaylistLoader(toSave);
            if ( loader == null ) {
                return;
            }

            try {
                // Any IOException from the write is turned into ERROR_SAVING below rather than
                // being passed on.
                loader.save(this, filename);
            } catch (IOException ioe) {
                saved = false;
                ioe.printStackTrace();
            }
        }

        // store the result
        if (!saved) {
            // The error broadcast carries the filename when there is one, and the status just
            // stored.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        }

    }

    /**
     * Updates the in-memory status and also commits it synchronously to private preferences, so
     * readStatus in other components sees each transition as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ( sp != null ) {
            SharedPreferences.Editor se = sp.edit();
			if ( se != null ) {
                se.putString(PREF_KEY_STATUS, newStatus.name());
                se.commit();
            }
        }

    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise it maps the stored name back
     * to its enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( sp != null && sp.contains(PREF_KEY_STATUS) ) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The current status travels with the error so receivers can tell which step failed; null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Gets the process-wide local broadcast instance once per service instance.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // try to stop the loader if it can be stopped, unless the playlist is being saved
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            // cancel the loading state
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status; the loader is left alone during SAVING so
        // that an in-progress write is not interrupted.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();

            // Each branch first stores an in-progress status, so the static readers report
            // LOADING, EXPANDING or SAVING while the work runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                //FIXME: what's the reasonable value here???
                final long cacheIntervalInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A missing or empty filename fails at once, with status ERROR_LOADING and an
                // error broadcast carrying whatever filename was supplied.
                if (filename == null || "".equals(filename)) {
                    // nothing to load, just send back the error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // try to load it...
                    Playlist loadedList = loadPlaylist(filename, cacheIntervalInMilliSecs);

                    // Cancellation is checked before the result, so a cancel from onStartCommand
                    // turns even a loaded playlist into CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedList != null) {

                        if (loadedList != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(loadedList);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedList.id);
                            broadcaster.sendBroadcast(broadcast);

                        }

                    } else {

                        // Reached when loading gave no playlist, for example when the file was
                        // stale, missing or failed; the status extra says which.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load or expand stored; with none,
                // it fails with ERROR_EXPANDING.
                final Playlist toExpand = currentPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String toExpandId = toExpand.id;
                    // Each resource id must name a string-array resource; when an extra is absent,
                    // its id defaults to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since it is not equal to "", and is then
                    // rejected by savePlaylist as ERROR_SAVING; only an empty string turns saving
                    // off here.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {

                            // The expander starts from the source playlist's id and title and
                            // copies its author, description, link and image below, so the
                            // expanded playlist keeps the same metadata and gets the tracks from
                            // the four parallel resource arrays.
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            if (expander != null) {

                                String[] locations = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.author = toExpand.author;
                                expander.description = toExpand.description;
                                expander.link = toExpand.link;
                                expander.imageUrl = toExpand.imageUrl;

                                //the expanded one
                                expanded = expander.addTracks(locations, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation that arrives while tracks are being added wins over any
                    // expanded result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpandId);
                    } else {
                        if (expanded != null) {
                            // set the status
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the new expanded playlist.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {

                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes the current one before the
                                // broadcast, and is saved only after that broadcast when a save
                                // was requested.
                                setCurrentPlaylist(expanded);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcaster.sendBroadcast(broadcast);

                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, toExpandId);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // This sets SAVING on its own because savePlaylist skips that step when the
                // playlist or filename is invalid.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel has been dispatched through onStartCommand() method, so nothing to do here...
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work that is
     * already running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set before the loader and expander are cancelled, so the worker's
                // checks after loading see it even if they race with the state changes.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stop the service from here, even if we don't call onHandleIntent()
                stopSelf();
            }
        }

        // The cancel intent is still passed to the base class and queued; when it reaches
        // onHandleIntent it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
