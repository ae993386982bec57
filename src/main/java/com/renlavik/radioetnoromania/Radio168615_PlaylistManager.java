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
 * An IntentService that loads, expands and saves Radio168615's playlist on its worker thread, one
 * request at a time. It keeps its status in shared preferences, where the screen reads it, and
 * reports each result as a local broadcast under getActionPrefix().
 */
public class Radio168615_PlaylistManager extends IntentService {
    /** The maximum age of a saved playlist when a LOAD intent carries none: one day. */
    private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio168615.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.renlavik.radioetnoromania.PlaylistManager.extra.";
    private static final String PREFERENCES_NAME = "com.renlavik.radioetnoromania.Radio168615.PlaylistManager";

    /**
     * Static, so that it outlives this service: the screen hands over the playlist to expand or
     * save here, and reads the loaded or expanded one from here after the broadcast.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio168615_PlaylistManager() {
        super("Radio168615_PlaylistManager");
    }

    /** Prefix of the actions and broadcasts handled by this service. */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** UNKNOWN when nothing has been stored yet. */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /** Whether the manager is at work on a playlist that the screen waits for. */
    static boolean isRunning(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** An expansion counts as saving, as it ends by saving the file. */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** A LOAD intent that accepts the saved file however old it is. */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio168615_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", ONE_DAY_IN_MILLISECS));
            Intent result = new Intent(ACTION_PREFIX + (playlist != null ? "broadcast.PLAYLIST_LOADED" : "broadcast.PLAYLIST_NOT_LOADED"));
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
            if (playlist != null) {
                // Set before the broadcast, so that its receivers find the playlist.
                loadedPlaylist = playlist;
                result.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            } else {
                result.putExtra(EXTRA_PREFIX + "STATUS", status.name());
            }
            broadcastManager.sendBroadcast(result);
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Resources resources = getResources();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            expander.description = playlist.description;
            expander.author = playlist.author;
            expander.genre = playlist.genre;
            expander.imageUrl = playlist.imageUrl;
            expander.link = playlist.link;
            Playlist expanded = expander.addTracks(
                    resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0)),
                    resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0)),
                    resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0)),
                    resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0))).build();
            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            loadedPlaylist = expanded;
            Intent result = new Intent(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expanded.id);
            broadcastManager.sendBroadcast(result);
            if (intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false)) {
                savePlaylist(expanded, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            }
        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
        }
    }

    /**
     * The saved playlist, or null when the file is missing, unreadable or older than maxAge
     * milliseconds (a maxAge of 0 accepts any age); the status tells the cases apart.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // A time stamp in the future counts as stale too.
            long age = now - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                new Playlist.PlaylistLoader(playlist).save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                broadcastManager.sendBroadcast(result);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /** The ERROR broadcast carries the status that was set just before. */
    private void broadcastError(String fileName, String playlistId) {
        Intent error = new Intent(ACTION_PREFIX + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null) {
            error.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /** commit() writes at once, so the screen reads the new status as soon as this returns. */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
    }
}
