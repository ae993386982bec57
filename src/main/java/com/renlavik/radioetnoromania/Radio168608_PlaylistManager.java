/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the current Playlist in a static field that later expand and save requests read. Each
 * request records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. Each
 * outcome is reported as a local broadcast under a prefixed action. Loading goes through
 * Playlist.PlaylistLoader, expansion builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander, and a save can follow an expansion. Cancellation arrives through
 * onStartCommand on the main thread, which flags the shared volatile fields that the worker checks
 * between steps.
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

public class Radio168608_PlaylistManager extends IntentService {
	/**
	 * Intent actions accepted by this service; CANCEL is handled in onStartCommand, the other
	 * three in onHandleIntent.
	 */
	private static final String ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio168608.PlaylistManager.";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Every extra key, not only the filename, is built on this prefix.
     */
    private static final String EXTRA_FILENAME_PREFIX = "com.renlavik.radioetnoromania.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_FILENAME_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_FILENAME_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_FILENAME_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_FILENAME_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_FILENAME_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_FILENAME_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_FILENAME_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_FILENAME_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_FILENAME_PREFIX + "PLAYLIST_ID";

    /**
     * Local broadcast actions sent when a request finishes; receivers register with
     * LocalBroadcastManager, not the system-wide broadcast channel.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * SharedPreferences file and key under which setStatus persists the status name, read back by
     * getStatus.
     */
    private static final String STATUS_PREF = "com.renlavik.radioetnoromania.Radio168608.PlaylistManager";
    private static final String STATUS_PREF_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so the playlist outlives a single service instance; a load or an expansion replaces
     * it, and expand and save requests read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

	public Radio168608_PlaylistManager() {
		super("Radio168608_PlaylistManager");
	}

