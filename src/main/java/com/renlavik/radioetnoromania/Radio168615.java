/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives a
 * bound AudioService by sending it start intents while following its state through local
 * broadcasts. The playlist is either built at once from resource arrays or, when those arrays need
 * expanding, loaded, expanded and saved by Radio168615_PlaylistManager, which hands the result
 * over through a static field and announces it by broadcast. A second bound service,
 * AudioCacheService, holds per-track download state, and CacheSyncTask reconciles that state with
 * the playlist and the current playback on a background thread. Binding and receiver registration
 * happen in onStart and are undone in onStop, and a launch-time autoplay request waits until both
 * the playlist and the service exist, whichever arrives last. Track info dialogs, the share text
 * and the ringtone permission flow keep their state in fields that are saved to and restored from
 * the instance bundle.
 */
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
 * Acts as the click listener for the control buttons and as the PlaylistAdapter's listener for row
 * taps and row context menus; the context menu encodes the action as the group id and the row
 * position as the item id.
 */
@SuppressWarnings("deprecation")
public class Radio168615 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean featureEnabled = true;

    /**
     * Background color taken from the palette swatch in onToolbarSwatchReady and applied to the
     * control bar; it keeps its default of 0 until a swatch other than -1 arrives.
     */
    int toolbarColor;
    /**
     * -1 means not yet chosen; onCreate replaces it with AppLabels.getLabelId, and the share code
     * passes it to AppLabels.getLabel for the fallback text.
     */
    int themeColor = -1;
    /**
     * Pending ringtone request, kept across the system settings screen and the runtime permission
     * dialog so the result callbacks can resume it; codes 1, 2 and 3 select ringtone, notification
     * and alarm sound, and -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB color with alpha 0xDF, a mostly opaque white, used for the control icons and texts
     * until applyThemeColor replaces it; controlTint starts equal and is recomputed there from the
     * toolbar theme.
     */
    private int controlColor = 0xDfffffff;
    private int controlTint = 0xDfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; onStart checks both so it never binds twice, and onStop unbinds
     * when either is set, which covers a bind whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Which visibility the next blink tick applies to the time text; it flips on every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * through it can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent extra AutoPlayTrack, read only on a fresh start; -1 means
     * none. Whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and
     * a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Taken from the binder on connection; null before the first connection and after onDestroy,
     * so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver radioPlaylistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cache service instance and its binding flags, handled the same way as audioService,
     * serviceBound and bindRequested.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * The sync started on each cache connection; onStop cancels it, and its loop checks
     * isCancelled between rows.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheHelper;
    /**
     * True when the track resource arrays must be expanded by the playlist manager; the playlist
     * then comes back by broadcast, is saved in onStop and reloaded in onRestart, and the refresh
     * menu entry is offered.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; the first track is then played
     * once the playlist and the service are both ready, unless the service is already busy with
     * this playlist.
     */
    private boolean autoPlayPending;
    /**
     * Turned true when the system retains state for a configuration change and false again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * refreshMenuItem exists only while needRefresh keeps the refresh entry in the menu;
     * refreshAnimating records a start request made before the menu existed, so
     * onCreateOptionsMenu can start it later, and it survives in the bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; saved in the bundle, and when restored it makes
     * onCreate request the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; after a connection or a load it may be the very instance the
     * service holds, so changes to its current index or modes are seen by both.
     */
    private Playlist playlist;
    /**
     * View references looked up lazily; onStop clears the title and seek bar ones so they are
     * looked up again after the activity returns.
     */
    private SeekBar progressSeekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * material theme.
     */
    private static AndromoActivity.ThemeChecker andromoHelper = new AndromoActivity.ThemeChecker();

    /**
     * Last text put in the title view, kept even when the view is missing so it can be saved to
     * the bundle and compared with the no-track message.
     */
    private String statusText;

    /**
     * The track whose info is being fetched. It is saved as a Parcelable, so after recreation the
     * restored progress dialog's onPrepareDialog starts the fetch again; it is cleared when a
     * result arrives, the fetch is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * A uri for which live-stream metadata is not fetched: when a track's uri equals it, the info
     * dialog opens at once with an empty result. Declared volatile, so a write from any thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;

    //region Handlers and listeners

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time text between visible and invisible to show a blinking clock;
        // the timer is started on Paused, and every other state stops it and forces the text
        // visible so it is never left hidden.
        @Override
        public void run()
        {
            if ( timeCurrentView != null )
            {
                if ( timeBlinkVisible )
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                timeBlinkVisible = ! timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and shows it on the seek bar and time text; it
     * reposts itself only while the service reports playing, so a pause or stop ends the polling
     * without any explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( progressSeekBar != null )
                {
                    // A position of -1 means the service has none; the seek bar gets -1, which
                    // ProgressBar clamps to its minimum, and the text shows 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressSeekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        progressSeekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // The repost goes through whichever view exists, the seek bar here and the
                    // time text in the other branch; both post to the main thread.
                    if ( audioService.isPlaying() )
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");
                    if ( audioService.isPlaying() )
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /** Defines callbacks for audio service binding, passed to bindService() */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        // On connection the UI is refreshed first, then the blink restarted for a paused track,
        // then the two playlists reconciled, and only then is a pending autoplay run, so
        // playTrackAt sees the final playlist.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            // The later checks against null cover a null result from this reference.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if ( playlist != null && audioService != null )
            {
                // Three outcomes: a service with no or an empty playlist takes this one; a service
                // holding the same playlist has its instance adopted here and by the adapter, so
                // both sides share one current index and state; a service on another playlist is
                // left alone.
                Playlist newlist = audioService.getPlaylist();
                if ( newlist == null || newlist.size() == 0 )
                {
                    audioService.setPlaylist(playlist);
                    // 3 is the player type value that every request from this activity sets.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if ( playlist.isSameAs(newlist) )
                {
                    playlist = newlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.setPlaylist(newlist);
                }
                // Evaluated after the reconcile above, since the service may now hold this
                // playlist.
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist. Example: a service paused on this playlist gives false, so a relaunch
                // does not override the user's paused track.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && ! isThisPlaylist;
                // An explicit track index wins over the generic first-track autoplay; both
                // requests are cleared whether or not playback started, so autoplay is attempted
                // at most once here.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the connected flag is dropped; bindRequested stays set so onStop still calls
            // unbindService.
            serviceBound = false;
        }
    };

    //endregion

    protected RecyclerView recyclerView;
    /**
     * Used to read the first fully visible row in savePlaybackState and to scroll back to it in
     * refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    /** Defines callbacks for audio cache service binding, passed to bindService(). */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService
            // instance.
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service comes from the same binder type as the audio service.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache file is switched and this activity's data file requested before the sync
            // task starts, so the task works on the cache these calls select.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio168615_cache.dat");
            // Bring the rows' cache states in line with the cache.
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground and onPostExecute reach
            // everything through it.
            cacheSyncTask.owner = Radio168615.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBound lets the next onStart bind again once onStop has also cleared
            // cacheBindRequested.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /** Background task for synchronizing cache items to the UI. */
    final class CacheSyncTask extends AsyncTask {
        Radio168615 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The playlist and service are read into locals once, so a replacement on the main
            // thread during the loop does not switch objects halfway; the result tells
            // onPostExecute whether any row's cache state changed.
            Playlist current_playlist = owner.playlist;
            AudioService current_service = owner.audioService;
            boolean changed = false;
            if ( current_playlist != null && owner.audioCacheService != null )
            {
                // Cache settings are read once per run; keepCached decides whether finished
                // downloads stay flagged, and autoDownload whether queued rows start downloading.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if ( current_service != null )
                {
                    // Is the service playing this playlist?
                    boolean foundCurrent = current_playlist.isSameAs(current_service.getPlaylist());
                    // For another playlist the empty item stands in, and every use below also
                    // requires foundCurrent, so no row counts as current.
                    AudioItem current = foundCurrent ? current_service.getCurrentItem() : AudioItem.empty();
                    int size = current_playlist.size();
                    changed = false;
                    // isCancelled is checked before each row, so the cancel from onStop takes
                    // effect between rows.
                    for (int i = 0; i < size && ! isCancelled(); i ++ )
                    {
                        AudioItem item = current_playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameAs(current);

                            // Only uris the cache reports as downloaded are reconciled.
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheStatus = owner.audioCacheService.getItem(uri);
                                // A flagged item stays flagged only while keeping is enabled and
                                // its file still exists; otherwise the flag is cleared. Example:
                                // keeping turned off in settings clears every such flag on the
                                // next sync.
                                if (cacheStatus.cached) {
                                    // This item is flagged for caching but is not finished downloading yet.
                                    if (!(keepCached && owner.isCachedFilePresent(cacheStatus.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheStatus.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If user wants to keep cached items, set the download flag instead of
                                    // removing the item. This keeps the item in cache.
                                    if (keepCached && owner.isCachedFilePresent(cacheStatus.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    // A downloaded, unflagged item counts as a change whether it
                                    // was flagged or reset to NONE.
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheStatus.state;
                                // Queued rows start downloading when auto download is on, except
                                // live streams and items that are not downloadable; rows still
                                // marked PLAYING or STREAMING that are not the service's current
                                // item are set back to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream() )
                                        owner.audioCacheService.downloadItem(item.uri);
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!foundCurrent || !currentItem)) {
                                    // Update stopped item status in UI.
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row mirrors the service: playing gives STREAMING or
                            // PLAYING, paused gives PAUSED, and any other state skips the row
                            // without marking a change.
                            if (foundCurrent && currentItem) {
                                // Update "playing from cache" and "paused from cache" status in UI.
                                CacheItem.CacheState newStatus;
                                if (current_service.isPlaying()) {
                                    newStatus = current_service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!current_service.isPaused()) continue;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Only the cache service is running. Basically only synchronize cached items.
                    int size = current_playlist.size();
                    // Without the audio service the play states cannot be known, so only the
                    // keep-cached flags are reconciled, by the same rules as above.
                    changed = false;
                    for (int i = 0; i < size && ! isCancelled(); i ++ )
                    {
                        AudioItem item = current_playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheStatus = owner.audioCacheService.getItem(uri);
                                if (cacheStatus.cached) {
                                    // A kept item is left as it is and does not count as a change.
                                    if (keepCached && owner.isCachedFilePresent(cacheStatus.fileName)) continue;
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Only DOWNLOADED rows are touched; every row that gets past
                                    // the continue statements marks a change.
                                    if (cacheStatus.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    // If user wants to keep cached items, set the download flag instead of
                                    // removing the item. This keeps the item in cache.
                                    if (keepCached && owner.isCachedFilePresent(cacheStatus.fileName)) { owner.audioCacheService.setItemFlag(uri, true); }
                                    else { owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE); }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed for the raw AsyncTask signature; onPostExecute unboxes it.
            return (new Boolean(changed));
        }

        @Override
        protected final void onPostExecute(Object results)
        {
            // Set cache item content on the main UI thread.
            Boolean changed = (Boolean) results;
            // The whole adapter is redrawn once, and only when the task was not cancelled and some
            // row changed.
            if ( ! isCancelled() && changed && owner.recyclerView != null )
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /** Receiver for AudioCacheService broadcasts. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Follows the audio service's local broadcasts; onStart registers it and onStop unregisters
     * it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every action, errors included, is ignored unless the service is playing this
            // playlist, so events about another playlist leave these controls untouched.
            if (!isPlayingThisPlaylist()) return;

            if ( "com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action) )
            {
                String extra = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the extra is missing or not a state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch ( state )
                {
                    // Preparing shows the pause button, stops any blink and resets progress to
                    // 0:00 before the new track reports a position.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ( blinkTimer != null && timeCurrentView != null )
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ( progressSeekBar != null )
                            progressSeekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and shows play; the seek bar is looked up again
                    // because onStop clears the reference.
                    case Stopped:
                        // Update progress seekbar and time view
                        if ( progressSeekBar == null )
                            progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
                        if ( progressSeekBar != null )
                            progressSeekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ( blinkTimer != null && timeCurrentView != null )
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The no-track message is kept; any other title is cleared once playback
                        // stops.
                        if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
                            setTrackTitle("");
                        break;

                    case Playing:
                        // updatePlaybackUi also restarts the once-a-second position polling.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Update list view (or items will not highlight properly)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action) )
            {
                // The seek position extra defaults to 0 when absent, which shows 0:00.
                if ( progressSeekBar != null )
                {
                    int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ( "com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                // An empty or missing text becomes the no-track message. A non-empty text is
                // blanked when the service is stopped and the title is not already the no-track
                // message, so a stopped player does not show stale now-playing text.
                String text = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
                if ( text == null || text.length() == 0 ) {
                    text = getString(R.string.no_track);
                } else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ( "com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action) )
            {
            }
            else if ( "com.renlavik.radioetnoromania.broadcast.ERROR".equals(action) )
            {
                // Errors replace the title text; a missing message changes nothing.
                String text = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                if ( text != null )
                    setTrackTitle(text);
            }
        }
    }

    /**
     * True only when the service exists, this activity has a playlist and the service holds the
     * same playlist by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Treats a missing TelephonyManager as phone capable, so the answer is false only when the
     * device reports phone type NONE; on such devices the ringtone entry is hidden and setRingtone
     * refuses ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Handles events from the SetRingtoneService class. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else if ( "com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action) )
            {
            }
        }
    }

    /** Handles callbacks from the playlist manager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /** Called when playlist manager broadcast an intent.
         @param context The Context in which the receiver is running.
         @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies from the playlist manager: loaded and expanded playlists are fetched from
            // its static field, and a missing saved playlist triggers an expansion.
            String action = intent.getAction();
            if ( "com.renlavik.radioetnoromania.Radio168615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Computed before playlist is replaced, since it compares the service's playlist
                // with the old one; true when the service has none or the same one.
                boolean preferringService = false;
                if ( audioService != null ) {
                    preferringService = ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) );
                }
                // Repeat is reset to OFF, while the shuffle order follows the saved preference,
                // falling back to the still-current old playlist's mode.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist newPlaylist = Radio168615_PlaylistManager.getLoadedPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    // syncServicePlaylist keeps the service's current track selected in the new
                    // list before handing the list over.
                    syncServicePlaylist(playlist);

                    // Refresh list views
                    refreshPlaylistView();

                    // After a load the playlist is written back with the modes just applied.
                    savePlaylist();
                    if ( preferringService )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blink when the reloaded playlist is the one paused in the
                    // service.
                    if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ( "com.renlavik.radioetnoromania.Radio168615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // No saved playlist came back, so the tracks are rebuilt by expansion, which also
                // starts the refresh animation.
                expandPlaylist();
            }
            else if ( "com.renlavik.radioetnoromania.Radio168615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Handled like a load, but not saved here because expandPlaylist asks the manager
                // to save after expanding; the refresh animation stops even when no playlist
                // arrived.
                boolean preferringService = false;
                if ( audioService != null ) {
                    preferringService = ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) );
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist newPlaylist = Radio168615_PlaylistManager.getLoadedPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);

                    // Refresh list views
                    refreshPlaylistView();

                    if ( preferringService )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ( "com.renlavik.radioetnoromania.Radio168615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
                // Playlist was saved, but we don't need to do anything.
            }
            else if ( "com.renlavik.radioetnoromania.Radio168615.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // Only an expanding error needs handling, to stop the refresh animation; valueOf
                // throws on a status name it does not know.
                String status = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Hands a newly loaded playlist to the audio service, keeping the track that is currently selected there. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites playlist already refers to newPlaylist, so the matches test below
        // compares the service's list with the new one.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if ( oldPlaylist != null )
            {
                Playlist.prepare();
                if ( ! oldPlaylist.matches(playlist) )
                {
                    // A service holding a different playlist is left untouched: the return skips
                    // setPlaylist too.
                    if ( ! oldPlaylist.isSameAs(newPlaylist) )
                        return;
                    // A player is already playing, so just get the current item.
                    int old_index = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the item the service is
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri. Example: a reload that moved the playing track from
                    // row 2 to row 5 selects row 5.
                    if (old_index == -1 || !AudioItem.areSame(oldPlaylist.getItem(old_index), audioService.getCurrentItem())) {
                        // We don't know what track is playing, so match the old item with an item in
                        // the new playlist.
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            old_index = newPlaylist.indexOf(oldItem);
                            if (old_index == -1) {
                                // Match the URI.
                                old_index = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            old_index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(old_index))
                        newPlaylist.setCurrentIndex(old_index);
                }
                // The new list carries the service's playback state, which savePlaybackState later
                // stores by name.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, written by setPlaylistMode
     * and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode saved by setPlaylistMode comes first; without one, the playlist's, then the
     * service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        SharedPreferences prefs = getAudioPreferences();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws if a stored name is not a ShuffleMode.
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if ( playlist != null )
            {
                return playlist.shuffleMode;
            }
            if ( audioService != null )
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated mode changes update the message
     * in place instead of queueing several; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if ( toast == null ) {
                toast = Toast.makeText(Radio168615.this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's primary color; if no toolbar theme exists, controlColor
     * keeps its previous value. The parameter shadows the themeColor field, which is not changed
     * here. SRC_IN color filters recolor the play, pause and stop icons while keeping their
     * shapes, and the title and time texts take the same color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int current_theme = ThemeUtils.getThemeResId(Radio168615.this, R.attr.toolbar_theme);
            if (current_theme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio168615.this, current_theme));
                controlColor = themeColor;
            }
        } else {
            controlColor = themeColor;
        }
        // controlTint stays equal to controlColor when no toolbar theme exists.
        controlTint = controlColor;
        int current_theme2 = ThemeUtils.getThemeResId(Radio168615.this, R.attr.toolbar_theme);
        if (current_theme2 != 0) {
            controlTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(Radio168615.this, current_theme2), controlColor);
        }

        ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgPauseView = (ImageView) findViewById(R.id.pause);
        if (imgPauseView != null) {
            imgPauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtTrackTitle = (TextView) findViewById(R.id.track_title);
        if (txtTrackTitle != null) {
            txtTrackTitle.setTextColor(controlColor);
        }
        TextView txtTimeCurrent = (TextView) findViewById(R.id.time_current);
        if (txtTimeCurrent != null) {
            txtTimeCurrent.setTextColor(controlColor);
        }

        ImageView imgStopView = (ImageView) findViewById(R.id.stop);
        if (imgStopView != null) {
            imgStopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Content of the track info dialog, filled by setTrackInfo and saved to and restored from the
     * bundle, so the dialog reappears unchanged after recreation; trackInfoView is the dialog's
     * inflated layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Result entry for a finished info fetch: clears the task fields at once and posts the dialog
     * switch through handler, so the dialog calls run on the main thread whichever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem fullaudio, final AudioResult info) {
        metadataTask = null;
        pendingTrackItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so the progress dialog is not restored
                    // after a recreation.
                    removeDialog(MENU_GETTING_TRACK_INFO);
                    setTrackInfo(fullaudio, info);
                    // A new result starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(MENU_INFO_MSG2);
                    isDifferentFromLastHtml(fullaudio.uri);
                }
            });
        }
    }

    /** Fills the track info dialog fields from the item and its stream metadata. */
    private void setTrackInfo(AudioItem fullaudio, AudioResult info) {
        // info is compared with the empty sentinel by identity. Example: title Station and song
        // Tune give Station, a blank line, then Tune; the status line reads online for any
        // non-zero status, and five metadata lines follow, the last without a trailing separator.
        String shoutcastInfo;
        if ( info != null && info != AudioResult.empty() ) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? fullaudio.title + newline + newline + info.getSongTitle() : fullaudio.title;
            String shoutcastStatus = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String shoutcastCurrentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String shoutcastPeakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String shoutcastMaxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String shoutcastBitrate = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcastInfo = "";
            shoutcastInfo += shoutcastStatus + newline;
            shoutcastInfo += shoutcastCurrentListeners + newline;
            shoutcastInfo += shoutcastPeakListeners + newline;
            shoutcastInfo += shoutcastMaxListeners + newline;
            shoutcastInfo += shoutcastBitrate;
        } else {
            // No metadata available for this track.
            trackInfoTitle = fullaudio.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blank here, so onPrepareDialog hides those three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = fullaudio.description;
    }

    /**
     * False for a null uri; otherwise true unless the uri equals lastBadHtml, so a null
     * lastBadHtml gives true.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service to resolve the path; a null or empty name gives false without
     * touching the file system.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /** Builds the share text for a track: title with artist, album and year, plus the link if it may be shared. */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: title Song with artist A and year 1999 gives Song (A, 1999); album B
                // and year 1999 without artist give Song (B, 1999); only the year gives Song
                // (1999); with none of the three the title stays bare.
                if ( hasArtist || hasAlbum || hasYear ) {
                    String details = title + " (";
                    if ( hasArtist ) {
                        details = details + artist;
                        if ( hasAlbum )
                            details = details + ", " + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    } else if ( ! hasAlbum ) {
                        if ( hasYear )
                            details = details + year;
                    } else {
                        details = details + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // When the item has a url, a space and its uri are appended to the title.
                label = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the bare uri becomes the label, whatever hasUrl says.
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 )
                    label = item.uri;
            }
        }
        // Wraps the label in the listening-to text; an empty label gives an empty result, so the
        // callers fall back to the app label.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or an outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * bundle.
     */
    private void setTrackTitle(String trackname) {
        statusText = trackname;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(trackname);
    }

    /**
     * Throws for any type other than the three RingtoneManager constants, the only values its
     * callers pass.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String typeLabel;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio; the first failure shows a long toast and returns. Passing all,
     * the work goes to SetRingtoneService, given the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if ( ! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )  // The media isn't mounted.
        {
            String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if ( playlist != null )
        {
            // An invalid index gives null and the could-not-get-item message.
            AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
            if ( item != null )
            {
                if ( item.type.isLiveStream() )
                {
                    String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
                    String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed without a phone radio; only ringtones
                // are refused.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start service to save the ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily; without one the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * The index is set on the activity's playlist first, so even a failed prepare leaves the right
     * selection. Nothing else happens without an adapter item or a service.
     */
    private void playTrackAt(int i)
    {
        // Set the playlist in advance of selecting a track, in case there's a prepare error, at least
        // we have the correct playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        // The adapter item is fetched only to confirm the row exists before the service is asked
        // to play.
        PlaylistAdapter recyclerAdapt = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newAudioItem = (recyclerAdapt != null) ? recyclerAdapt.getItem(i) : null;
        if (newAudioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, Radio168615.this, audioService.getClass());
            audioIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", i);
            startService(audioIntent);
            // Clearing the title view makes the next updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;
            // If not yet bound, the play intent itself is used to bind and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed at once.
            if ( ! serviceBound )
            {
                bindRequested = true;
                bindService(audioIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Fixed analytics type and title for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio168615_activity_title);
    }

    // Saves and restores
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Only flags that a retained configuration change is underway; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
        // audio_main provides the list, the control stub and the ad container used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys written here must match the reads in onCreate; the scroll offset is read from the
        // dialog only while it is showing, and otherwise no offset is written.
        super.onSaveInstanceState(outState);

        if ( pendingTrackItem != null )
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if ( scroller != null )
            {
                int scrollY = scroller.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY",scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // Setup order: inflate and wire the controls, set up the list, restore saved state, read
        // the launch intent, obtain the playlist directly or through the playlist manager, and
        // finally apply the theme colors to the views that now exist.
        super.onCreate(bundle);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio168615_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null )
        {
            // The stub is replaced by the radio control layout; NO_ID lets the inflated root keep
            // its own id, and a failed inflation hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if ( stub.inflate() == null )
                stub.setVisibility(View.GONE);
        }

        // Each button is wired only if the inflated layout contains it.
        if ( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null )
            playButton.setOnClickListener(this);
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);
        if ( stopButton == null )
            stopButton = (ImageButton)findViewById(R.id.stop);
        if ( stopButton != null )
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // skips relaying itself out.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( themeColor == -1 )
            themeColor = AppLabels.getLabelId(this);

        // True when the info dialog was showing or a fetch was running, in which case the playlist
        // load below uses 0 instead of the one-day limit.
        boolean trackInfoPending;
        if ( bundle != null )
        {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if ( pendingTrackItem != null )
                trackInfoPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restores the title text at once.
            if ( statusText != null )
                setTrackTitle(statusText);
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if ( intent != null )
        {
            // Read only on a fresh start, so a rotation does not trigger the same autoplay again.
            autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // Example: launched from a notification, fromNotification is true and the first track is
        // not played; a start restored from a bundle gives no autoplay either.
        autoPlayPending = bundle == null && ! fromNotification;

        // If the manager is not already running, this activity decides how to get the playlist; if
        // it is, the playlist arrives later by broadcast.
        if ( ! Radio168615_PlaylistManager.isRunning(this) )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio168615_track_types, R.array.Radio168615_track_files);
            if ( playlistExpandable )
            {
                // The refresh entry is offered, and a saved playlist up to 86400000 ms old is
                // accepted, that is 24 × 60 × 60 × 1000, one day.
                needRefresh = true;
                // Accept a saved playlist up to one day old, unless track info is being restored.
                loadPlaylist(! showingTrackInfo && ! trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable tracks are built synchronously from the resource arrays and shown
                // at once, with the same name, source, modes and id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio168615/radio_playlist_387867_389039_168615";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio168615_track_files,
                        R.array.Radio168615_track_titles, R.array.Radio168615_track_descriptions,
                        R.array.Radio168615_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flags are recomputed; after a recreation they came
            // from the bundle. A running expansion resumes the refresh animation.
            if ( bundle == null )
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio168615_track_types, R.array.Radio168615_track_files);
            if ( Radio168615_PlaylistManager.isExpanding(this) )
                startRefreshAnimation();
        }

        // Volume keys then adjust the music stream even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( defaultDisplay != null )
            displayRotation = defaultDisplay.getRotation();

        // -1 derives the control colors from the toolbar theme until a palette swatch arrives.
        applyThemeColor(-1);
    }

    //region Dialogs

    static final int MENU_INFO_MSG2 = 2;            // track info dialog (custom dialog)
    /**
     * Ids for the managed dialogs created by onCreateDialog and filled by onPrepareDialog.
     */
    static final int MENU_GETTING_TRACK_INFO = 3;   // progress dialog for getting audio track info

    /** Called to create the dialog specified by the id value. */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The info dialog keeps its inflated layout in trackInfoView for onPrepareDialog and
        // onSaveInstanceState, and both its OK button and a cancel clear showingTrackInfo.
        Dialog dialog = null;
        switch( id )
        {
            case MENU_INFO_MSG2:
            {
                LayoutInflater inflater = LayoutInflater.from(Radio168615.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new
                                DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new
                                                     DialogInterface.OnCancelListener()
                                                     {
                                                         public void onCancel(DialogInterface dialog)
                                                         {
                                                             showingTrackInfo = false;
                                                         }
                                                     }).create();
                break;
            }

            case MENU_GETTING_TRACK_INFO:
            {
                // The indeterminate progress dialog shown during a fetch; cancelling it cancels
                // the running task and removes the dialog, and does nothing when no task is
                // running.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogif) {
                        if ( metadataTask != null ) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(MENU_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private static String getEventPrefix() {
        // Gives radio_event: Radio lowercased, plus the suffix.
        String pre = "Radio";
        pre = pre.toLowerCase() + "_event";
        return pre;
    }

    /** Called to "thaw" re-creatable dialogs. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog, including dialogs restored after recreation; for the progress
        // dialog this is where the fetch actually starts.
        super.onPrepareDialog(id, dialog);

        if (id == MENU_INFO_MSG2)
        {
            // Each section of the info dialog, made of heading, divider line and text, is shown
            // only for a non-empty value and otherwise hidden with GONE, so empty sections take no
            // space.
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView view;
                View labelView;
                View line;

                // Title
                view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( view != null )
                {
                    String msg = trackInfoTitle;
                    if ( msg == null || msg.length() == 0 )
                    {
                        // A missing title falls back to a placeholder message.
                        msg = getString(R.string.track_has_no_title);
                    }
                    view.setText(msg);
                }

                // Artist
                labelView = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( labelView != null )
                        labelView.setVisibility(View.VISIBLE);
                    if ( line != null )
                        line.setVisibility(View.VISIBLE);
                    if ( view != null )
                    {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( labelView != null )
                        labelView.setVisibility(View.GONE);
                    if ( line != null )
                        line.setVisibility(View.GONE);
                    if ( view != null )
                        view.setVisibility(View.GONE);
                }

                // Album
                labelView = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( labelView != null )
                        labelView.setVisibility(View.VISIBLE);
                    if ( line != null )
                        line.setVisibility(View.VISIBLE);
                    if ( view != null )
                    {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( labelView != null )
                        labelView.setVisibility(View.GONE);
                    if ( line != null )
                        line.setVisibility(View.GONE);
                    if ( view != null )
                        view.setVisibility(View.GONE);
                }

                // Year
                labelView = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( labelView != null )
                        labelView.setVisibility(View.VISIBLE);
                    if ( line != null )
                        line.setVisibility(View.VISIBLE);
                    if ( view != null )
                    {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( labelView != null )
                        labelView.setVisibility(View.GONE);
                    if ( line != null )
                        line.setVisibility(View.GONE);
                    if ( view != null )
                        view.setVisibility(View.GONE);
                }

                // Shoutcast
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( labelView != null )
                        labelView.setVisibility(View.VISIBLE);
                    if ( line != null )
                        line.setVisibility(View.VISIBLE);
                    if ( view != null )
                    {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( labelView != null )
                        labelView.setVisibility(View.GONE);
                    if ( line != null )
                        line.setVisibility(View.GONE);
                    if ( view != null )
                        view.setVisibility(View.GONE);
                }

                // Description
                labelView = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( labelView != null )
                        labelView.setVisibility(View.VISIBLE);
                    if ( line != null )
                        line.setVisibility(View.VISIBLE);
                    if ( view != null )
                    {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored in a post, after the description has
                        // been laid out and the scroll range is known.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scroller != null )
                        {
                            scroller.post(new Runnable() {
                                              public void run() {
                                                  scroller.scrollTo(0, trackInfoScrollY);
                                              }
                                          });
                        }
                    }
                }
                else
                {
                    if ( labelView != null )
                        labelView.setVisibility(View.GONE);
                    if ( line != null )
                        line.setVisibility(View.GONE);
                    if ( view != null )
                        view.setVisibility(View.GONE);
                }
            }
        }
        else if ( id == MENU_GETTING_TRACK_INFO )
        {
            // Live streams fetch stream metadata unless the uri equals lastBadHtml, in which case
            // the dialog opens with an empty result. Other tracks read their info through
            // AssetFetchTask with a file descriptor for assets, or through HttpInfoTask with the
            // uri.
            final AudioItem track = pendingTrackItem;
            if ( track != null )
            {
                if ( track.type.isLiveStream() )
                {
                    if (isDifferentFromLastHtml(track.uri))
                    {
                        pendingTrackItem = track;
                        MetadataFetchTask.ResultListener listener = new Radio168615_TrackInfoResultListener(this, track);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{track.uri});
                    }
                    else
                    {
                        showTrackInfo(track, AudioResult.empty());
                    }
                }
                else
                {
                    pendingTrackItem = track;
                    TrackInfoCallback listener = new Radio168615_TrackInfoLoadedCallback(this, track);
                    // Asset paths are joined with the playlist folder when it is non-empty.
                    // Example: folder music and uri a.mp3 open music/a.mp3; an empty folder opens
                    // a.mp3.
                    if (track.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(listener);
                        metadataTask = assetTask;
                        try {
                            String file = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + file : file;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            // If the asset cannot be opened, the dialog shows only the item's own
                            // fields; the switch is posted so it runs after this prepare call
                            // returns.
                            if ( handler != null ) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A local file cannot be loaded.
                                        removeDialog(MENU_GETTING_TRACK_INFO);
                                        setTrackInfo(track, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(MENU_INFO_MSG2);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpInfoTask httpTask = new HttpInfoTask(listener);
                        metadataTask = httpTask;
                        httpTask.execute(new String[]{track.uri});
                    }
                }
            }
            else
            {
                // No track to fetch, for example after a cancel, so the progress dialog is removed
                // in a post.
                if ( handler != null )
                {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(MENU_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    //endregion dialogs

    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        // The mode is set on the activity's playlist and on the service's, which may be the same
        // instance, and stored so getPlaylistOrder prefers it from now on; commit writes
        // synchronously.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist sPlaylist = null;
        if ( Radio168615.this.audioService != null )
            sPlaylist = Radio168615.this.audioService.getPlaylist();
        if ( sPlaylist != null )
            sPlaylist.shuffleMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) { showToast(text); }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The service is updated through its setter before the local playlist, and the mode name
        // is stored as REPEAT_MODE in the same preferences.
        if (Radio168615.this.audioService != null)
            Radio168615.this.audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) { showToast(text); }
    }

    /**
     * Before Android 6.0 the answer is true; from 6.0 it is whatever Settings.System.canWrite
     * reports for this app.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Radio168615.this);
        }
        return result;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The request is stored before asking, because the answer comes back in onActivityResult
        // with request code 50; declining, cancelling or any other button clears it.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the system page for this app's write-settings grant.
                            intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For request 50 the grant is checked again rather than relying on resultCode; granted,
        // the stored request goes on to the storage permission check, otherwise it is dropped.
        // super still sees every result.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the same 1, 2 and 3 passed to requestPermissions, mapped to ringtone,
        // notification and alarm sound; other codes go to super. The pending request is cleared
        // afterwards in every case, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stored first because a runtime permission request answers later, in
        // onRequestPermissionsResult.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        int writePermission = ContextCompat.checkSelfPermission(Radio168615.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Example: with storage access granted and code 2, the row becomes the notification sound
        // at once and the pending request is cleared.
        if (writePermission == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1; permissionTrackIndex = -1;
        } else {
            // When the system says a rationale should be shown, the user confirms first and the
            // stored code becomes the permission request code; otherwise the request goes out
            // directly with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio168615.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1; permissionTrackIndex = -1;
                                break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio168615.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                                default:
                                    permissionRequestCode = -1; permissionTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1; permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio168615.this,
    				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, 0 when none is, for refreshPlaylistView to scroll
        // back to, plus the playlist's playback state name and current index, in this activity's
        // private preferences.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager for the saved JSON playlist no older than the given age; it answers
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168615.PlaylistManager.action.LOAD", null, Radio168615.this, Radio168615_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168615_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        // The save runs in the playlist manager service, so hand it the current playlist first.
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168615.PlaylistManager.action.SAVE", null, Radio168615.this, Radio168615_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168615_playlist.json");
        Radio168615_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager's static playlist with this activity's name, id and modes, built
        // without adding tracks here, then passes the four resource array ids for expansion and
        // asks for a save afterwards; the answer is PLAYLIST_EXPANDED or an ERROR status.
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168615.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168615_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio168615.this);
        expander.name = "Radio168615/radio_playlist_387867_389039_168615";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio168615_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168615_track_files);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168615_track_titles);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168615_track_descriptions);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168615_track_types);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168615_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation stops when the expanded playlist or an expanding error arrives.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // The first call installs a PlaylistAdapter with this activity as click and menu listener;
        // later calls only swap its playlist.
        if ( recyclerView == null ) return;
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio168615.this, Radio168615.this, Radio168615.this, playlist, R.layout.audio_list_row_radio168615));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row stored by savePlaybackState, or to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition ( listIndex );
        }

        // Mirrors the autoplay step of onServiceConnected, so whichever of the playlist and the
        // service arrives last starts it. Example: a stopped service and autoPlayTrack 3 play row
        // 3 and reset it to -1; a service paused on this playlist plays nothing but still clears
        // the request.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && ! isThisPlaylist ) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if ( ! autoPlayPending ) return;
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && ! isThisPlaylist ) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, the request is remembered in refreshAnimating and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            // Start once the menu item exists.
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears a deferred request too, so a later menu creation does not start the animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this playlist. The title is fetched only when its
        // view reference is null, as after onStop and playTrackAt; a playing service also starts
        // the once-a-second polling.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                String pos = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(pos);
                if ( audioService.isPlaying() && timeCurrentView != null )
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            } else {
                String pos = "0:00";
                setTimeText(pos);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Sets exactly one of play and pause visible: pause only when playing and the service
        // holds this playlist. Example: a service playing another playlist shows play.
        boolean thisPlaylist = (playing && isPlayingThisPlaylist());
        if ( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null )
            if (thisPlaylist) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null )
            if (thisPlaylist) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running fetch so its result does not reach a destroyed activity, and drops the
        // service reference; unbinding is done in onStop.
        if ( metadataTask != null )
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists need this: a finished expansion is run again, and a saved
        // playlist is reloaded with the one-day limit.
        if ( playlistExpandable )
        {
            AdManager.resume();
            PlaylistStatus status = Radio168615_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED )
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onPause()
    {
        // Saves scroll and playback state on every pause, so it is stored whether the activity is
        // rotated, left or finished.
        super.onPause();

        // Save activity state locally so it will restore with rotation or "back" button.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Play hands the playlist to the service and starts it at the current index, or 0 without
        // a playlist; pause and stop only send their actions, and all three need a bound service.
        if ( v != null ) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio168615.this, audioService.getClass());
                    playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( viewId == R.id.pause)
            {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, Radio168615.this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio168615.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Prev and next go to the service when it plays this playlist; otherwise only the
                // local selection moves and the rows are redrawn.
                boolean isThis = isPlayingThisPlaylist();
                if (isThis) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, Radio168615.this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio168615.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (viewId == R.id.next)
            {
                boolean isThis = isPlayingThisPlaylist();
                if (isThis) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, Radio168615.this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio168615.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getPlaylistOrder();
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, and SEQUENTIAL switches
                // to SHUFFLE, each with a toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(mode, text);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(mode, text);
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Starts from the playlist's current mode, or from OFF without one.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get player type preference.
        playerType = PodcastPreferences.getPlayerType(Radio168615.this);

        // Binding with the START action and BIND_AUTO_CREATE creates the service while bound; the
        // requested flags keep a second onStart from binding again before the connection arrives.
        if ( ! serviceBound && ! bindRequested )
        {
            bindRequested = true;
            Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, Radio168615.this, AudioService.class);
            intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if ( ! cacheBound && ! cacheBindRequested )
        {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Events from the AudioService.
        if ( audioServiceReceiver == null )
        {
            // Each receiver is registered once, guarded by its null field, and cleared in onStop
            // so the next onStart registers it again; LocalBroadcastManager delivers only
            // broadcasts sent inside this app.
            filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }

        if ( ringtoneReceiver == null )
        {
            filter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if ( radioPlaylistReceiver == null ) {
            filter = new IntentFilter("com.renlavik.radioetnoromania.Radio168615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168615.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            radioPlaylistReceiver = new PlaylistManagerReceiver();
            if (radioPlaylistReceiver != null)
                localBroadcast.registerReceiver(radioPlaylistReceiver, filter);
        }

        // Refreshes the controls in case the service is already connected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if ( playlistExpandable && ! Radio168615_PlaylistManager.isSaving(this) )
        {
            savePlaylist();
        }

        // The cache sync is cancelled before unbinding, since it reads the cache service.
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when connected or merely requested, then resets both flags so onStart binds
        // anew.
        if (serviceBound || bindRequested) {
            unbindService( playlistConnection );
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService( cacheConnection );
            cacheBound = false;
            cacheBindRequested = false;
        }

        if ( audioServiceReceiver != null )
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( radioPlaylistReceiver != null ) {
            localBroadcast.unregisterReceiver(radioPlaylistReceiver);
            radioPlaylistReceiver = null;
        }

        // Dropping these references makes the views be looked up again and the title fetched again
        // after a restart.
        trackTitleView = null;
        progressSeekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Names of the parent activity classes, from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()    {    return getResources().getStringArray(R.array.activity_000_classes);    }

    /**
     * Parent navigation depends on the theme checker matching material.
     */
    @Override
    protected boolean isParentReachable() { return andromoHelper.check(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onDelayedAdLoad()
    {
        // A delayed ad load places the banner in the same container as onCreate.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int vibrantTextColor)
    {
        // -1 means no swatch: the control bar keeps its background, and a text color of -1 makes
        // applyThemeColor derive colors from the toolbar theme.
        if ( vibrantSwatchColor != -1 )
        {
            toolbarColor = vibrantSwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if ( controls != null ) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(vibrantTextColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // With shareVisible the share entry is shown on the toolbar with its icon, otherwise
        // removed; the refresh entry stays only while needRefresh is set, and a start request made
        // before the menu existed is replayed here.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if ( shareVisible )
        {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null )
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null )
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if ( needRefresh )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( refreshAnimating )
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        // Repeat entries count as handled only with a playlist; unhandled items go to super.
        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String shareString = "";
                // Share text comes from the service's now-playing text plus the current item's
                // uri, or else from the playlist's current item, and falls back to the app label.
                // Example: now playing Tune with a url item gives the listening-to text for Tune,
                // a space and the uri.
                if ( audioService != null && audioService.hasTrack() )
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track)) )
                        shareString = getString(R.string.listening_to, nowPlaying);
                    AudioItem current = audioService.getCurrentItem();
                    if ( current != null && current.hasUrl() )
                    {
                        if ( shareString.length() > 0 )
                            shareString = shareString + " ";
                        shareString = shareString + current.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    shareString = buildTrackLabel(playlist.getCurrentItem());
                }
                String text = shareString.length() == 0
                        ? getString(R.string.listening_to, AppLabels.getLabel(Radio168615.this, themeColor)) : shareString;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop from the menu sends the same stop action as the button.
                if ( audioService != null )
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if ( ! handled )
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position and the group id the action, as set in
        // onCreateTrackContextMenu; an id of -1 is not a track entry.
        int position = item.getItemId();

        if ( position == -1 )
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if ( groupId == 6 )
        {
            // Track info
            if ( playlist != null ) {
                // Track info sets the pending item and shows the progress dialog, whose
                // onPrepareDialog starts the fetch.
                AudioItem infoTrack = playlist.getItem(position);
                if ( infoTrack != null ) {
                    infoTrack.type.isLiveStream();
                    pendingTrackItem = infoTrack;
                    showDialog(MENU_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch ( groupId )
        {
            case 1:
                // Each sound entry first needs the write-settings grant, then the storage
                // permission; both paths remember the code and row.
                if ( ringtoneAllowed ) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if ( notificationAllowed ) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if ( alarmAllowed ) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            case 4:
                if ( shareAllowed )
                {
                    Intent intent = null;

                    // The share text for a row falls back to the app label when the row has
                    // neither title nor uri.
                    if ( playlist != null ) {
                        AudioItem sharedTrack = playlist.getItem(position);
                        if ( sharedTrack != null )
                        {
                            String shareString = buildTrackLabel(sharedTrack);
                            if ( shareString.length() == 0 )
                                shareString = getString(R.string.listening_to, AppLabels.getLabel(Radio168615.this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else
                        {
                            Toast.makeText(Radio168615.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio168615.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if ( intent != null ) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download and play when done.
                if (playlist != null) {
                    // Download and then autoplay: the PLAY intent carries the row, player type,
                    // playlist id, manager prefix, title and a PendingIntent that starts a load of
                    // the saved playlist, and is wrapped in a PendingIntent passed along with the
                    // download.
                    AudioItem trackToDownload = playlist.getItem(position);
                    if (trackToDownload != null && trackToDownload.isDownloadable() && !trackToDownload.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep PendingIntents for different
                        // downloads apart, since the system reuses one whose request code and
                        // intent match.
                        int notifyEndId = IdGenerator.next();
                        Playlist autoplayPlaylist = playlist;
                        String title = trackToDownload.title;
                        Intent action = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);
                        action.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", position);
                        action.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                        if (autoplayPlaylist != null) { action.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", autoplayPlaylist.id); }
                        action.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio168615_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            action.putExtra("com.renlavik.radioetnoromania.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio168615_PlaylistManager.createLoadIntent(this, "Radio168615_playlist.json");
                        action.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, notifyEndId, action, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound it is called directly; otherwise an
                            // explicit DOWNLOAD start intent carries the same uri, autoplay flag
                            // and PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackToDownload.uri, false, true, autoplayIntent);
                            } else {
                                String uri = trackToDownload.uri;
                                Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", uri);
                                intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                                intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            case 12:
                // Download only.
                if (playlist != null) {
                    // Download only, the same way but without autoplay.
                    AudioItem trackToCache = playlist.getItem(position);
                    if (trackToCache != null && trackToCache.isDownloadable() && !trackToCache.type.isLiveStream()) {
                        String uri = trackToCache.uri;
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(uri);
                        } else {
                            Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", uri);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackToCancel = playlist.getItem(position);
                    if (trackToCancel != null) {
                        audioCacheService.cancelDownload(trackToCancel.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Both entries play the row as a tap does.
                playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only when the row is the service's current track in this
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, Radio168615.this, audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, Radio168615.this, audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                break;

            case 18:
                // Resets the row's cache size to 0; when the row is the one playing, playback
                // stops first. The rows are redrawn after either reset.
                if (audioService != null && playlist != null) {
                    boolean wasReset = false;
                    if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if ( audioCacheService != null ) audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        wasReset = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        wasReset = true;
                    }

                    if ( wasReset )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    // Deletes the cached copy of the row, directly or by a DELETE start intent.
                    AudioItem itemToDelete = playlist.getItem(position);
                    if (itemToDelete != null) {
                        String selectedUri = itemToDelete.uri;
                        // To delete from cache.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedUri);
                        } else {
                            Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", selectedUri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Known groups that leave the switch by break also return true.
        return true;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
    {
        // Entries are added only for a valid row; the group id names the action and the item id
        // carries the position, which onContextItemSelected decodes. The ringtone entry also needs
        // a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ( ringtoneAllowed && hasPhoneService())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if ( notificationAllowed )
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if ( alarmAllowed )
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if ( shareAllowed )
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
}
