/*
 * Drives a radio screen that lists playlist tracks in a RecyclerView and controls playback through
 * a bound AudioService, while a bound AudioCacheService tracks which tracks have cached copies on
 * disk. onStart binds both services and registers local broadcast receivers; onStop saves, unbinds
 * and unregisters them again. The playlist either arrives by broadcast from
 * Radio142481_PlaylistManager, which loads or expands it in the background, or is built directly
 * from resource arrays. Track info runs from progress dialog 3 through a background fetch to info
 * dialog 2. Setting a track as a sound passes through write-settings and storage permission checks
 * before SetRingtoneService is started.
 */
package com.renlavik.radioetnoromania;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Takes its own button clicks plus the adapter's row-click and row context-menu callbacks, so
 * every action on the list or the control bar ends in one of the methods below.
 */
public class Radio142481 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    private static ThemeChecker themeChecker = new ThemeChecker();

    /**
     * Dark swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int controlsBackgroundColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppLabels.getLabelId, and both share paths
     * pass it to AppLabels.getLabel for their fallback text.
     */
    int themeColor = -1;

    /**
     * Copy of the last text given to setTrackTitle, kept even when the title view is absent; it is
     * saved as StatusText and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Uri of the last live stream whose metadata came back empty. onPrepareDialog skips a new
     * fetch for that uri and shows the empty result at once; the value survives recreation through
     * the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onStop has unbound; onServiceDisconnected only drops serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by cacheConnection; a disconnect only clears cacheBound, so code that reaches the cache
     * service checks this field for null rather than the flag.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list this screen shows. It may be swapped for the service's own instance when both are
     * the same list, and changes to the current index are then shared with the player.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run; onCreateOptionsMenu starts it once the menu
     * item exists, and the flag is saved across recreation.
     */
    private boolean refreshProgressVisible;
    /**
     * Decides whether the refresh item stays in the options menu; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand; it
     * decides whether onStop saves and onRestart reloads the list.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first auto-play
     * attempt clears it, so it fires at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Permission flow state: the pending request code (1 ringtone, 2 notification, 3 alarm) and,
     * in pendingRingtoneType, the track index the request is for. -1 in either means nothing is
     * pending; the negative and cancel paths and each permission result reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * cacheBinding is raised before bindService so onStart does not bind twice while a bind is in
     * flight; onStop unbinds when either flag is set and clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The running track-info fetch, kept so the progress dialog's cancel and onDestroy can stop
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be visible; saved and restored so a recreated activity knows
     * the info was showing.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, saved on recreation and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog, set by showTrackInfo or the fetch callbacks and saved as instance
     * state, so the dialog can be filled again without another fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is under way; it is parcelled into
     * the saved state so that dialog 3 can start the fetch again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    private boolean retainingInstance;
    private CacheLoader nowPlayingTask;
    /**
     * Cache reconciliation pass started on each cache-service connect and cancelled in onStop.
     */
    private CacheSyncTask metadataTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts; applyToolbarColor overwrites it when it is handed a
     * color or the toolbar theme yields one.
     */
    private int toolbarColorOverride = -536870913;
    private int toolbarColorAccent = -536870913;
    /**
     * serviceBinding is raised before bindService and both flags are cleared in onStop; onStart
     * binds only when neither is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the track context-menu entries and the matching onContextItemSelected groups;
     * with these values the ringtone, notification and alarm entries are not offered, while share
     * is.
     */
    private boolean showRingtoneItem = false;
    private boolean showNotificationItem = false;
    private boolean showAlarmItem = false;
    private boolean showShareItem = true;
    /**
     * Keeps the share item in the options menu as an always-shown action; false removes it.
     */
    private boolean showShareMenu = true;
    /**
     * Visibility to apply on the next blink tick, flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity; fetch results and dialog removal are posted
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * While paused the elapsed-time text flashes: each tick of the timer shows or hides it in
     * turn. startBlinking and stopBlinking drive it from the playback-state broadcasts.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation read at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh launch, -1 otherwise;
     * it is consumed by whichever of onServiceConnected and refreshPlaylistView first has both a
     * list and a service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, so later calls go straight to
            // it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Title, time and buttons are refreshed from the service first; syncPlayerUi does
            // nothing unless the service holds this screen's list.
            syncPlayerUi();

            // A player paused on this list resumes the blinking elapsed time, which a new activity
            // would not otherwise show.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service has a non-empty list that is the same as ours, so its
                // instance is adopted and its position shared; it has a different non-empty list,
                // which is left alone; or it has none or an empty one, and ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index from the intent wins over the plain start-on-launch;
                // either way both auto-play triggers are cleared here, so refreshPlaylistView will
                // not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else {
                    if (autoPlayOnStart) {
                        // Because && binds tighter than ||, this plays track 0 when the player is
                        // stopped, or when it is paused on another list; a player that is playing,
                        // or paused on this list, keeps its place.
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(servicePlaylist)) playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is selected first, then this screen's entries are requested; the
            // reconciliation task started next reads the cache service's state for every track.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio142481_cache.dat");
            // Bring the rows' cache states in line with the cache.
            metadataTask = new CacheSyncTask();
            metadataTask.activity = Radio142481.this;
            metadataTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            nowPlayingTask = null;
        }
    };

    /**
     * Timed refresh of the seek bar and elapsed time, posted from syncPlayerUi. It reposts itself
     * every 1000 ms only while the service reports playing, so a pause or stop ends the chain and
     * syncPlayerUi must start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    // This method runs in the same thread as the UI.
                    int position = audioService.getPosition();

                    // -1 means the service has no position yet; the text then reads 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) progressBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through currentTimeView instead.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Background pass that brings each row's cache state in line with the files on disk and with
     * the player. Its result says whether any state changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask <Void, Void, Boolean> {
        Radio142481 activity;

        // Brings the cached states of the playlist tracks in line with the cached files and the player.
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Reads activity fields from the worker thread; each loop checks isCancelled before
            // every track, so cancelling in onStop ends the pass between tracks.
            Playlist currentList = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean dirty = false;

            if (currentList != null && activity.audioCacheService != null) {
                // Read once per pass: when caching is off, every cached flag is treated as stale.
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isSamePlaylist = currentList.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, the current item is taken as
                    // AudioItem.empty(); the isSamePlaylist checks below still gate every
                    // playing-state update.
                    AudioItem playingItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentList.size();

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = currentList.getItem(trackIndex);

                        if (track != null) {
                            String trackUrl = track.uri;
                            boolean isPlayingTrack = track.isSameAs(playingItem);

                            // Only tracks the cache service reports as downloaded are reconciled
                            // here; the others only get the playing-state update at the end.
                            if (activity.audioCacheService.isDownloaded(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);

                                // A flagged entry keeps its flag only if caching is on and its
                                // file still exists; otherwise the flag drops and the row counts
                                // as changed.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackUrl, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, a queued track that is downloadable and
                                // not a live stream is started now; queued tracks are otherwise
                                // left queued.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) activity.audioCacheService.downloadItem(track.uri);
                                }
                                else {
                                    // Only the current item may show as playing, others show as stopped.
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!isSamePlaylist || !isPlayingTrack)) {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The track the player is on takes its state from the service:
                            // STREAMING while streaming, PLAYING otherwise, PAUSED when paused; a
                            // stopped player leaves the entry unchanged.
                            if (isSamePlaylist && isPlayingTrack) {
                                boolean playing = audioService.isPlaying();

                                if (playing) {
                                    AudioCacheService audioCacheService = activity.audioCacheService;
                                    CacheItem.CacheState cacheState;
                                    boolean caching = audioService.isStreaming();

                                    if (caching) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setItemStatus(trackUrl, cacheState);
                                    dirty = true;
                                }
                                else {
                                    if (audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the cached flag is reconciled, by the same rules as
                    // above.
                    int trackCount = currentList.size();
                    dirty = false;

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = currentList.getItem(trackIndex);

                        if (track != null) {
                            String fileUrl = track.uri;

                            if (activity.audioCacheService.isDownloaded(fileUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUrl);

                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fileUrl, false);
                                        dirty = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(fileUrl, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                                        }

                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean dirty) {
            // A cancelled pass is not applied, and nothing is redrawn when no state changed.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded list replaces this screen's
     * list, a failed load falls back to expanding from resources, and an expand error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reloadAudioService = false;

            // Allow loading if the service is not set or if the playlist is the one playing.
            if ("com.renlavik.radioetnoromania.Radio142481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service has no list, or when
                // its list is the same as the one this screen showed until now.
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();

                    if (serviceList != null) {
                        reloadAudioService = serviceList.isSameAs(playlist);
                    }
                    else {
                        reloadAudioService = true;
                    }
                }

                // A loaded list always starts with repeat off and takes its shuffle mode from
                // getPlaylistMode, which prefers the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Radio142481_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the view refresh, so the list already
                    // carries the service's current index and state when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back through the manager right away.
                    savePlaylist();

                    // audioService is non-null here, since reloadAudioService can only become true
                    // after that check.
                    if (reloadAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    // A player paused on this list makes the elapsed time blink again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else {
                if ("com.renlavik.radioetnoromania.Radio142481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No stored list could be read, so it is rebuilt from the resource arrays.
                    loadPlaylistFromResources();
                }
                else if ("com.renlavik.radioetnoromania.Radio142481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Handled like a load, except that no save, player-bar sync or blink follows,
                    // and the refresh spinner is stopped afterwards.
                    if (audioService != null) {
                        Playlist serviceList = audioService.getPlaylist();

                        if (serviceList != null) {
                            reloadAudioService = serviceList.isSameAs(playlist);
                        }
                        else {
                            reloadAudioService = true;
                        }
                    }

                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                    Playlist loadedList = Radio142481_PlaylistManager.getCurrentPlaylist();

                    if (loadedList != null) {
                        playlist = loadedList;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();

                        if (reloadAudioService) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    hideRefreshMenu();
                }
                else if ("com.renlavik.radioetnoromania.Radio142481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                }
                else if ("com.renlavik.radioetnoromania.Radio142481.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra holds a PlaylistStatus name; Enum.valueOf throws
                    // IllegalArgumentException for any other string.
                    String statusText = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");

                    if (statusText != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                        switch (status) {
                            // Only an expand error changes the screen, by stopping the refresh
                            // spinner; save and load errors change nothing.
                            case ERROR_SAVING:
                                break;
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshMenu();
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Mirrors player broadcasts into the control bar. Every broadcast is dropped unless the
     * service holds this screen's list, so a list playing from another screen does not change this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean thisPlaylist = isPlayingThisPlaylist();

            if (!thisPlaylist) return;
            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");

                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);

                // Preparing: show the new title, switch to the pause button, stop any blink and
                // reset the progress to zero.
                if (state == AudioService.PlaybackState.Preparing) {
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updateControls(true);
                    stopBlinking();
                    if (progressBar != null) progressBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                else if (state == AudioService.PlaybackState.Playing) {
                    syncPlayerUi();
                    updateControls(true);
                    stopBlinking();
                }
                else if (state == AudioService.PlaybackState.Paused) {
                    updateControls(false);
                    startBlinking();
                }
                else if (state == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    updateControls(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                }

                // Rows show play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While stopped, any other title is replaced by an
                // empty one unless the screen already shows no_track; a stopped player showing
                // Song A goes blank even if the broadcast carries a new title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            }
            else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
                // Errors are shown in place of the title; a missing message leaves the title as it
                // was.
                String title = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");

                if (title != null) setTrackTitle(title);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Storage step of setting a sound: stores the request, then either asks for storage write
     * permission (first explaining why when the system says so) or, if it is already granted, maps
     * request 1, 2 or 3 to the ringtone, notification or alarm type and acts at once. A permission
     * request is answered in onRequestPermissionsResult under the same code.
     */
    private void handleStoragePermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingRingtoneType = trackIndex;

        // Check if the storage permission has been granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If we should give explanation of requesting write to external storage.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code comes from the field set above, so the answer maps back
                                // to the same sound type.
                                ActivityCompat.requestPermissions(Radio142481.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            // Otherwise just request the permission right now.
            else ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
        }
        else {
            // Request types other than 1 to 3 do nothing here, but the pending state is still
            // cleared.
            switch (requestType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Evaluates to radio_event.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Callers must pass one of the three RingtoneManager types below; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String result = getString(resourceId);

        return result;
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes are ignored; any other index starts that track through playTrack.
        if (trackIndex < 0) return;
        playTrack(trackIndex);

        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Each entry uses its group id for the action and its item id for the track index, which
        // onContextItemSelected reads back. An index the playlist rejects adds no entries.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        AudioItem playlistItem = playlist.getItem(trackIndex);

        if (playlistItem != null) {
            contextMenu.setHeaderTitle(playlistItem.title);
            // The track-info entry, group 6, is offered whenever the row has an item.
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (showRingtoneItem) {
            // Setting a ringtone is only offered on devices that report a phone type.
            if (hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (showNotificationItem) contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (showAlarmItem) contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (showShareItem) contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    /**
     * Builds "title (album, artist, year)", leaving out the empty parts and adding the uri for
     * remote items. Without a title the bare uri is used; with neither, an empty string is
     * returned.
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAll = false;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // hasAll is true when any of the three parts is present. For title Song, empty
                // album, artist Band and year 1999 the text becomes Song (Band, 1999).
                hasAll = hasAlbum || hasArtist || hasYear;

                if (hasAll) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) title += ", " + year;
                        }
                        else {
                            if (hasYear) title += year;
                        }
                    }

                    title += ")";
                }

                // Remote items get their uri after a space, for example Song (Band, 1999) followed
                // by the stream address.
                if (item.hasUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                result = title;
            }
            else {
                String fileUrl = item.uri;

                if (fileUrl != null && fileUrl.length() > 0) result = item.uri;
            }
        }

        // A non-empty result is wrapped in the listening_to string; an empty one stays empty so
        // callers can put in their own text.
        if (result.length() > 0) result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Write-settings step, used when system settings cannot be written: asks the user, then opens
     * the system screen that grants it for this package. The result returns to onActivityResult as
     * request 50, which goes on to the storage step with the stored request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestCode = requestType;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                        intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; null gives false, so such an
     * item is not fetched.
     */
    private boolean isDifferentFromLastError(String fileUrl) {
        boolean different = false;

        if ((fileUrl != null) && (!fileUrl.equals(lastBadHtml))) different = true;

        return different;
    }

    /**
     * False when the cache service is not connected or the name is empty; otherwise checks the
     * disk for the path the cache service gives for the name. Called from the background pass, so
     * the disk check runs off the UI thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Moves the service's playing position over to the newly loaded playlist when both are the same list.
    private void syncServicePlaylist(Playlist newList) {
        // Does nothing without a service or a new list.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the activity list but is the same list as
                // newList, the position is carried over; a service playing an unrelated list makes
                // this return before anything is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service list's own index is trusted only when it points at the item the
                    // service is playing; otherwise that item is looked up in newList, first as an
                    // item and then by uri, and -1 means not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) index = newList.indexOfUri(currentItem.uri);
                        }
                        else index = -1;
                    }

                    // An index newList rejects, -1 included, leaves its current index as it was.
                    if (newList.isValidIndex(index)) newList.setCurrentIndex(index);
                }
                // The new list takes the player's state, then replaces the service's list.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Result end of a track-info fetch. It clears the fetch state at once so a recreation does not
     * restart it, then posts the rest to the handler so the dialogs are touched on the thread that
     * created the activity.
     */
    void showTrackInfo(final AudioItem item, final AudioResult metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed first, so only the info dialog remains.
                    removeDialog(3);

                    String shoutcastInfo;

                    // A real result gives a title of the item title, a blank line and the current
                    // song, plus five status lines: online or offline, listeners, peak, maximum
                    // and bitrate.
                    if (metadata != null && metadata != AudioResult.empty()) {
                        String separator = System.getProperty("line.separator");

                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + separator + separator + metadata.getSongTitle()
                                : item.title;
                        // A non-zero status counts as online.
                        shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                        // A stream whose status could not be read is not asked again.
                        lastBadHtml = item.uri;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Stream info carries no artist, album or year, so those sections of the
                    // dialog are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastError(item.uri);
                }
            });
        }
    }

    /** The lookup is over: a rotation from now on does not start it again. */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** New track info is shown from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog, so that it is built again from the new fields. */
    void releaseTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Applies the shuffle mode to this screen's list and to the service's list, then stores its
     * name under PLAYLIST_MODE, which getPlaylistMode reads first; commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;

        Playlist bindPlaylist = null;

        if (audioService != null) bindPlaylist = audioService.getPlaylist();
        if (bindPlaylist != null) bindPlaylist.shuffleMode = mode;
        SharedPreferences.Editor prefsEditor;
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Repeat goes to the service through its setter and onto this screen's list, then is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        SharedPreferences.Editor prefsEditor;

        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back goes to the cancel listener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(prompt);

        builder.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Play and pause take the same spot: pause shows only when mediaOn is true and the service
     * holds this list, otherwise play shows. The buttons are looked up again when the fields are
     * null.
     */
    private void updateControls(boolean mediaOn) {
        boolean playing = mediaOn && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the view up once and reuses it; without the view nothing is shown.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    /**
     * Ends a blink with the text visible, so a stop during the hidden phase does not leave it
     * hidden. Nothing happens until the time view has been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The progress bar is looked up again here because onStop clears it.
        if (progressBar == null) progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) progressBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Precedence: saved preference, then this screen's list, then the service, then SEQUENTIAL.
     * valueOf never returns null, so the fallbacks run only when nothing is saved; a stored name
     * that is not a ShuffleMode throws.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;

        if (savedMode != null) result = Playlist.ShuffleMode.valueOf(savedMode);

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else {
                if (audioService != null) result = audioService.getShuffleMode();
                else result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * -1 asks for the toolbar theme's primary color; with no toolbar theme the previous tint is
     * kept, and any other value is used as given. The accent is then derived from the theme as a
     * tint of that color, while the icons and texts below use the override itself.
     */
    private void applyToolbarColor(int clearColor) {
        int colorOverride = clearColor;

        if (colorOverride == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                colorOverride = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarColorOverride = colorOverride;
            }
        }
        else toolbarColorOverride = colorOverride;
        toolbarColorAccent = toolbarColorOverride;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            toolbarColorAccent = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), toolbarColorOverride);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);

        if (playImage != null) playImage.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);

        if (pauseImage != null) pauseImage.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null) trackTitle.setTextColor(toolbarColorOverride);
        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null) currentTime.setTextColor(toolbarColorOverride);
        ImageView stopImage = (ImageView)findViewById(R.id.stop);

        if (stopImage != null) stopImage.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
    }

    private SharedPreferences getAudioPreferences() {
        // Audio mode settings live in this named file, apart from the activity's own
        // getPreferences file used for the list position.
        return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The dark swatch colors the control bar; the light one goes to applyToolbarColor, where -1
     * falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        LinearLayout layout;

        if (darkColor != -1) {
            controlsBackgroundColor = darkColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColor(lightColor);
    }

    /**
     * True when the service holds a list that is the same as this screen's, whether or not audio
     * is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        result = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

        return result;
    }

    /**
     * Before API 23 there is no run-time grant for writing settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved title is not lost.
     */
    private void setTrackTitle(String song) {
        statusText = song;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(song);
    }

    /**
     * Only a phone type of NONE means no telephony; without a TelephonyManager the device is taken
     * to have it.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) result = false;

        return result;
    }

    /**
     * Plays one row: moves the list's current index, hands the list to the service and starts its
     * play action with the index. startService keeps playback going past unbinding; a bind follows
     * when the connection is not up.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // The item comes from the adapter, so nothing plays when the adapter is absent, the row
        // has no item or the service is not connected; the index change above still stays.
        if (adapter != null) item = adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes syncPlayerUi read the title from the service
            // again.
            trackTitleView = null;

            if (serviceBound == false) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else syncPlayerUi();
        }
    }

    /**
     * Final step of setting a sound. Checks, in order, that external storage is mounted, a
     * playlist exists, the index has an item, it is not a live stream, and telephony exists when
     * the type is a ringtone; each failure shows a long toast. On success SetRingtoneService gets
     * the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem playlistItem = null;
                boolean trackExists = playlist.isValidIndex(trackIndex);

                if (trackExists) playlistItem = playlist.getItem(trackIndex);
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                            serviceIntent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", playlistItem);
                            serviceIntent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        boolean result = false;

        result = false;

        return result;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    /**
     * Asks the playlist manager service to read the stored JSON list, passing the allowed age;
     * callers pass 86400000 ms, one day, or 0 when a track-info dialog is coming back.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio142481.PlaylistManager.action.LOAD", null, this,
                Radio142481_PlaylistManager.class);

        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio142481_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Puts the current list into the adapter, creating it the first time, scrolls to the saved
     * first row, then runs any pending auto-play once the service is connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio142481);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaylistState; 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(position);
        }

        if ((playlist != null) && (audioService != null)) {
            // An intent track index plays when the player is stopped or paused on another list,
            // and is cleared whether or not it played; without one, autoPlayOnStart plays track 0
            // under the same rule.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                boolean mediaOn = audioService.isStopped();
                boolean override = audioService.isPaused() && !sameList;

                if (mediaOn || override) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                boolean stopped = audioService.isStopped();

                if (stopped || audioService.isPaused() && !sameList) playTrack(0);
            } else return;

            autoPlayOnStart = false;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = "";

        result = getString(R.string.Radio142481_activity_title);

        return result;
    }

    /**
     * The list goes into the manager's shared slot before the save is started; the intent itself
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio142481.PlaylistManager.action.SAVE", null, this,
                Radio142481_PlaylistManager.class);

        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio142481_playlist.json");
        Radio142481_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the first fully visible row (0 when none is) plus the list's playback state and
     * current index in the activity's preferences. Skipped until the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view. Without the menu
     * item yet, the flag stays true so onCreateOptionsMenu starts it later; once expanded the flag
     * is false.
     */
    private void updateRefreshMenu() {
        boolean proceed = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            proceed = false;
        }
        refreshProgressVisible = proceed;
    }

    private void syncPlayerUi() {
        // Refreshes title, elapsed time and buttons from the service, only while it holds this
        // screen's list.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is only read again when the view reference was cleared, which
                // playTrack and onStop do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();

                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps at most one update chain running on the view.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressVisible = false;
    }

    /**
     * Rebuilds the list from resources: a playlist built without adding tracks, with this screen's
     * name, modes and id, is placed in the manager, which then expands the track arrays named in
     * the intent, saves the result and answers with PLAYLIST_EXPANDED or ERROR. The spinner runs
     * meanwhile.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio142481.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio142481_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio142481/radio_playlist_387867_389039_142481";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio142481_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio142481_track_files);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio142481_track_titles);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio142481_track_descriptions);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio142481_track_types);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio142481_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used for the write-settings screen. The result code is not used: the
        // grant is checked directly, and only a pending request with both values set goes on to
        // the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) { // Are we allowed to write system settings?
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) handleStoragePermission(pendingRequestCode,
                        pendingRingtoneType);
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen and decides where the list comes from: when the manager is already
     * loading, its broadcast delivers it; an expandable list is requested from storage; otherwise
     * it is built straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio142481_activity_title);

        // The controls stub is replaced by the radio_controls layout; NO_ID leaves the inflated
        // root with the id from its own layout.
        ViewStub stubImport = (ViewStub)findViewById(R.id.music_controls);

        if (stubImport != null) {
            int importLayout = R.layout.radio_controls;

            stubImport.setLayoutResource(importLayout);
            stubImport.setInflatedId(View.NO_ID);

            View inflated = stubImport.inflate();

            if (inflated == null) stubImport.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppLabels.getLabelId(this);
        }

        boolean trackInfoPending = false;

        // Recreation restores the info dialog state, the last title and the refresh flags; a saved
        // fetch item or a showing dialog marks track info as pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // Auto-play from the intent applies only to a fresh launch, so a restored activity
            // does not start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification returns to what is already playing instead of starting
        // track 0.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        boolean playlistExists = Radio142481_PlaylistManager.isLoading(this);

        // Only when the manager is not already loading is the list requested or built here;
        // otherwise, on a fresh start, just the flags are computed.
        if (!playlistExists) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio142481_track_types, R.array.Radio142481_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMilliSecs = 86400000L;

                // Max age 0 when track info is to come back, otherwise one day.
                if (showingTrackInfo || trackInfoPending) maxAgeMilliSecs = 0L;
                requestPlaylistLoad(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Radio142481/radio_playlist_387867_389039_142481";

                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio142481_track_files,
                        R.array.Radio142481_track_titles, R.array.Radio142481_track_descriptions,
                        R.array.Radio142481_track_types);

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();

                // A list with no expandable tracks is built directly and shown without the
                // manager.
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio142481_track_types, R.array.Radio142481_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expand already running keeps its spinner.
            if (Radio142481_PlaylistManager.isExpanding(this)) updateRefreshMenu();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) displayRotation = display.getRotation();
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown during the fetch;
     * onPrepareDialog fills the first and starts the work for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog result;
        LayoutInflater factory = null;

        switch (id) {
            case 2:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Closing by button or back marks the info as no longer showing, so it is
                        // not brought back after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                result = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the fetch and forgets the item, so it is not
                        // resumed after recreation, then drops the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays as an always-visible action unless disabled. The refresh item exists only
        // when refreshNeeded is set; a spinner requested before the menu existed starts here.
        boolean handled = false;
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) updateRefreshMenu();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = super.onCreateOptionsMenu(menuInflater, menu, false);

        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running fetch; the service reference is dropped because onStop has already
        // unbound.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position, then expands the list from resources again.
                savePlaylistState();
                loadPlaylistFromResources();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // Share text: the service's now-playing text (unless it is no_track) plus the
                // item's uri; without a track in the service, the described current list item; if
                // all is empty, listening_to with the app label.
                String currentTrack = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUrl()) {
                        if (currentTrack.length() > 0) currentTrack += " ";
                        currentTrack += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) currentTrack = describeTrack(playlist.getCurrentItem());
                }

                if (currentTrack.length() == 0) currentTrack = getString(R.string.listening_to,
                        AppLabels.getLabel(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            // The shuffle items leave handled false, so they also reach the superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) handled = true;
            else handled = false;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are saved whenever the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View scrollView;
        String title;
        TextView titleText;
        super.onPrepareDialog(id, dialog);

        // Dialog 2: each section is shown only when its text is non-empty; a missing title shows
        // track_has_no_title.
        if (id == 2) {
            TextView artistText;
            View artistHeading;
            View artistLine;
            TextView albumText;
            TextView yearText;
            View shoutcastLine;
            TextView shoutcastText;

            View descriptionLine;
            TextView descriptionText;

            View yearLine;

            View albumLine;
            View albumHeading;
            View shoutcastHeading;
            View yearHeading;
            View descriptionHeading;

            if (showingTrackInfo && trackInfoView != null) {
                titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            final ScrollView scroller = (ScrollView) scrollView;

                            // Scrolling is posted so it runs after the dialog content is laid out.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else {
            // Dialog 3 starts the fetch for pendingTrackInfoItem; the result reaches showTrackInfo
            // or the Radio142481_TrackInfoLoadedCallback.
            if (id == 3) {
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    // Live streams fetch server metadata unless the uri is the last one that
                    // failed, in which case the empty result is shown at once.
                    if (item.type.isLiveStream()) {
                        boolean newItem = isDifferentFromLastError(item.uri);

                        if (newItem) {
                            pendingTrackInfoItem = item;
                            final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(AudioResult metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);

                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else showTrackInfo(item, AudioResult.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;
                    final TrackInfoCallback listener = new Radio142481_TrackInfoLoadedCallback(this, item);
                    // Bundled assets are read through a file descriptor, relative to the list's
                    // folder when it has one; other items are fetched over HTTP.
                    if (item.isAsset()) {
                        AssetFetchTask task = new AssetFetchTask(listener);

                        trackInfoTask = task;
                        try {
                            String filePath = null;
                            String fileUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // With folder music and uri a.mp3 the asset path is music/a.mp3; an
                            // empty or absent folder uses the uri alone.
                            if (folder == null || "".equals(folder)) filePath = fileUrl;
                            else {
                                filePath = folder + "/" + fileUrl;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(filePath);

                            task.execute(descriptor);
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch state is cleared and the
                            // callback gets null through the handler.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onTrackInfo(null);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(listener);

                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
                else {
                    // No item to fetch, for instance after a restore without one: the progress
                    // dialog is dropped, posted so the removal runs after this preparation
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from handleStoragePermission, and pendingRingtoneType holds the track
        // index. A grant completes the sound setting and a denial does nothing; the pending state
        // is cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's last status decides: EXPANDED expands again, SAVED
        // reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio142481_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) loadPlaylistFromResources();
            else {
                if (status == PlaylistStatus.SAVED) requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the dialog texts so a recreated activity can show them without fetching; the
        // scroll offset is read from the live view only while the info dialog is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter;
        playerType = PodcastPreferences.getPlayerType(this);

        // bindService uses BIND_AUTO_CREATE, so the service is created when needed;
        // onServiceConnected does the wiring.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when absent; onStop unregisters them and sets the fields
        // to null, so each start registers them once.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");

            filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.renlavik.radioetnoromania.Radio142481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio142481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio142481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renlavik.radioetnoromania.Radio142481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renlavik.radioetnoromania.Radio142481.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // audioService may still be set from before onStop, so the bar is refreshed before the new
        // connection arrives.
        syncPlayerUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving, then cancels the cache
        // pass, unbinds both services and unregisters the receivers. The cached title view and
        // progress bar are cleared so they are looked up again.
        super.onStop();
        if (playlistExpandable) {
            if (!Radio142481_PlaylistManager.isSaving(this)) savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        // Play hands this list to the service and starts from the list's current index, or 0
        // without a list. Pause and stop send service actions. Previous and next go through the
        // service only while it holds this list; otherwise they just move the list's index and
        // redraw.
        if (v != null) {
            int clickId = v.getId();

            if (clickId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else {
                if (clickId == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                else {
                    if (clickId == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    else {
                        if (clickId == R.id.prev) {
                            if (isPlayingThisPlaylist()) startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                            else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                    if (adapter != null) adapter.notifyDataSetChanged();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else {
                            if (clickId == R.id.next) {
                                if (isPlayingThisPlaylist()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                                else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                        if (adapter != null) adapter.notifyDataSetChanged();
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            else {
                                if (clickId == R.id.indicator_shuffle) {
                                    // Shuffle toggles between SEQUENTIAL and SHUFFLE from the
                                    // effective mode, with a toast.
                                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        String message = getString(R.string.audio_shuffle_is_on);

                                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                                    }
                                    else {
                                        String message = getString(R.string.audio_shuffle_is_off);

                                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                                    }
                                }
                                else {
                                    if (clickId == R.id.indicator_repeat) {
                                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
                                        // OFF; without a list it starts from OFF.
                                        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                                        switch (repeatMode) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;

                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;

                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the track index and the group the action; -1 goes to the superclass.
        // Groups 1 to 3 set a sound through the permission chain, 4 shares, 6 shows info, 11 to 13
        // download or cancel, 14 and 15 play, 16 and 17 pause or stop the current track, 18 resets
        // its cached size, 19 deletes the cached copy.
        int index = item.getItemId();

        if (index != -1) {
            handled = true;

            int group = item.getGroupId();

            switch (group) {
                case 1:
                    if (showRingtoneItem) {
                        // With write-settings granted go straight to the storage step, otherwise
                        // ask for it first.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) handleStoragePermission(2, index);
                        else requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) handleStoragePermission(3, index);
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (showShareItem) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(index);

                            if (sharedItem != null) {
                                String msgText = describeTrack(sharedItem);
                                // An empty description falls back to listening_to with the app
                                // label.
                                if (msgText.length() == 0) {
                                    msgText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();
                            pendingTrackInfoItem = playlistItem;
                            // The progress dialog's preparation starts the fetch for this item.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            // Download then play: the cache service gets a PendingIntent that
                            // starts the PLAY action for this index, carrying the list id, manager
                            // prefix, title and a second PendingIntent that reloads the stored
                            // list. Fresh request codes from IdGenerator keep each PendingIntent
                            // apart from earlier ones.
                            final int requestId = IdGenerator.next();
                            final Playlist currentList = playlist;
                            String title = playlistItem.title;
                            Intent cacheIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);

                            cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
                            cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                            if (currentList != null) {
                                String playlistId = currentList.id;
                                cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", playlistId);
                            }
                            cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio142481_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", title);

                            Intent loadIntent = Radio142481_PlaylistManager.createLoadIntent(this, "Radio142481_playlist.json");

                            cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent requestIntent = PendingIntent.getService(this, requestId, cacheIntent, 0);
                            if (requestIntent != null) {
                                // When the cache service is not connected, the same request goes
                                // out as a DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri, false, true, requestIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", playlistItem.uri);
                                    intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                                    intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", requestIntent);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            // Plain download without playback, directly or by intent.
                            boolean hasAudioCache = audioCacheService != null;

                            if (hasAudioCache) {
                                audioCacheService.downloadItem(playlistItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the row is the current track of the list the
                        // service holds; stop below follows the same rule.
                        boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (current) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (current) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        // The current track's playback stops before its cached size is set to 0;
                        // for any other row only the size is reset, and the list is redrawn when
                        // anything changed.
                        if (current) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null) {
                            // Deletes the cached copy directly when the cache service is
                            // connected, otherwise by intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlistItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        else handled = super.onContextItemSelected(item);

        return handled;
    }
}
