/*
 * Runs on a background worker to load a playlist from a file, build an expanded copy of the
 * current playlist from string-array resources, and save a playlist back to a file, reporting each
 * outcome through local broadcasts. onHandleIntent takes queued intents one at a time and
 * dispatches on the action. Each step records a PlaylistStatus through setStatus, which keeps it
 * in a field and in shared preferences, so the static helpers such as isLoading can read it from
 * any context. The loaded or expanded result is kept in the static currentPlaylist, which the
 * expand and save actions read, so a load (or setCurrentPlaylist) must happen before them. A
 * cancel intent is caught in onStartCommand on the main thread, where it flags the service and its
 * active loader or expander and stops the service.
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

public class Radio72268_PlaylistManager extends IntentService {
    /**
     * Preferences file that stores the last status under PREF_STATUS as the enum constant's name,
     * written by setStatus and read by getStatus.
     */
    private static final String PREF_NAME = "com.renlavik.radioetnoromania.Radio72268.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio72268.PlaylistManager.";
    /**
     * Broadcast actions use their own prefix, so an outgoing reply never matches one of the
     * incoming request actions.
     */
    private static final String ACTION_PREFIX_BROADCAST = "com.renlavik.radioetnoromania.Radio72268.PlaylistManager.broadcast.";

    // specific intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Acted on in onStartCommand as soon as it arrives; when it later reaches onHandleIntent it
     * does nothing.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    /**
     * Sent with the status name, so a receiver can tell NOT_FOUND, STALE and ERROR_LOADING apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    /**
     * Carries the status name, plus the filename and playlist id when the caller knows them.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    // extra information transferred with intents
    private static final String EXTRA_PREFIX = "com.renlavik.radioetnoromania.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Maximum accepted age of the stored playlist in milliseconds; zero or less turns the age
     * check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays that are handed to the expander's addTracks; the caller
     * must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing here clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The active loader and expander are kept so onStartCommand and onDestroy, which run on the
     * main thread, can cancel them mid-run.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so the playlist outlives any one service instance and is shared with the rest of the
     * app through the getter and setter.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    private LocalBroadcastManager broadcastManager;

    /**
     * Live copy of the stored status; broadcastError and the NOT_LOADED reply read this field
     * rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio72268_PlaylistManager() {
        super("Radio72268_PlaylistManager");
    }
    
    /**
     * Max age is 0, so loadPlaylist skips the age check and accepts a stored file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio72268_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null on every failure, with a status already set to explain it; on success it sets
     * FRESH and notifies AudioService before returning the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // Captured before the load so the time spent reading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            
            // Check if loading has been cancelled in the meantime.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            
            long age = now - playlistLoader.timestamp;
            if (maxAgeMilliseconds > 0) {
                // Age verification.
                if (age < 0 || age > maxAgeMilliseconds) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        return playlist;
    }
    
    /**
     * Reads the stored status, so it works while the service is not running; values are only
     * written by setStatus as enum names, which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settingsPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settingsPrefs != null) {
            // Check if we have the item key.
            if (settingsPrefs.contains(PREF_STATUS)) {
                return PlaylistStatus.valueOf(settingsPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return defaultStatus;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * A null or empty filename or a null playlist ends with ERROR_SAVING and an error broadcast.
     * Otherwise the status passes through SAVING to SAVED, and the saved broadcast carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Assigned to the shared field so onDestroy can see a save in progress and leave it
        // running.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Must run before broadcastError, which sends the status field. commit writes synchronously,
     * so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus; // set live status
        // Update stored status.
        SharedPreferences settingsPrefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settingsPrefs != null) {
            SharedPreferences.Editor prefsEditor = settingsPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        // Create an intent for the reply
        Intent outIntent = new Intent();
        // Set the action & category
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add reply data
        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            outIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast the reply
        broadcastManager.sendBroadcast(outIntent);
    }
    
    /**
     * EXPANDING counts as both loading and saving, because an expand can be followed by a save in
     * the same intent.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before onHandleIntent sends any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel an unfinished load unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent when the system restarts it.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String loadFrom = intent.getStringExtra(EXTRA_FILENAME);
            // Get maximum age (1 day by default).
            long dataTtl = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist loadedPlaylist = null;
            if (loadFrom != null && !"".equals(loadFrom)) {
                loadedPlaylist = loadPlaylist(loadFrom, dataTtl);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(loadFrom, null);
                return;
            }
            
            // Check if loading has been cancelled in the meantime.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(loadFrom, null);
                return;
            }

            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getCurrentPlaylist gets
                    // the new playlist.
                    currentPlaylist = loadedPlaylist;
                    outIntent.putExtra(EXTRA_FILENAME, loadFrom);
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(outIntent);
                }
                return;
            } else {
                // Create an intent for the reply
                Intent outIntent = new Intent();
                // Set the action & category
                outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Add reply data
                outIntent.putExtra(EXTRA_STATUS, status.name());
                outIntent.putExtra(EXTRA_FILENAME, loadFrom);
                // Broadcast the reply
                broadcastManager.sendBroadcast(outIntent);
                return;
            }
        }
        
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expanding always works on the stored playlist, so a load or setCurrentPlaylist must
            // come first.
            Playlist playlistToExpand = currentPlaylist;
            // Check for playlist data needed to expand.
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistToExpand.id;
            // Get necessary resource IDs.
            int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, so with the flag set savePlaylist is
            // still called and ends with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources r = getResources();
                if (r != null) {
                    playlistExpander = new Playlist.PlaylistExpander(
                            playlistToExpand.id, playlistToExpand.title);
                    if (playlistExpander != null) {
                        String[] files = r.getStringArray(filesArrayId);
                        String[] titles = r.getStringArray(titlesArrayId);
                        String[] descriptions = r.getStringArray(descriptionsArrayId);
                        String[] trackTypes = r.getStringArray(trackTypesArrayId);
                        // Copy the parent playlist data into the expander.
                        playlistExpander.description = playlistToExpand.description;
                        playlistExpander.author = playlistToExpand.author;
                        playlistExpander.imageUrl = playlistToExpand.imageUrl;
                        playlistExpander.link = playlistToExpand.link;
                        expandedPlaylist = playlistExpander.addTracks(
                                files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            
            // Check if expanding has been cancelled in the meantime.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist is passed here, as it is to the broadcast and
                // currentPlaylist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(outIntent);
                }
                // The save runs after the EXPANDED broadcast, so the stored status ends at SAVED
                // or ERROR_SAVING, not EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; if none is set, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlistToSave = currentPlaylist;
            savePlaylist(playlistToSave, filename);
            return;
        }
        
        if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
            return;
        }
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass call queues every intent, including cancel, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