    /**
     * A max age of 0 makes loadPlaylist skip its staleness check, so any saved copy is accepted;
     * an intent lacking the extra would instead default to 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(Context context, String localFilename) {
        Intent playlistLoadIntent = new Intent(ACTION_LOAD, null, context, Radio168608_PlaylistManager.class);
        playlistLoadIntent.putExtra(EXTRA_FILENAME, localFilename);
        playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return playlistLoadIntent;
    }

    /**
     * Returns null on cancellation, staleness, a missing file or an I/O error, leaving the
     * matching status for onHandleIntent to report; only the fresh path sets FRESH and notifies
     * AudioService.
     */
    private Playlist loadPlaylist(String localFilename, long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null) {
            try {
                // Captured before the load, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, localFilename);

                // loader was cancelled or interrupted while loading
                if(playlistLoader.isCancelled() || playlistLoader.isCancelling()) {
                    // Status is left at LOADING here; onHandleIntent sees the cancelled loader and
                    // switches it to CANCELLED_LOADING.
                    return playlist;
                }

                // A negative delta means the saved timestamp lies in the future, which is also
                // treated as stale. Example: max age 86400000 and a timestamp saved 90000000 ms
                // ago give delta 90000000 > max, so STALE and null.
                long delta = now - playlistLoader.timestamp;
                if(maxPlaylistAgeMillis > 0 && (delta < 0 || delta > maxPlaylistAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

	/**
	 * Reads the persisted status so callers without a reference to the running service can query
	 * progress; without a stored value it reports UNKNOWN. The stored string must be an enum
	 * constant name, which setStatus ensures by writing name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(STATUS_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
	}

    public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

    static void setLoadedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename by falling through to ERROR_SAVING; an
     * IOException from the loader ends the same way, so each call ends with exactly one broadcast,
     * either SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String localFilename) {
        if(playlist != null && localFilename != null && !"".equals(localFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if(playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, localFilename);

                setStatus(PlaylistStatus.SAVED);
                Intent outgoingBroadcast = new Intent();
                outgoingBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                outgoingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                outgoingBroadcast.putExtra(EXTRA_FILENAME, localFilename);
                localBroadcastManager.sendBroadcast(outgoingBroadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(localFilename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        SharedPreferences preferences = getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(STATUS_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the value set just before the call, which tells receivers which
     * step failed or was cancelled.
     */
    private void broadcastError(String localFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(localFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, localFilename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * EXPANDING counts as loading and as saving below, since an expansion replaces the shared
	 * playlist and may end in a save.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // a save in progress is left to complete
        if(status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    // loader is currently loading or saving -- shut that down now
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if(playlistExpander.isPending() || playlistExpander.isRunning()) {
                // expander is currently performing work -- shut that down now
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents one at a time on its worker thread, so these branches
		// never overlap within one service instance.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				String localFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours when the extra is absent; createLoadIntent always sends 0.
				long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

				if(localFilename == null || "".equals(localFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(localFilename, null);
                } else {
                    playlist = loadPlaylist(localFilename, maxPlaylistAgeMillis);
                    // Any cancellation signal, whether the service flag or either helper's own
                    // state, turns the result into CANCELLED_LOADING, even if a playlist was read.
                    if(!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent outgoingBroadcast = new Intent();
                                outgoingBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                outgoingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = playlist;
                                outgoingBroadcast.putExtra(EXTRA_FILENAME, localFilename);
								outgoingBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(outgoingBroadcast);
                            }
                        } else {
                            // A null result without cancellation, e.g. STALE or NOT_FOUND from
                            // loadPlaylist, is reported here with that status attached.
                            Intent outgoingBroadcast = new Intent();
                            outgoingBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            outgoingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            outgoingBroadcast.putExtra(EXTRA_STATUS, status.name());
                            outgoingBroadcast.putExtra(EXTRA_FILENAME, localFilename);
                            localBroadcastManager.sendBroadcast(outgoingBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(localFilename, null);
                    }
				}
			} else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources;
                boolean saveAfterExpanding = false;
                int localFilesResId;
                int localTitlesResId;
                int localDescriptionsResId;
                int localTrackTypesResId;
                // Snapshot of the shared playlist, so a later replacement does not change the
                // source of this expansion.
                Playlist preExpandPlaylist = sharedPlaylist;
                Playlist postExpandPlaylist = null;
                String postExpandLocalFilename = null;
                String preExpandPlaylistId = null;

                String[] localFiles;
                String[] localTitles;
                String[] streamDescriptions;
                String[] trackTypes;

                if(preExpandPlaylist != null) {
                    preExpandPlaylistId = preExpandPlaylist.id;

                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for an unknown id such as the default 0.
                    localFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    localTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    localDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    localTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    postExpandLocalFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(postExpandLocalFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the expander was created ends the request here
                    // with no expansion attempted.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandPlaylist.id);
                        return;
                    } else if(preExpandPlaylist != null && (resources = getResources()) != null) {
                        playlistExpander = new Playlist.PlaylistExpander(preExpandPlaylist.id, preExpandPlaylist.title);

                        if (playlistExpander != null) {
                            localFiles = resources.getStringArray(localFilesResId);
                            localTitles = resources.getStringArray(localTitlesResId);
                            streamDescriptions = resources.getStringArray(localDescriptionsResId);
                            trackTypes = resources.getStringArray(localTrackTypesResId);

                            // The expanded playlist keeps the original's metadata, so only its
                            // tracks differ.
                            playlistExpander.description = preExpandPlaylist.description;
                            playlistExpander.source = preExpandPlaylist.source;
                            playlistExpander.category = preExpandPlaylist.category;
                            playlistExpander.language = preExpandPlaylist.language;

                            postExpandPlaylist = playlistExpander.
                                    addTracks(localFiles, localTitles, streamDescriptions, trackTypes).
                                    build();
                        }
                    }

                    // Checked before the result, so a cancel during addTracks or build wins even
                    // when a playlist was produced.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandPlaylistId);
                    } else if(postExpandPlaylist != null) {
                        // AudioService is notified before the shared playlist is swapped and the
                        // broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(postExpandPlaylist);

                        if(postExpandPlaylist != null) {
                            Intent outgoingBroadcast = new Intent();
                            outgoingBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outgoingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = postExpandPlaylist;
							outgoingBroadcast.putExtra(EXTRA_PLAYLIST_ID, postExpandPlaylist.id);
                            localBroadcastManager.sendBroadcast(outgoingBroadcast);
                        }

                        // When saving follows, the status moves from EXPANDED to SAVING and then
                        // to SAVED or ERROR_SAVING, and a second broadcast follows the EXPANDED
                        // one.
                        if(saveAfterExpanding) {
                            savePlaylist(postExpandPlaylist, postExpandLocalFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, preExpandPlaylistId);
                    }
                } else {
                    // Expanding needs a loaded playlist; with none, the error broadcast carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, preExpandPlaylistId);
                }
			} else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load or expansion left in the shared field;
                // null ends as ERROR_SAVING.
                Playlist playlist = sharedPlaylist;
                String localFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, localFilename);
            }
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, but onHandleIntent has no branch
        // for it and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
