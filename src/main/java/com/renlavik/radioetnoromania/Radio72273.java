package com.renlavik.radioetnoromania;

import android.Manifest;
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
 * Acts as the click listener of the control buttons and as the adapter's track click and context
 * menu listener, so row taps and row menus all come back into onTrackClick,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Radio72273 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;

    /**
     * Receives the audio service's local broadcasts, registered in onStart for state, position,
     * now-playing text, track change and error actions. Every broadcast is dropped unless the
     * service's playlist isSameAs this screen's playlist, so playback of another list never
     * touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;

            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
                // Enum valueOf needs the exact constant name: a missing state extra throws
                // NullPointerException and an unknown name throws IllegalArgumentException, so the
                // sender must always put a PlaybackState name here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button at once, before sound starts, and rewinds
                    // the seek bar and time label to zero for the new track; the title is read
                    // back from the service rather than from the broadcast.
                    case Preparing:
                        // Reset the track title.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped rewinds progress and blanks the title when it shows anything but
                        // the no_track text; a null statusText is left as it is.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:
                        isSeekingEnabled();
                        isTimeDisplayEnabled();
                        // updatePlaybackUi refreshes the time text and, while the service reports
                        // playing, schedules progressUpdater one second later, which then keeps
                        // posting itself.
                        updatePlaybackUi();
                        // Update play/pause buttons to show pause.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Update play/pause buttons to show play.
                        updatePlayPauseButtons(false);
                        // Paused keeps the play button visible and makes the time label flash
                        // through the blinker until a later Preparing, Playing or Stopped
                        // broadcast calls stopBlinking.
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Redrawn after every state broadcast, the default case included, so row icons
                // follow the player; recyclerView is set in onCreate, before onStart registers
                // this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, the start of the track. The seek bar
                    // moves only once resetProgress has looked it up and onStop has not cleared
                    // it; otherwise only the time label follows.
                    int seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    isTimeDisplayEnabled();
                    int seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String trackTitle = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");

                // An empty or absent text becomes the no_track string. A real text is blanked only
                // when the service is stopped and the title already shows something other than
                // no_track, so a stopped player does not show a song name.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // If the playlist is stopped, but there's text, remove the text.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
                // This local name hides the statusText field; the field still changes, through
                // setTrackTitle. Without a message extra the current title stays.
                String statusText = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");

                if (statusText != null)
                    setTrackTitle(statusText);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Radio72273_PlaylistManager. The intents carry no playlist: the list is read from the
     * manager's static getCurrentPlaylist, which expandPlaylist and savePlaylist also set, so only
     * the latest hand-over is visible.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renlavik.radioetnoromania.Radio72273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced below: true when the bound service
                // has no playlist or holds one that isSameAs the list this screen showed until
                // now. Computed after the assignment, it would compare against the new list
                // instead.
                boolean reusePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Repeat always restarts at OFF for a freshly loaded list, while shuffle comes
                // from getPlaylistMode, so a saved PLAYLIST_MODE preference wins over the mode the
                // file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio72273_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and playback state into the new list
                    // before the adapter sees it, so the adapter is handed a list whose current
                    // index already follows the service.
                    syncServicePlaylist(playlist);

                    // Initialize the activity to use this playlist, instead.
                    refreshAdapter();

                    // The loaded list is written back through the manager's SAVE action; the
                    // PLAYLIST_SAVED answer arrives in this receiver but changes nothing.
                    savePlaylist();

                    // When the service was on the old list, or on none, it is pointed at the new
                    // list even if syncServicePlaylist returned early without installing it.
                    if (reusePlaylist) {
                        // Replace the playlist in the audio service, too.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekingEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();

                    // Shows the paused state by flashing the time label, the same as a Paused
                    // broadcast would.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.renlavik.radioetnoromania.Radio72273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file fresh enough: the manager is asked to build the list from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.renlavik.radioetnoromania.Radio72273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean reusePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio72273_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Initialize the activity to use this playlist, instead.
                    refreshAdapter();

                    if (reusePlaylist) {
                        // Replace the playlist in the audio service, too.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Runs even when the manager handed back no list, so the refresh spinner never
                // outlives the expansion.
                stopRefreshAction();
            } else if ("com.renlavik.radioetnoromania.Radio72273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renlavik.radioetnoromania.Radio72273.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The status extra must be a PlaylistStatus constant name. Only an expansion
                    // error changes the screen, by stopping the spinner; save and load errors are
                    // passed over here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings every row's cache state in line with the files on disk and with
     * the player, returning true when any state or flag was written so onPostExecute redraws the
     * list. The activity field must be set before execute, as the cache connection does; playlist
     * and audioService are read once at the start, cacheService on each use.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio72273 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService playerService = activity.audioService;
            boolean result = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean streamingCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (playerService != null) {
                    // playing is true only when the service holds this same list; otherwise
                    // AudioItem.empty() becomes the current track, and the per-row current-item
                    // checks below compare against it.
                    boolean playing = currentPlaylist.isSameAs(playerService.getPlaylist());
                    AudioItem currentTrack = playing ? playerService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = currentPlaylist.size();

                    // isCancelled is checked before every row, so onStop's cancel(true) ends the
                    // pass between rows; null rows are skipped.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        boolean currentItem = track.isSameAs(currentTrack);

                        // Retrieve the download status for this track.
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);

                            // A flagged item keeps its flag only while caching is on and its file
                            // exists, else the flag is cleared. An unflagged DOWNLOADED item gets
                            // the flag back when caching is on and its file is found, and is reset
                            // to NONE otherwise. Each of these writes counts as a change.
                            if (item.cached) {
                                // This is a bundled item. Verify that its file is still there.
                                if (!(streamingCacheEnabled && activity.cacheFileExists(item.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // This item was once downloaded. Verify the file again.
                                if (streamingCacheEnabled && activity.cacheFileExists(item.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState cacheState = item.state;
                            // With auto-download on, a QUEUED row starts downloading if it is
                            // downloadable and not a live stream. A row still in PLAYING or
                            // STREAMING that is not the service's current item of this list
                            // becomes STOPPED. Example: the service moved from row 2 to row 3, so
                            // row 2 still says PLAYING and is set to STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream())
                                    activity.cacheService.downloadItem(track.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playing || !currentItem)) {
                                activity.cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // Set the status of the current track based on the playback state.
                        if (playing && currentItem) {
                            // The service's current track of this list gets STREAMING or PLAYING
                            // while sounding and PAUSED while paused; a stopped player writes
                            // nothing, leaving whatever the checks above set.
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (playerService.isPaused()) {
                                activity.cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run: flags and DOWNLOADED states
                    // are verified as above, and no playing state is touched.
                    int trackCount = currentPlaylist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);

                            if (item.cached) {
                                if (streamingCacheEnabled && activity.cacheFileExists(item.fileName))
                                    continue;

                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (streamingCacheEnabled && activity.cacheFileExists(item.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled pass, or one that changed nothing, skips the redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Force a redraw of the list to reflect each item's download state.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Title and type names the base class reports for analytics; the type is the fixed word Radio.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72273_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-casing the fixed type word gives the event name radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed feature switches for this screen: caching and seeking are off, time display and
     * now-playing text are on. The value of isCacheEnabled is passed to the service's setAutoPlay
     * when the connection installs a list, so it is installed with auto-play off.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isSeekingEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Track index to play once the service is ready, read from the AutoPlayTrack launch extra; -1
     * means none. Whichever of onServiceConnected and refreshAdapter first finds both playlist and
     * service uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Set to true in onRetainCustomNonConfigurationInstance(), reset in onPause.
    private boolean retainingInstance;

    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested marks a bindService call whose connection may still be pending, so onStart
     * never binds twice and onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * On connect the service object is taken from the binder's serviceRef, the controls are
     * refreshed, and then this screen's list and the service's list are reconciled before any
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceState) {
            // This object is always a local object. The service can always be
            // downcast to the appropriate class.
            audioService = (AudioService) ((ServiceBinder) serviceState).serviceRef.get();

            serviceBound = true;

            isTimeDisplayEnabled();
            updatePlaybackUi();

            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // When the service holds a different non-empty list, neither list is replaced: the
                // service keeps its own, isPlaylistPlaying stays false, and this screen's receiver
                // ignores its broadcasts.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    // The service already has a playlist. If it holds the same tracks,
                    // use its list, since it knows the current playback state.
                    if (playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        // The adapter is switched to the service's list object as well, so the
                        // rows and the service work on one list with one current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // No playlist in the service. Install this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // A track index from the launch intent wins over the plain start-up autoplay. Both
                // flags are cleared once used, so a reconnect does not start playback again.
                // As in the list refresh, autoplay never interrupts playback.
                boolean idle = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: the service is paused on this same list, so idle is false and a launch
                // index does not cut into the paused track; paused on another list, idle is true
                // and the requested track starts.
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * On connect the cache is switched and loaded, then a CacheSyncTask reconciles row states; the
     * task is kept in infoTask so onStop can cancel it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceState) {
            // This object is always a local object.
            // The service can always be downcast to the appropriate class.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceState).serviceRef.get();
            cacheBound = true;

            // Specifically request to load the cache.
            cacheService.switchCache("audio_cache.dat");
            cacheService.requestLoad("Radio72273_cache.dat");
            // Bring the rows' cache states in line with the cache.
            infoTask = new CacheSyncTask();
            infoTask.activity = Radio72273.this;
            infoTask.execute();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
            isCacheEnabled();
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private CacheLoader pendingLoader;

    /**
     * LocalBroadcastManager delivers only inside this app's process; all three receivers are
     * registered and unregistered through this one instance.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True only for a first creation that did not come from the notification; refreshAdapter or
     * onServiceConnected clears it after its single use.
     */
    private boolean autoPlayOnStart;

    /**
     * Menu switches: the share action stays in the options menu, and the context menu offers only
     * the allowed entries, here track info and share. onContextItemSelected checks the same flags
     * again before acting.
     */
    private boolean showShareAction = true;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Created with the activity on the main thread, so posted runnables such as dialog removals
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick applies labelVisible and then flips it, so the time label alternates between shown
     * and hidden; with labelVisible starting false the first tick hides it. Ticks before the time
     * view is found do nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });
    private boolean labelVisible = false;

    /**
     * Views are looked up lazily by the helpers that use them; onStop forgets seekBar and
     * trackTitleView so they are searched again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether Playlist.isExpandable says the track arrays need the manager's expansion; saved
     * across recreation, it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The list shown by the adapter; replaced wholesale by loaded or expanded lists and by the
     * service's own list when the two are the same.
     */
    private Playlist playlist;

    /**
     * Refresh menu item, or null before the menu exists or when refresh is not offered.
     */
    private MenuItem refreshMenuItem;

    /**
     * needRefresh keeps the refresh item in the menu; progressPending remembers a spinner request
     * made before the menu existed; statusText mirrors the last title set, so it survives
     * recreation and the receiver can compare it with no_track.
     */
    private boolean needRefresh;
    private boolean progressPending;
    private String statusText;

    private CacheSyncTask infoTask;
    private Toast toast = null;

    // Background color of the music controls.
    private int swatchColor;

    private int toolbarColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * A sound request waiting for a permission answer: the code is 1 for ringtone, 2 for
     * notification, 3 for alarm, with the track index beside it. Both are -1 when nothing is
     * waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackNumber = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private int rotation = -1;

    private static AndromoActivity.ThemeChecker sharedState = new AndromoActivity.ThemeChecker();

    /**
     * Track info dialog content and state; all of these but the view and the task are saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the loading dialog is shown and cleared when
     * the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata lookup returned nothing; isNewHtml compares
     * against it so that stream is not fetched again.
     */
    volatile String lastBadHtml;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedState.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Order matters: the controls must be inflated from the stub before the buttons are looked up,
     * and the RecyclerView and its layout manager must exist before refreshAdapter or the playlist
     * receiver use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72273_activity_title);

        // Load the music controls. Inflate them into the existing stub.
        ViewStub controlLayout =
                (ViewStub) findViewById(R.id.music_controls);

        if (controlLayout != null) {
            // The stub takes the radio_controls layout; NO_ID leaves the inflated root with the id
            // from its own layout rather than renaming it.
            controlLayout.setLayoutResource(R.layout.radio_controls);
            controlLayout.setInflatedId(View.NO_ID);

            View inflatedLayout = controlLayout.inflate();

            // If inflating doesn't work, hide the control layout.
            if (inflatedLayout == null)
                controlLayout.setVisibility(View.GONE);
        }

        // Add the click listeners for the playback control buttons.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Label resource used for the share text when no track text exists.
        if (fallbackIconRes == -1)
            fallbackIconRes = AppLabels.getLabelId(this);

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            // Restore the track info dialog.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Get the track number of the track to play automatically, or get a value of -1.
        Intent launchIntent = getIntent();
        boolean launchedFromNotification;
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        } else {
            launchedFromNotification = false;
        }
        // Example: after a rotation savedInstanceState is non-null, so this is false and playback
        // is not restarted; a launch from the notification also leaves it false.
        autoPlayOnStart = savedInstanceState == null && !launchedFromNotification;

        // With the manager idle, an expandable list asks the manager for the saved file if it is
        // at most one day old, 24*60*60*1000 = 86,400,000 ms; while a track info dialog is shown
        // or pending, 0 is passed instead. The answer comes back as a playlist broadcast.
        if (!Radio72273_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72273_track_types, R.array.Radio72273_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ?
                        24 * 60 * 60 * 1000L : 0L);
            } else {
                // A list that needs no expansion is built here from the file, title, description
                // and type arrays and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio72273/radio_playlist_387867_389039_72273";
                expander = expander.addTracks(this,
                        R.array.Radio72273_track_files,
                        R.array.Radio72273_track_titles,
                        R.array.Radio72273_track_descriptions,
                        R.array.Radio72273_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the list; the expandable
            // flag is worked out only on a fresh start, as a recreation restored it above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio72273_track_types, R.array.Radio72273_track_files);
                needRefresh = playlistExpandable;
            }

            // If the playlist is expanding, display the refresh progress.
            if (Radio72273_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display screen = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (screen != null)
            rotation = screen.getRotation();

        applyToolbarTheme(-1);
    }

    /**
     * Lazily finds the time label; a layout without it makes this a no-op.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * A bgColor of -1 takes the primary color of the theme named by the toolbar_theme attribute;
     * any other value is used as given. The result tints the play, pause and stop icons with
     * SRC_IN, which paints every opaque pixel in that color, and colors the title and time text.
     */
    private void applyToolbarTheme(int bgColor) {
        if (bgColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                bgColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                toolbarColor = bgColor;
            }
        } else
            toolbarColor = bgColor;

        toolbarTint = toolbarColor;

        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0)
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attr), toolbarColor);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(toolbarColor);

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(toolbarColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Paints the controls bar with the swatch background when one is given, and passes the title
     * color on, so -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if (bgColor != -1) {
            this.swatchColor = bgColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(swatchColor);
        }
        applyToolbarTheme(titleColor);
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
     * Request codes 1, 2 and 3 retry the pending ringtone, notification or alarm setting once
     * storage access is granted; a denial does nothing more. The pending pair is cleared after any
     * answer, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackNumber, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackNumber, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackNumber, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackNumber = -1;
    }

    /**
     * Request code for the system write-settings screen, apart from the sound codes 1 to 3.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * The result code is not used: canWriteSettings is checked again, and if writing is now
     * allowed the waiting request moves on to the storage permission step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackNumber != -1)
                    requestRingtonePermission(pendingRequestCode, pendingTrackNumber);
            } else {
                pendingRequestCode = -1;
                pendingTrackNumber = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so the answer is true.
     */
    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * First step for a sound when settings can't yet be written: the request is parked, and OK
     * opens the system screen for this package, whose return is handled in onActivityResult.
     * Cancel, back or any other button drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackNumber) {
        pendingRequestCode = requestCode;
        pendingTrackNumber = trackNumber;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackNumber = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackNumber = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            int viewId = view.getId();
            // Play points the service at this list, then starts the play action at the list's
            // current index, or 0 without a list. Without a bound service the tap does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackNumber = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", trackNumber);
                    intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list, previous and next are sent to it; otherwise
                // only the list's current index moves and the rows are redrawn, so the next play
                // starts there.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {

                Playlist.ShuffleMode mode = getPlaylistMode();

                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between the two.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // The mode cycles from the playlist's current mode, starting at OFF without one.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is shown as an icon in the bar; otherwise it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh; a spinner requested before the menu
        // existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // The refresh progress can be shown now that the menu item exists.
            if (progressPending)
                updateRefreshAction();
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private int fallbackIconRes = -1;

    /**
     * Applies the mode to the service and to this list, and stores it under REPEAT_MODE with a
     * synchronous commit; the toast appears only for a non-empty notice, so menu choices stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0)
            showToast(notice);
    }

    /**
     * Sets the shuffle mode on this list and on the service's list, which may be a different
     * object, and stores it under PLAYLIST_MODE, which getPlaylistMode returns first from then on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String notice) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0)
            showToast(notice);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the row
     * saved by savePrefs. Pending auto-play runs here only if the service is already bound;
     * otherwise the flags wait for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        // Update the adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio72273));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the position where the user most recently browsed within the list.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Falls back to row 0 when no position was saved.
            int listPosition = prefs.getInt(PLAYLIST_POSITION, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }

        if (playlist != null && audioService != null) {

            // Same idle rule as in onServiceConnected: a stopped service, or one paused on another
            // list, lets the launch track or track 0 start.
            if (autoPlayTrack >= 0) {
                boolean usePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !usePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No auto-play pending: return without touching the flags.
                if (!autoPlayOnStart)
                    return;

                boolean usePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !usePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Asks the manager to load Radio72273_playlist.json if it is not older than maxAge; it answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72273.PlaylistManager.action.LOAD", null,
                this, Radio72273_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72273_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the manager a list built without addTracks, carrying name, id, source and modes,
     * through its static current playlist, and the resource array ids through the intent; the
     * manager expands, saves to the file and broadcasts PLAYLIST_EXPANDED. The refresh spinner
     * starts now.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.renlavik.radioetnoromania.Radio72273.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio72273_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio72273/radio_playlist_387867_389039_72273";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio72273_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio72273_track_files);
        expandIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio72273_track_titles);
        expandIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio72273_track_descriptions);
        expandIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio72273_track_types);
        expandIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                "Radio72273_playlist.json");
        expandIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        updateRefreshAction();
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists the
     * request is parked in progressPending, which onCreateOptionsMenu acts on.
     */
    private void updateRefreshAction() {
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
            // The menu item doesn't exist yet; start the progress once it's created.
            pending = true;

        progressPending = pending;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Collapses the refresh spinner and drops any parked request, so a later menu build does not
     * start it.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * True when the bound service holds a list that isSameAs this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds "title (artist, album, year)", leaving out the empty fields. For example, title "A"
     * with only a year "1999" gives "A (1999)". The URI is appended when the item allows sharing
     * it, and an untitled item falls back to its URI. A non-empty result is wrapped in the
     * listening_to string; with neither title nor URI it is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasGenre = genre != null && genre.length() > 0;

                if (hasArtist || hasAlbum || hasGenre) {
                    // Append the available metadata in parentheses.
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", ";
                            details += album;
                        }
                        if (hasGenre) {
                            details += ", ";
                            details += genre;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasGenre) {
                            details += ", ";
                            details += genre;
                        }
                    } else if (hasGenre) {
                        details += genre;
                    }
                    title = details + ")";
                }

                text = title;
                if (item.hasUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        if (text.length() > 0)
            text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Going to the current track only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, since the expanded list reaches the screen
                // through refreshAdapter, which scrolls to the saved row.
                savePrefs();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            case R.id.share:
                // When the service has a track, its now-playing text is wrapped in listening_to
                // unless it equals no_track, and the item URI is appended when hasUrl allows.
                // Otherwise the list's current item is described by getNowPlayingText, with index
                // -1 meaning there is none.
                String nowPlayingText = "";

                // Get the text from the service if it's playing a track.
                // Otherwise, get the text from the playlist.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing else to share, the app label is used as the listened-to text.
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to,
                            AppLabels.getLabel(this, fallbackIconRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                handled = true;
                break;

            // The shuffle items leave handled false, so after the mode is set the item also goes
            // to the base class.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePrefs();

        retainingInstance = false;
    }

    /**
     * Key in the activity's own preferences from getPreferences, apart from the shared file of
     * getPrefs.
     */
    private static final String PLAYLIST_POSITION = "listIndex";

    private void savePrefs() {
        // Remember browsing position even if the service isn't running.
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0. The list's playback state
            // name and current index are saved beside the position.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listPosition == -1)
                listPosition = 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PLAYLIST_POSITION, listPosition);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // The saved mode comes first, then the playlist, then the service, else SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
    }

    /**
     * Returning from the background: an EXPANDED status starts a new expansion, and a SAVED status
     * reloads the file if it is over a day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        AdManager.resume();

        if (playlistExpandable) {
            PlaylistStatus playlistStatus = Radio72273_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * compared by the receiver.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace the shown text instead of queueing
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Names the sound type for error messages; a type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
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
        return getString(resourceId);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones only, phone service, with a toast for each failure. Only then does
     * SetRingtoneService get the item, the list folder and the type.
     */
    private void setRingtoneFromItem(int trackNumber, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            // Without writable external storage the sound can't be set.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(trackNumber))
                item = playlist.getItem(trackNumber);
            else
                item = null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    @SuppressWarnings("deprecation")
    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Storage step of the sound chain: without WRITE_EXTERNAL_STORAGE, either a rationale dialog
     * or the system request follows, answered in onRequestPermissionsResult under this request
     * code. With the grant already in place the sound is set at once and the pending pair cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackNumber) {
        pendingRequestCode = requestCode;
        pendingTrackNumber = trackNumber;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted. Show an explanation if needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(Radio72273.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackNumber = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackNumber = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackNumber = -1;
        }
    }

    /**
     * Preference keys written by savePrefs.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Sets the list's current index, then plays only when the adapter has a row at that index and
     * the service is bound; the service is pointed at this list again with auto-play off before
     * the play action starts.
     */
    private void playTrack(int trackNumber) {

        if (playlist != null)
            playlist.setCurrentIndex(trackNumber);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackNumber) : null;

        if (item != null && audioService != null) {
            // Call this again, in case the playlist has been restored.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", trackNumber);
            startService(intent);

            // The track title should be refreshed.
            trackTitleView = null;

            // Clearing trackTitleView above makes updatePlaybackUi write the service's title,
            // since it sets the title only while that view is null. When not yet bound, the play
            // intent also serves as the bind intent, and onServiceConnected refreshes the
            // controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Copies the state of the service's playlist into the newly loaded playlist
    // and installs it in the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // If the service's list does not match this screen's current list but is the same
                // as the new one, the service's current track is found in the new list. The old
                // index is kept when it still points at that track; otherwise the track is looked
                // up by item, then by URI. Example: the service plays an item now at index 2 of
                // the new list, so the new list's current index becomes 2; -1 or an invalid index
                // leaves it unchanged.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                        return;

                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Reached whenever the early return is not taken, so the service's playback state
                // is copied even when the lists match.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Restores visibility after stopping, since the blinker may have left the label hidden; with
     * no time view yet nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Undoes onStart step by step, after saving an expandable list unless the manager is still
     * saving or expanding it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Radio72273_PlaylistManager.isSavingOrExpanding(this)) {
            // Write out the latest playlist to the disk cache.
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // A requested binding is unbound too, even if onServiceConnected never ran, since the
        // connection was already passed to bindService.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Passes the list through the manager's static slot, then starts the SAVE action for the same
     * file name loadPlaylistIfStale reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72273.PlaylistManager.action.SAVE", null,
                this, Radio72273_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72273_playlist.json");

        Radio72273_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Does nothing unless the service holds this list. The title is fetched only while the title
     * view is not cached, a position of -1 shows 0:00, and a playing service gets progressUpdater
     * scheduled one second later, with any pending run removed first so only one chain exists.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int time = audioService.getPosition();
                setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * While the service plays, each run shows the position and posts itself again 1000 ms later;
     * once it stops playing, the chain ends until updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);

                        setTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);

                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    isTimeDisplayEnabled();
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the player is playing this screen's list; whenever both views
        // exist, exactly one of play and pause is visible.
        boolean showPause = isPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the audio service with the START action and player type 3, and the cache service, each
     * guarded by its own bound and requested flags so a second onStart does not bind twice. Then
     * the three receivers are registered and the controls refreshed from whatever service is
     * already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service. It will call back to update the UI.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.renlavik.radioetnoromania.Radio72273.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio72273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio72273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio72273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio72273.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        updatePlaybackUi();
    }

    /**
     * The dialog's scroll offset is read from the live view only while the info dialog shows;
     * otherwise no offset is written and a restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        // Save the state of the pending info dialog.
        if (pendingItem != null)
            saveState.putParcelable("GettingTrackInfo", pendingItem);

        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", progressPending);
        saveState.putBoolean("NeedRefreshAction", needRefresh);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A negative adapter position is ignored; any other row is played at once.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackNumber) {
        // The group id carries the action and the item id the track index: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share. The ringtone entry also needs phone service.
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem currentItem = playlist.getItem(trackNumber);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // A ringtone can only be set on a device with phone service.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, trackNumber, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, trackNumber, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, trackNumber, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNumber = item.getItemId();

        if (trackNumber == -1) // Default index. Never matches a valid index.
            return super.onContextItemSelected(item);

        Intent intent;

        // Group ids 11 to 19 cover cache and direct playback actions on the same track index.
        int groupId = item.getGroupId();
        switch (groupId) {
            // Info only stores the item and opens the loading dialog; onPrepareDialog starts the
            // actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackNumber);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        pendingItem = currentItem;
                        showDialog(LOADING_TRACK_INFO_DIALOG);
                    }
                }
                return true;

            case 1:
                // Each sound type first needs settings write access, then storage permission; the
                // request code names the type through both steps.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(1, trackNumber);
                    else
                        requestWriteSettingsPermission(1, trackNumber);
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, trackNumber);
                    else
                        requestWriteSettingsPermission(2, trackNumber);
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, trackNumber);
                    else
                        requestWriteSettingsPermission(3, trackNumber);
                }
                return true;

            case 4:
                // Shares the row's text from getNowPlayingText, or the app label when that is
                // empty; a missing list or item gives a toast instead.
                if (shareAllowed) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackNumber);

                        if (trackItem != null) {
                            String nowPlayingText = getNowPlayingText(trackItem);

                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, fallbackIconRes));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            case 11:
                // Play the track through the cache service, which starts playback when ready.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNumber);

                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Both pending intents get fresh IdGenerator request codes, so neither one
                        // replaces another pending intent: one reloads the saved playlist, the
                        // other is the play request handed to the cache service.
                        int key = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String name = trackItem.title;

                        Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", trackNumber);
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio72273_PlaylistManager.getActionPrefix());

                        if (name != null && !name.isEmpty())
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", name);

                        Intent loadIntent = Radio72273_PlaylistManager.createLoadIntent(this,
                                "Radio72273_playlist.json");
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent result = PendingIntent.getService(
                                this, key, playIntent, 0);

                        // Without a play pending intent the action ends with an error toast.
                        if (result == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with autoplay on.
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true, result);
                        } else {
                            final Intent downloadIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT",
                                    result);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Queue the track for download.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNumber);

                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Queued through the bound service when there is one, else through a
                        // DOWNLOAD intent with autoplay off.
                        if (cacheService != null) {
                            cacheService.downloadItem(trackItem.uri);
                            return true;
                        }
                        intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancel the download.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackNumber);

                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                return true;

            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(trackNumber);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only on the row that is the current track of the list the
                // service holds; other rows are ignored.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNumber)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNumber)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 18:
                // If the row is the service's current track, playback stops first; with a cache
                // service the size for the row's URI is then set to 0 and the rows redrawn.
                // Without a cache service only the stop happens.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackNumber)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getItemUri(trackNumber), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(trackNumber), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    // Deletion goes to the bound service directly or through a DELETE intent.
                    AudioItem trackItem = playlist.getItem(trackNumber);

                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(trackItem.uri);
                            return true;
                        }
                        intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Ids for showDialog: the info dialog and the loading dialog shown while info is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int LOADING_TRACK_INFO_DIALOG = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // A new view is inflated each time the dialog is created and kept in
                // trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the
                // scroll offset from. Closing by OK or cancel clears showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                AlertDialog dialog = builder.create();
                return dialog;

            case LOADING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next loading dialog is built fresh; with no task running, cancelling only closes
                // it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section, artist, album, year, the status section and description, is shown
                // with its heading and line only when its text is non-empty, and hidden completely
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    TextView textView;
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the dialog
                                // lays out its text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case LOADING_TRACK_INFO_DIALOG:
                // Nothing to fetch: the removal is posted so it runs after showDialog has finished
                // with this dialog.
                if (pendingItem == null) {
                    // Nothing to load; close the progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(LOADING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    return;
                }

                final AudioItem finalItem = pendingItem;

                // Live streams use MetadataFetchTask unless this URI is the last one that failed,
                // in which case the dialog opens at once with an empty result.
                if (finalItem.type.isLiveStream()) {
                    // Fetch the stream's metadata from the server.
                    if (isNewHtml(finalItem.uri)) {
                        pendingItem = finalItem;
                        MetadataFetchTask.ResultListener listener =
                                new MetadataFetchTask.ResultListener() {
                                    @Override
                                    public final void onResult(AudioResult metadata) {
                                        // A failed lookup marks the stream, so it is not asked again.
                                        if (metadata == null || metadata == AudioResult.empty())
                                            lastBadHtml = finalItem.uri;
                                        showTrackInfo(finalItem, metadata);
                                    }
                                };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{finalItem.uri});
                    } else {
                        showTrackInfo(finalItem, AudioResult.empty());
                    }
                    return;
                }

                pendingItem = finalItem;
                TrackInfoCallback listener =
                        new Radio72273_TrackInfoLoadedCallback(this, finalItem);

                // Bundled assets are opened with AssetManager.openFd; with folder radio and URI
                // a.mp3 the path is radio/a.mp3, and a null or empty folder means the bare URI. A
                // failed open clears the pending state and closes the loading dialog.
                if (finalItem.isAsset()) {
                    AssetFetchTask assetTask = new AssetFetchTask(listener);
                    pendingTask = assetTask;

                    try {
                        // Assets of a playlist with a folder are stored inside that folder.
                        String itemUri = finalItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ?
                                folder + "/" + itemUri : itemUri;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (final IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(LOADING_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other item is fetched by HttpInfoTask, and the
                // Radio72273_TrackInfoLoadedCallback receives the result.
                HttpInfoTask remoteTask = new HttpInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{finalItem.uri});
                break;

            default:
                break;
        }
    }

    /**
     * Called with a fetch result; the work is posted to the handler so the dialog changes run on
     * the UI thread. The loading dialog closes and the info dialog opens with this item's title
     * and description and, for live metadata, a status section.
     */
    void showTrackInfo(final AudioItem item, final AudioResult metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(LOADING_TRACK_INFO_DIALOG);
                    String status;

                    if (metadata != null && metadata != AudioResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title Radio A with song Tune B gives Radio A, a blank
                        // line, then Tune B; with an empty song title only the item title is used.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title +
                                separator
                                + separator
                                + metadata.getSongTitle() : item.title;

                        // A status of 0 picks the offline text and any other value the online
                        // text; current and unique listeners, peak, maximum and bitrate follow on
                        // separate lines.
                        int statusFormat = metadata.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        String statusText = getString(statusFormat);
                        String listenersText = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
                        String peakText = getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(metadata.peakListeners));
                        String maxText = getString(R.string.metadata_max_listeners,
                                Integer.valueOf(metadata.maxListeners));
                        String bitrateText = getString(R.string.metadata_bitrate,
                                Integer.valueOf(metadata.bitrate));

                        status = statusText + separator + listenersText + separator + peakText +
                                separator + maxText + separator + bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                        status = "";
                    }

                    trackInfoShoutcast = status;
                    // Artist, album and year are cleared, so those sections stay hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Returns true if the given page differs from the last page that gave no track data.
    private boolean isNewHtml(String newHtml) {
        // A null URI is never new, so nothing is fetched for it; before any failure lastBadHtml is
        // null and every non-null URI counts as new.
        return newHtml != null &&
                !newHtml.equals(lastBadHtml);
    }
}
