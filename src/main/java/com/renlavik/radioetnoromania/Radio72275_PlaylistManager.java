/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which also stores the status name in shared preferences so the static readStatus-based queries
 * can see it from other components. The latest loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE read, so those actions need a playlist published by an earlier LOAD,
 * EXPAND or setLoadedPlaylist. CANCEL is handled in onStartCommand on the main thread, which sets
 * the volatile flags and loader state that the worker checks between steps.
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

public class Radio72275_PlaylistManager extends IntentService {
    /**
     * Set from onStartCommand on the main thread and read by the worker thread in onHandleIntent,
     * hence volatile; once set it is never cleared for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save; onStartCommand and onDestroy mark it CANCELLED
     * from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; getLoadedPlaylist and the EXPAND and SAVE actions read it.
     */
    private static Playlist loadedPlaylist;

    public Radio72275_PlaylistManager() {
        super("Radio72275_PlaylistManager");
    }

    /**
     * The max age is always 0, which turns off the staleness check in loadPlaylist, so the one-day
     * default in onHandleIntent applies only to LOAD intents that lack this extra.
     */
    static Intent createLoadIntent(Context c, String fileName) {
        Intent result = new Intent("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.action.LOAD", null, c, Radio72275_PlaylistManager.class);
        result.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", fileName);
        result.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return result;
    }

    /**
     * Returns null on cancellation, loader error, staleness or I/O failure; status is set for
     * loader error, stale, missing and I/O failures only.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Create the playlist loader
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // startTime is taken before load runs, so the age is measured from when loading began.
            long startTime = System.currentTimeMillis(), elapsed = 0l;
            // Load the playlist
            playlistLoader.load(this, fileName);
            // On cancellation the status is left as LOADING; onHandleIntent notices the cancelled
            // loader and reports CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Get the age of the loaded playlist
            elapsed = startTime - playlistLoader.timestamp;
            // The age is startTime minus the file's timestamp: starting at 10,000 with a timestamp
            // of 4,000 gives 6,000, which is stale when maxAgeMillis is 5,000. A timestamp later
            // than startTime gives a negative age, which also counts as stale, and a maxAgeMillis
            // of 0 or less skips the check.
            if (maxAgeMillis > 0l && (elapsed < 0l || elapsed > maxAgeMillis)) {
                // Too old to be used
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist =  playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent publishes the playlist in
            // loadedPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            // A missing file is reported as NOT_FOUND, kept apart from other I/O errors, which
            // become ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the status stored by setStatus, or UNKNOWN when none is stored; it takes any
     * ContextWrapper, so it works outside this service.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp;
        sp = c.getSharedPreferences("com.renlavik.radioetnoromania.Radio72275.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null){
            if (sp.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPrefsName() {
        return "com.renlavik.radioetnoromania.Radio72275.PlaylistManager.";
    }

    /**
     * Lets other code replace the playlist that EXPAND and SAVE will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name goes straight to ERROR_SAVING below,
        // without passing through SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Build a playlist loader that serializes the given playlist
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error path below, which is reached only by invalid
                // input or an IOException.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // The status is set before broadcastError because that method copies the current status
        // into its STATUS extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates both the in-memory field and shared preferences; commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.renlavik.radioetnoromania.Radio72275.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null){
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when they are non-null, so receivers must
     * handle their absence.
     */
    private void broadcastError(String failedFilename, String failedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS", status.name());
        if (failedFilename != null) intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", failedFilename);
        if (failedPlaylistId != null) intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID", failedPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the stored status, not the instance field, so they can be called when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus pmStatus = readStatus(c);
        return pmStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus pmStatus = readStatus(c);
        return pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus pmStatus = readStatus(c);
        return pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before onHandleIntent runs, because every outcome is
        // reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; loads and expansions are.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    // Only a pending or running loader is marked, so a finished loader keeps its
                    // state.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order; CANCEL
        // takes effect earlier, in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86,400,000 ms) when the extra is missing.
                long elapsedMsec = intent.getLongExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, elapsedMsec);
                    // Any cancellation signal overrides a loaded playlist: the result is dropped,
                    // and CANCELLED_LOADING is reported instead of PLAYLIST_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the playlist before broadcasting so that receivers can read it
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty file name fails the load at once, without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a published playlist the else branch broadcasts ERROR_EXPANDING with no
                // playlist id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    // Each extra names a string-array resource, and the four arrays are passed
                    // together to addTracks.
                    final int patternsResId = intent.getIntExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a file name that is not empty; a null name passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(fileName) &&
                            intent.getBooleanExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Catches a CANCEL that arrived before the expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                // Set the expander properties based on the loaded playlist ones
                                String[] patterns = res.getStringArray(patternsResId),
                                        titles = res.getStringArray(titlesResId),
                                        descriptions = res.getStringArray(descriptionsResId),
                                        types = res.getStringArray(typesResId);
                                playlistExpander.link = playlist.link;
                                playlistExpander.author = playlist.author;
                                playlistExpander.name = playlist.folder;
                                playlistExpander.genre = playlist.genre;
                                expandedPlaylist = playlistExpander.addTracks(patterns, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during the build discards the result even if one was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here, not the pre-expansion one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the playlist before broadcasting so that receivers can read it
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVING and SAVED.
                        if (saveExpandedPlaylist) savePlaylist(expandedPlaylist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses whatever playlist loadedPlaylist holds at this point; a null one ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME"));
            } else if ("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent i, int f, int s) {
        // Called on the main thread before the intent is queued, so a CANCEL acts while an earlier
        // intent is still running instead of waiting its turn.
        if (i != null) {
            final String action = i.getAction();
            if ("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // The CANCEL intent is still passed to super below and so is queued as well, but
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(i, f, s);
    }
}
