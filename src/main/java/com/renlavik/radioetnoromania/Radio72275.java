/*
 * Drives a radio playlist screen. The tracks are listed in a RecyclerView, playback runs through a
 * bound AudioService, and a bound AudioCacheService keeps each row's cache state in step. The
 * playlist is built straight from resource arrays, or, when those arrays mark it as expandable, it
 * is loaded, expanded and saved by Radio72275_PlaylistManager, which reports back through local
 * broadcasts. onStart binds both services and registers the receivers, and onStop undoes all of
 * it. The one-shot auto-play request is used up by whichever of refreshList or the service
 * connection sees both a playlist and a service first. Track details come from background fetch
 * tasks whose results land in the trackInfo fields; dialog 2 shows them and dialog 3 shows
 * progress while they load.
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
import android.content.res.Resources;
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
import java.util.Observable;
import java.util.Observer;

// *****************************************
// This is the Audio Stream activity class
//
// *****************************************
public class Radio72275 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Background colour of the controls, taken from the toolbar swatch in onToolbarSwatchReady. It
     * stays unset when no swatch arrives.
     */
    private int toolbarColor;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * The same pair of flags for the cache service connection, set in onStart and cleared in
     * onStop in the same way.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy.
     * onServiceDisconnected clears serviceBound but keeps this reference, so most code checks this
     * field for null rather than the flag.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it when the field is null, and onStop unregisters it and sets the field back
     * to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation, started each time the cache service connects. onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    private static boolean enabled = true;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved across recreation, restored by a
     * posted scrollTo, and reset to 0 whenever fresh details are shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. It is filled by setTrackInfo or by the helper classes
     * at the end of the class and saved in the instance state bundle; a null or empty field hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog is up. A non-null value
     * after restore means a fetch was in flight. It is cleared when the result is shown or the
     * fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running detail fetch. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last live-stream URL whose metadata lookup came back null or empty; isNewStatus compares
     * against it so that stream is not queried again. It is volatile so a write from another
     * thread is seen by the main thread, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the playlist manager must expand. It
     * decides whether onStop saves, whether onRestart reloads, and whether the refresh action is
     * offered.
     */
    private boolean playlistIsExpandable;
    /**
     * One-shot request to start the first track once both the playlist and the audio service are
     * present. It is set only on a fresh start not coming from a notification, and cleared by
     * whichever of refreshList or onServiceConnected acts first.
     */
    private boolean autoPlayOnStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null until the options menu is created, and stays null when
     * refresh is not offered; showRefreshing and hideRefreshing animate it through its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can start the animation once the item is created. It is saved under the
     * key StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK button and cancel
     * listener clear it, and while it is set onCreate loads the saved playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may be swapped for the service's own instance in
     * onServiceConnected, or replaced by a playlist manager result; each time, the adapter and
     * possibly the service must be handed the new object.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader trackInfoDialogHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Static, so every instance of the activity shares one checker for isParentReachable.
     */
    private static ThemeChecker parentChecker = new ThemeChecker();
    /**
     * Resource id of the app label, used for the fallback share text. It is looked up once in
     * onCreate; -1 means not yet looked up.
     */
    int appLabelId = -1;
    /**
     * A sound request waiting on a permission answer: the menu group type (1 ringtone, 2
     * notification, 3 alarm) and the track index. -1 means nothing is pending, and every path that
     * ends the request resets both fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from the podcast preferences on every onStart.
     */
    private PlayerType podcastPreferences = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, and it is compared with the
     * no-track string to decide whether a stop or a late title update should blank the title.
     */
    private String statusText;
    /**
     * Tint for the control icons and texts, and the accent derived from it; applyToolbarColors
     * recomputes both.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Which optional entries the track context menu offers. Only share is on by default.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; otherwise the item is
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time label. The blink runnable shows the label when this is true,
     * hides it when false, and then flips the value.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main thread. The track info code uses it to swap dialogs safely from result
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation; -1 if no display was found.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent under AutoPlayTrack; -1 means none. It takes
     * precedence over autoPlayOnStart and is reset to -1 once acted on.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reconciles each playlist row's cache record with the files on disk and with what the audio
     * service is playing, off the main thread. doInBackground returns true when it changed any
     * record, and onPostExecute then redraws the list. The activity field must be set before
     * execute, as audioCacheServiceConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio72275 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            // Set whenever a record is changed, so the list is redrawn only when something
            // actually moved.
            boolean ret_val = false;
            // Snapshots taken once, so the loop works on one playlist and one service even if the
            // activity's fields are replaced meanwhile.
            Playlist curPlaylist = activity.playlist;
            AudioService curService = activity.audioService;

            if (curPlaylist != null && activity.audioCacheService != null) {
                // With caching off, every cached flag is cleared; with auto-download on, queued
                // items are started.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // Iterate through playlist items, updating their cache items as necessary
                if (curService != null) {
                    // If the service plays another playlist, playingItem is the empty item, so no
                    // row counts as playing and stale PLAYING or STREAMING states are reset.
                    boolean playingThisPlaylist = curPlaylist.isSameAs(curService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? curService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = curPlaylist.size();

                    // The loop also ends early once the task is cancelled, as onStop does.
                    for (int n = 0; n < playlistSize && !isCancelled(); n++) {
                        AudioItem item = curPlaylist.getItem(n);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean itemIsPlaying = item.isSameAs(playingItem);
                            // Only items the cache service reports as downloaded have a record to
                            // reconcile; the playing-state update below still runs for the others.
                            if (activity.audioCacheService.isDownloaded(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

                                // A flagged item stays flagged only while caching is on and its
                                // file exists. For example, with caching turned off the flag is
                                // cleared even though the file is still on disk.
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.isCachedFile(cacheItem.fileName))) {
                                        // remove cache flag
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        ret_val = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        // set status back to the default
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    ret_val = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState status = cacheItem.state;

                                // Starting a download does not set ret_val, so it alone does not
                                // redraw the list. Live streams and non-downloadable items simply
                                // stay queued.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // the item is waiting in the download queue, start downloading it
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !itemIsPlaying)) {
                                    // the item is not currently playing, so reset its status to STOPPED
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    ret_val = true;
                                }
                            }
                            // If the item is currently playing, its status should be reflected in its cache status as well
                            if (playingThisPlaylist && itemIsPlaying) {
                                // The playing item's record mirrors the service: STREAMING or
                                // PLAYING while it plays, PAUSED while it is paused. When the
                                // service is neither, the record is left as it is and no change is
                                // counted.
                                if (curService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(itemUrl,
                                            curService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!curService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                }
                                ret_val = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag is reconciled. Queued, playing and
                    // paused states are left alone.
                    int playlistSize = curPlaylist.size();

                    for (int n = 0; n < playlistSize && !isCancelled(); n++) {
                        AudioItem item = curPlaylist.getItem(n);

                        if (item != null) {
                            String itemUrl = item.uri;

                            if (activity.audioCacheService.isDownloaded(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

                                if (cacheItem.cached) {
                                    if (keepCached && activity.isCachedFile(cacheItem.fileName)) {
                                        continue; // item is still cached, we leave it alone
                                    }
                                    // remove cache flag
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                } else {
                                    // Unflagged items that are not in DOWNLOADED state are skipped
                                    // without counting a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        // set status back to the default
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                ret_val = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask type passes the result to onPostExecute as an
            // Object.
            return new Boolean(ret_val);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arguments) {
            // Redraws only when records changed, the task was not cancelled, and the list view
            // exists.
            Boolean boolean_ = (Boolean) arguments;
            if (!isCancelled() && boolean_ &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapt = activity.recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the transport controls, title and elapsed time from the audio service's local
     * broadcasts. Every broadcast is ignored unless the service is playing this activity's
     * playlist, so another playlist's events never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra holds a PlaybackState constant name; valueOf throws if the
                    // extra is missing or is not one of the names.
                    String playbackStateValue = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                    intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateValue);

                    switch (playbackState) {
                        // On stop the progress resets and the title is blanked, unless the title
                        // already shows the no-track text.
                        case Stopped:
                            Radio72275.this.resetProgress();
                            Radio72275.this.updatePlayPauseButtons(false);
                            Radio72275.this.stopBlinking();
                            if (Radio72275.this.statusText != null && !Radio72275.this.statusText.equals(Radio72275.this.getString(R.string.no_track))) {
                                Radio72275.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio72275.this.updatePlaybackUi();
                            Radio72275.this.updatePlayPauseButtons(true);
                            Radio72275.this.stopBlinking();
                            break;
                        // A paused player keeps the pause visible by blinking the elapsed time.
                        case Paused:
                            Radio72275.this.updatePlayPauseButtons(false);
                            Radio72275.this.startBlinking();
                            break;
                        // While preparing, the title comes straight from the service and the
                        // progress restarts at 0:00.
                        case Preparing:
                            if (Radio72275.this.audioService != null) {
                                Radio72275.this.setTrackTitle(audioService.getNowPlayingText());
                            }

                            Radio72275.this.updatePlayPauseButtons(true);
                            Radio72275.this.stopBlinking();
                            if (Radio72275.this.seekBar != null) {
                                Radio72275.this.seekBar.setProgress(0);
                            }
                            Radio72275.this.setTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so they reflect the new state. This
                    // relies on recyclerView having been set in onCreate.
                    RecyclerView.Adapter adapter = Radio72275.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Position updates carry the playback position under SEEK_POSITION, defaulting
                    // to 0. The time label follows even when there is no seek bar.
                    if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Radio72275.this.seekBar != null) {
                            int seekPosn = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                            Radio72275.this.seekBar.setProgress(seekPosn);
                            Radio72275.this.setTimeText(TimeFormatter.format(seekPosn));
                        } else {
                            int seekPosn = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                            Radio72275.this.setTimeText(TimeFormatter.format(seekPosn));
                        }
                    } else {
                        // A missing or empty text shows the no-track string. A non-empty text is
                        // blanked while the service is stopped and the title is not the no-track
                        // string. For example, after Stopped cleared the title, statusText is
                        // empty, so a late title update is also replaced by an empty string.
                        if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String nowPlaying = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
                            if (nowPlaying == null || nowPlaying.length() == 0) {
                                nowPlaying = Radio72275.this.getString(R.string.no_track);
                            } else {
                                if (Radio72275.this.audioService != null && Radio72275.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio72275.this.statusText != null && !Radio72275.this.statusText.equals(Radio72275.this.getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                            Radio72275.this.setTrackTitle(nowPlaying);
                        } else {
                            if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)) {
                            } else {
                                // Errors replace the title with the service's message. A missing
                                // message leaves the title unchanged.
                                if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
                                    String errorMessage = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                                    if (errorMessage != null) {
                                        Radio72275.this.setTrackTitle(errorMessage);
                                    }
                                }
                            }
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
            } else {
                if ("com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Applies results from Radio72275_PlaylistManager. A loaded or expanded playlist replaces the
     * current one, a playlist that was not loaded triggers an expansion from the resource arrays,
     * and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced. The service should take the new list
                // only if it has none or is playing the list being replaced, so a different
                // playlist the user is listening to is left alone.
                boolean replacingList = Radio72275.this.audioService != null && (Radio72275.this.audioService.getPlaylist() == null || Radio72275.this.audioService.getPlaylist().isSameAs(Radio72275.this.playlist));
                // Loaded lists always start with repeat off and the saved or current shuffle mode.
                // getPlaylistMode runs before the field changes, so its fallback uses the old
                // list.
                Playlist.RepeatMode repeatMode = Radio72275.getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = Radio72275.this.getPlaylistMode();
                // The manager hands the result over through a static slot rather than the intent.
                // A null result leaves the current list in place.
                Playlist loadedPlaylist = Radio72275_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio72275.this.playlist = loadedPlaylist;
                    Radio72275.this.playlist.repeatMode = repeatMode;
                    Radio72275.this.playlist.shuffleMode = shuffleMode;
                    // This must follow the field assignment: syncPlaylistWithService compares the
                    // service's list against this.playlist, which is now the new list.
                    Radio72275.this.syncPlaylistWithService(Radio72275.this.playlist);

                    Radio72275.this.refreshList();
                    // The freshly loaded list is written straight back to the file through the
                    // manager.
                    Radio72275.this.savePlaylist();

                    if (replacingList) {
                        Radio72275.this.audioService.setPlaylist(Radio72275.this.playlist);
                        Radio72275.this.audioService.playerType = 3;
                    }
                    Radio72275.this.updatePlaybackUi();

                    // After a reload while paused, the blinking time is restarted because the UI
                    // was brought up to date again.
                    if (Radio72275.this.audioService != null && Radio72275.this.isPlayingThisPlaylist() && Radio72275.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio72275.this.startBlinking();
                    }
                }
            } else {
                if ("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // When no saved list was loaded, the list is rebuilt from the resource arrays
                    // through the manager.
                    Radio72275.this.expandPlaylist();
                } else {
                    if ("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same replacement as the loaded case, with two differences: the list is
                        // not saved here, because expandPlaylist already asks the manager to save
                        // after expanding, and the spinner is stopped even when no list came back.
                        boolean replacingList = Radio72275.this.audioService != null && (Radio72275.this.audioService.getPlaylist() == null || Radio72275.this.audioService.getPlaylist().isSameAs(Radio72275.this.playlist));
                        Playlist.RepeatMode repeatMode = Radio72275.getRepeatModeOff();
                        Playlist.ShuffleMode shuffleMode = Radio72275.this.getPlaylistMode();
                        Playlist loadedPlaylist = Radio72275_PlaylistManager.getLoadedPlaylist();
                        if (loadedPlaylist != null) {
                            Radio72275.this.playlist = loadedPlaylist;
                            Radio72275.this.playlist.repeatMode = repeatMode;
                            Radio72275.this.playlist.shuffleMode = shuffleMode;
                            Radio72275.this.syncPlaylistWithService(Radio72275.this.playlist);
                            Radio72275.this.refreshList();

                            if (replacingList) {
                                Radio72275.this.audioService.setPlaylist(Radio72275.this.playlist);
                                Radio72275.this.audioService.playerType = 3;
                            }
                        }
                        Radio72275.this.hideRefreshing();
                    } else {
                        if ("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusName = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                                if (statusName != null) {
                                    // valueOf throws if the extra is not a PlaylistStatus name.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                    switch (status) {
                                        // Only an expansion error stops the spinner; load and save
                                        // errors change nothing on screen.
                                        case ERROR_EXPANDING:
                                            Radio72275.this.hideRefreshing();
                                            break;
                                        case ERROR_LOADING:
                                        case ERROR_SAVING:
                                            break;
                                        default:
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

    // for audio service communication
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the bound service to return a ServiceBinder, and the service
            // object is then used directly rather than through IPC.
            Radio72275.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio72275.this.serviceBound = true;
            // With the service known, the controls catch up with its current state, and a paused
            // service on this list restarts the blinking.
            Radio72275.this.updatePlaybackUi();
            if (Radio72275.this.audioService != null && Radio72275.this.isPlayingThisPlaylist() && Radio72275.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio72275.this.startBlinking();
            }
            if (Radio72275.this.playlist != null && Radio72275.this.audioService != null) {
                // change the current playlist being played to this one... if it's different
                Playlist list = Radio72275.this.audioService.getPlaylist();
                // A service with no list or an empty list adopts this one without auto-play. A
                // service already on the same list lends its own instance to the activity and the
                // adapter, so both share one current index and state. A service on another list is
                // left untouched.
                if (list == null || list.size() == 0) {
                    // automatically set an empty playlist to this one
                    Radio72275.this.audioService.setPlaylist(Radio72275.this.playlist);
                    Radio72275.this.audioService.playerType = 3;
                    Radio72275.this.audioService.setAutoPlay(false);
                } else {
                    if (Radio72275.this.playlist.isSameAs(list)) {
                        Radio72275.this.playlist = list;
                        Radio72275.this.audioService.playerType = 3;
                        Radio72275.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio72275.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                }
                // start playing the right track if requested
                if (Radio72275.this.autoPlayTrackIndex >= 0) {
                    Radio72275.this.playTrack(Radio72275.this.autoPlayTrackIndex); // play the specifically requested track
                    Radio72275.this.autoPlayTrackIndex = -1;
                    Radio72275.this.autoPlayOnStart = false;
                } else {
                    if (Radio72275.this.autoPlayOnStart) {
                        boolean lists_match = Radio72275.this.playlist.isSameAs(Radio72275.this.audioService.getPlaylist());
                        if (Radio72275.this.audioService.isStopped() || Radio72275.this.audioService.isPaused() && !lists_match) {
                            Radio72275.this.playTrack(0); // play the first track
                        }
                        Radio72275.this.autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old service object
            // until onDestroy.
            Radio72275.this.serviceBound = false;
        }
    };

    // for audio cache service communication
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is selected and a load is requested before the sync task starts, and
            // the task needs audioCacheService to be set already.
            Radio72275.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio72275.this.cacheServiceBound = true;

            Radio72275.this.audioCacheService.switchCache("audio_cache.dat");
            Radio72275.this.audioCacheService.requestLoad("Radio72275_cache.dat");
            // Bring the rows' cache states in line with the cache.
            Radio72275.this.syncTask = new CacheSyncTask();
            // The task reads all state through this field, so it is assigned before execute.
            Radio72275.this.syncTask.activity = Radio72275.this;
            Radio72275.this.syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio72275.this.cacheServiceBound = false;
            Radio72275.this.trackInfoDialogHelper = null;
        }
    };
    // blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label between shown and hidden. Starting from blinkVisible
            // false, the first tick hides the label and the second shows it again.
            if (Radio72275.this.timeCurrentView != null) {
                Radio72275.this.timeCurrentView.setVisibility(Radio72275.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio72275.this.blinkVisible = !blinkVisible;
            }
        }
    });
    // used to update slider as track progresses
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position from the service and reposts itself every 1000 ms while the
            // service is playing, so the loop ends by itself on pause or stop. A position of -1
            // means there is none, and the label then shows 0:00.
            if (Radio72275.this.audioService != null) {
                if (Radio72275.this.seekBar != null) {
                    int position = Radio72275.this.audioService.getPosition();
                    if (position != -1) {
                        Radio72275.this.seekBar.setProgress(position);
                        Radio72275.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio72275.this.seekBar.setProgress(position);
                        Radio72275.this.setTimeText("0:00");
                    }
                    // update every second while playing
                    if (Radio72275.this.audioService.isPlaying()) {
                        Radio72275.this.seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    // Without a seek bar, the time label carries the repost instead.
                    int position = Radio72275.this.audioService.getPosition();
                    if (position != -1) {
                        Radio72275.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio72275.this.setTimeText("0:00");
                    }
                    if (Radio72275.this.audioService.isPlaying()) {
                        Radio72275.this.timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // Content layout declaration
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Define if this activity has a toolbar
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72275_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Activity type reported to analytics
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a reference to local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72275_activity_title);

        // Initialize playback control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated once. setInflatedId(View.NO_ID) leaves the inflated view
        // without a new id.
        if (stub != null) {
            // The stub is replaced by the radio_controls layout. If inflation returns nothing, the
            // stub is hidden instead.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() != null) {
            } else {
                stub.setVisibility(View.GONE);
            }
        }
        // The transport buttons exist only after the stub is inflated, so they are looked up here
        // and again lazily in updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Playlist adapter activity
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // A fixed size lets the RecyclerView skip measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label is looked up once and reused for every share text.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // Restore state if applicable
        boolean trackInfoPending = false;

        // The restored keys match those written in onSaveInstanceState. A restored
        // pendingTrackInfoItem also counts as track info pending, which lifts the age limit on the
        // saved playlist below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true; // track info was being fetched
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Reapplying the restored title keeps the screen text until the service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner that was running before recreation is resumed once the menu is rebuilt.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // AutoPlayTrack asks for a specific track; fromNotification suppresses the first-track
            // auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A non-null savedInstanceState or a notification launch disables the first-track
        // auto-play.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Populate adapter, but only if the playlist isn't in the process of loading or expanding
        if (!Radio72275_PlaylistManager.isLoadingOrExpanding(this)) {
            // A saved expandable list is accepted if it is at most 86400000 ms (24 hours) old, or
            // at any age while track info is pending. A non-expandable list is built directly from
            // the four resource arrays and shown at once.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio72275_track_types, R.array.Radio72275_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Load the saved playlist, accepting any age while track info is shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander initPlaylist = new Playlist.PlaylistExpander(this);
                initPlaylist.name = "Radio72275/radio_playlist_387867_389039_72275";
                Playlist.PlaylistExpander resourcePlaylist = initPlaylist.addTracks(this, R.array.Radio72275_track_files,
                        R.array.Radio72275_track_titles, R.array.Radio72275_track_descriptions,
                        R.array.Radio72275_track_types);
                resourcePlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
                resourcePlaylist.shuffleMode = getPlaylistMode();
                resourcePlaylist.repeatMode = Playlist.RepeatMode.OFF;
                resourcePlaylist.id = getClass().getName();
                playlist = resourcePlaylist.build();
                refreshList();
            }
        } else {
            // While the manager is already busy, its results arrive later through
            // PlaylistManagerReceiver. On a fresh start the flags are computed here; otherwise
            // they were restored from the bundle.
            if (savedInstanceState == null) {
                // Started Activity programmatically, so compute the current settings
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio72275_track_types, R.array.Radio72275_track_files);
            }
            // showRefreshing only sets refreshInProgress here, because the menu does not exist
            // yet; onCreateOptionsMenu starts the animation.
            if (Radio72275_PlaylistManager.isExpanding(this)) {
                // Show spinning refresh button
                showRefreshing();
            }
        }

        // The hardware volume keys then adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load advertising if configured
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no app bar colour yet, so theme colours are used until onToolbarSwatchReady
        // supplies one.
        applyToolbarColors(-1);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play always hands this list to the service, even if the service was playing
                // another one. It starts at the list's current index, or at 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioPlayIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioPlayIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                    startService(audioPlayIntent);
                    getStatusActionName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioPauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list. Otherwise only
                // the local index moves and the rows are redrawn, and with no list a toast reports
                // it.
                if (isPlayingThisPlaylist()) {
                    // Send command to audio service
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Change the list, but it won't be applied until audio service comes in
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist, so report this
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        // Send command to audio service
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Change the list, but it won't be applied until audio service comes in
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // No playlist, so report this
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (id == R.id.indicator_shuffle) {
                        // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved
                        // or current mode, with a toast as feedback.
                        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        } else {
                            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                    } else {
                        if (id == R.id.indicator_repeat) {
                            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A
                            // missing playlist or mode counts as OFF, so the first press then
                            // selects ONE_TRACK.
                            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeOff()) {
                                case ALL_TRACKS:
                                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                    break;
                                case OFF:
                                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                    break;
                                case ONE_TRACK:
                                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        podcastPreferences = PodcastPreferences.getPlayerType(this);

        // Start connecting the audio service
        if (!serviceBound && !serviceBindRequested) {
            // BIND_AUTO_CREATE creates the service if needed. The requested flag stops a second
            // bind while this one is pending.
            serviceBindRequested = true;
            Intent audioStartIntent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
            audioStartIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            bindService(audioStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up and receive audio broadcasts
        if (audioServiceReceiver == null) {
            // Receivers are created and registered only when absent, so repeated starts without a
            // stop do not register twice.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Receive results from the set ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        // Receive results from the playlist manager service
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Brings the controls up to date in case the service is already bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless saving or expanding is already underway
        if (playlistIsExpandable && !Radio72275_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Wind down background processes
        if (syncTask != null) {
            // Cancelling with interruption also ends the sync loop at its next isCancelled check.
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bound or requested connection is unbound. Both flags are reset so that the next onStart binds
        // again.
        if (serviceBound || serviceBindRequested) {
            // A bind that is still pending must be unbound too, which is why the requested flag
            // counts here.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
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

        // Break dependency between UI items and the Activity
        trackTitleView = null;
        // The cached views are dropped so they are looked up again later. hideRefreshing also
        // forgets any deferred spinner request.
        seekBar = null;
        hideRefreshing();
    }

    /**
     * Builds the analytics event name, radio_event.
     */
    private static String getStatusActionName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Create the audio playlist
    private void expandPlaylist() {
        // The manager receives, through its static slot, a playlist carrying only its name,
        // source, shuffle mode, repeat off and id; the intent carries the four resource array ids
        // and the file name. It is asked to save after expanding, and PLAYLIST_EXPANDED delivers
        // the result to PlaylistManagerReceiver.
        Context context = this.getApplicationContext();
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.action.EXPAND", null, context, Radio72275_PlaylistManager.class);
        Playlist.PlaylistExpander initPlaylist = new Playlist.PlaylistExpander(this);

        initPlaylist.name = "Radio72275/radio_playlist_387867_389039_72275";
        initPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
        initPlaylist.shuffleMode = getPlaylistMode();
        initPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        initPlaylist.id = getClass().getName();

        Radio72275_PlaylistManager.setLoadedPlaylist(initPlaylist.build());
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72275_track_files);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72275_track_titles);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72275_track_descriptions);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72275_track_types);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72275_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until an expanded result or an expansion error arrives.
        showRefreshing();
    }

    // Load the saved playlist if it is not older than the given age
    private void loadPlaylist(long maxAgeMillis) {
        // The outcome comes back as a broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.action.LOAD", null, this,
                Radio72275_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72275_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Save the local playlist information to a file
    private void savePlaylist() {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72275.PlaylistManager.action.SAVE", null, this, Radio72275_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72275_playlist.json");
        // The playlist travels through the manager's static slot rather than the intent, so it is
        // published before the save request is sent.
        Radio72275_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void refreshList() {
        if (recyclerView == null) {
            // Not yet initialized
            return;
        }

        // The adapter is created once, with this activity as the click and menu listener. Later
        // calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            // Initialize adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72275));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Return to the last scroll position
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        // listIndex is written by saveListIndex in onPause, to the activity's own preferences file
        // rather than the one from getPrefs.
        if (prefs != null) {
            int newTopView = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(newTopView);
            }
        }

        // Start the requested track, or the first one, unless the service is already busy with this list
        if (this.playlist != null && this.audioService != null) {
            // This runs only once the service is bound and a list exists; if either is missing,
            // the flags stay set for onServiceConnected.
            if (autoPlayTrackIndex >= 0) {
                // we have an explicitly requested track index
                boolean lists_match = this.playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||. Playback starts when the service is stopped, or when it
                // is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !lists_match) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                // Without any auto-play request nothing more happens.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean lists_match = this.playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !lists_match) {
                    playTrack(0);
                }
            }
            // Either branch uses up the request, even when the service was busy and nothing was
            // played.
            autoPlayOnStart = false;
        }
    }

    // Save the current list position and playback state
    private void saveListIndex() {
        if (layoutManager != null) {
            // Save current view index
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is fully visible the value is -1, which is stored as 0 so the list
            // reopens at the top.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The list's playback state name and current index are stored with it,
                        // under playerState and currentTrack.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk when this returns.
                    editor.commit();
                }
            }
        }
    }

    // Select a specific track
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The local index moves even when nothing is sent, so the list keeps the requested
            // position.
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. Without an adapter, an item or a service, no command is
        // sent.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // Reset audio service's playlist and settings
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false); // as we're issuing explicit play command
            // Send command to audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null; // to force it to be reloaded from the service
            // If the service is not bound yet, the play intent itself is used to bind, and the UI
            // is brought up to date once onServiceConnected runs.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Bring the playback controls in line with the audio service
    private void updatePlaybackUi() {
        // Only a service playing this list updates the controls. The title is taken from the
        // service only while no title view is cached, which is why playTrack clears it. While
        // playing, progressUpdater is scheduled to start 1000 ms later.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys here must match those read in onCreate.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the dialog shows; otherwise the key is absent
        // and onCreate restores 0.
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

        // The deferred-spinner flag is saved under StartProgressWhenActionReady.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with its icon or removed.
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
        // The refresh item stays only when needRefreshAction is set. A spinner asked for earlier
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshing();
            }
        } else {
            // Refresh button not in use
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // return to it.
                saveListIndex();
                // Re-create the list
                expandPlaylist();
                getStatusActionName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text prefers what the service is playing: the listening-to text for its title,
            // skipping the no-track string, then its URL. For example, title X and URI u give
            // listening-to X followed by a space and u. Otherwise the local current item goes
            // through buildNowPlayingText.
            case R.id.share:
                handled = true;

                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to the listening-to string with the app label.
                String appTitle = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : nowPlaying;

                Intent i = new Intent(Intent.ACTION_SEND);

                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, appTitle);

                startActivity(i);
                break;
            // The shuffle items pass no feedback text and leave handled false, so the base class
            // also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Row taps go through playTrack, which also binds the service if needed.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        // Request audio service to play this item
        playTrack(position);
        getStatusActionName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu group encodes the action and the item id encodes the row position, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. An invalid position gets no entries.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are offered only on devices with telephony.
            if (ringtoneMenuEnabled && isCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 is not a track position, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info parks the item in pendingTrackInfoItem and shows dialog 3, whose
        // onPrepareDialog starts the fetch.
        if (groupId == 6) {
            // Open track details dialog
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            // For the three sound types, the menu group doubles as the request type. With settings
            // write access, the storage permission is checked next; otherwise the write-settings
            // screen is requested first and onActivityResult resumes the request.
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                        return true;
                    } else {
                        requestWriteSettingsPermission(1, index);
                        return true;
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                        return true;
                    } else {
                        requestWriteSettingsPermission(2, index);
                        return true;
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                        return true;
                    } else {
                        requestWriteSettingsPermission(3, index);
                        return true;
                    }
                }
                break;

            // Share builds the track text, falling back to listening-to with the app label. If no
            // intent was built, a toast explains why and the method still returns true.
            case 4:
                if (shareMenuEnabled) {
                    // Share the selected track
                    if (this.playlist != null) {
                        AudioItem sharedItem = this.playlist.getItem(index);
                        if (sharedItem != null) {
                            String nowPlaying = buildNowPlayingText(sharedItem);

                            String appTitle = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : nowPlaying;

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, appTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // No playlist, so report this
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
                // Groups 11 to 19 act on a row's download, cache and playback; unknown groups go
                // to the base class.
                switch (groupId) {
                    case 11: // download, then play
                        if (playlist != null) {
                            AudioItem trackToDownload = playlist.getItem(index);
                            if (trackToDownload != null && trackToDownload.isDownloadable() && !trackToDownload.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator.
                                // With flag 0, an equal intent under the same code would return
                                // the existing PendingIntent with its old extras, so fresh codes
                                // keep each track's data.
                                int requestCode = IdGenerator.next();
                                Playlist list = playlist;
                                String title = trackToDownload.title;

                                // The play intent names the track index, playlist id, manager
                                // prefix and title, and carries a PendingIntent that reloads the
                                // saved playlist.
                                Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                                if (list != null) {
                                    playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", list.id);
                                }
                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio72275_PlaylistManager.getPrefsName());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", title);
                                }
                                // For loading replacement playlists
                                Intent playlistLoadIntent = Radio72275_PlaylistManager.createLoadIntent(this, "Radio72275_playlist.json");
                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                                // Start after the download completes
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                // A bound cache service downloads directly with the auto-play
                                // intent; otherwise a DOWNLOAD intent starts the cache service
                                // with the same data. Both leave the inner switch and return true
                                // after the analytics name lookups.
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(trackToDownload.uri, false, true, autoPlayIntent);
                                        break;
                                    }
                                    // Play after downloading completes
                                    Intent downloadIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", trackToDownload.uri);
                                    downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    // A background download uses the same eligibility checks, with no auto-play.
                    case 12: // download in background
                        if (playlist != null) {
                            AudioItem trackToCache = playlist.getItem(index);
                            if (trackToCache != null && trackToCache.isDownloadable() && !trackToCache.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(trackToCache.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", trackToCache.uri);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        return true;
                    case 13: // cancel download
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem trackToCancel = playlist.getItem(index);
                            if (trackToCancel != null) {
                                audioCacheService.cancelDownload(trackToCancel.uri);
                                return true;
                            }
                        }
                        return true;
                    // The play cases leave the inner switch and return true after the analytics
                    // name lookups.
                    case 14:
                    case 15:
                        // play the track
                        playTrack(index);
                        break;
                    case 16: // pause
                        // Pause and stop act only when this row is the service's current track on
                        // this list.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Control the audio service if playing this track
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        return true;
                    case 17: // stop
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Control the audio service if playing this track
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        return true;
                    case 18: // discard cached audio
                        // Discarding resets the cached size to 0, and a playing row's playback is
                        // stopped first. Without a cache service, a row that is not playing is
                        // left unchanged.
                        if (audioService != null && playlist != null) {
                            boolean playlistUpdated = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                // Control the audio service if playing this track
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                                }
                                playlistUpdated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                                playlistUpdated = true;
                            }

                            if (playlistUpdated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    case 19: // delete cached file
                        // Deletion goes through the bound cache service or, failing that, a DELETE
                        // intent.
                        if (playlist != null) {
                            AudioItem trackToDelete = playlist.getItem(index);
                            if (trackToDelete != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(trackToDelete.uri);
                                    return true;
                                }
                                // Delete in background
                                Intent deleteIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", trackToDelete.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
                getStatusActionName();
                getActivityTitleForAnalytics();
                return true;
        }
        return true;
    }

    /**
     * Builds "title (album, artist, year) url", skipping empty parts. For example, title "A",
     * artist "B" and url "u" give "A (B) u". With no title only the URL is used; a non-empty result
     * is wrapped in the listening-to string, and with neither the result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The extras are listed as album, artist, year with commas, skipping empty ones.
                // For example, album L and year 1999 with title A give A (L, 1999).
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                nowPlaying = title;

                if (item.hasUrl()) {
                    // Add the URL to the string
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the menu groups passed by requestRingtonePermission, and each maps
        // to a RingtoneManager type; for example, 3 becomes TYPE_ALARM. An empty result array, as
        // from an interrupted request, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including codes handed to the base
        // class.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Saving the list position here means refreshList can restore it when the screen comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save position
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play and pause swap visibility, and playing counts only if the service plays this list, so
     * another list's playback shows the play button. This method leaves the stop button alone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the correct transport button
        playing = playing && this.isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;

        // Dialog 2 shows track details and dialog 3 shows fetch progress. Both are managed
        // dialogs, so removeDialog makes the next showDialog create them afresh.
        switch (id) {
            case 2:
                // Track Info dialog
                inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        Radio72275.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio72275.this.showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                // Progress dialog
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog abandons the fetch only if one is running, and
                // removes the dialog so a later request prepares a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio72275.this.trackInfoTask != null) {
                            Radio72275.this.trackInfoTask.cancel(true);
                            Radio72275.this.trackInfoTask = null;
                            Radio72275.this.pendingTrackInfoItem = null;
                            removeDialog(3); // remove any lingering progress dialog
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView view;
        View headingView;
        View lineView;

        // Set dialog data
        switch (id) {
            case 2:
                // Track Info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    // The fields are applied only while showingTrackInfo is set. Each section's
                    // heading, divider and text are shown only when its field is non-empty, and
                    // hidden otherwise.
                    String trackTitle = trackInfoTitle;
                    // A null or empty title shows the no-title string.
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText(trackTitle);
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Restore the scroll offset
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog is laid out and
                                // the text has a height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Progress dialog
                final AudioItem item = pendingTrackInfoItem;
                // Each showDialog(3) starts a fetch for pendingTrackInfoItem. With nothing
                // pending, the dialog is removed on a later turn of the main thread.
                if (item != null) {
                    // Live streams ask for stream metadata unless the URL is the last one known to
                    // fail; in that case the item's own info is shown right away.
                    if (item.type.isLiveStream()) {
                        if (isNewStatus(item.uri)) {
                            // Fetch the stream's status information
                            pendingTrackInfoItem = item;
                            // A null or empty result records the URL as bad, and the info is shown
                            // either way.
                            MetadataFetchTask.ResultListener trackInfoUpdater = new MetadataFetchTask.ResultListener() {
                                @Override
                                public final void onResult(AudioResult data) {
                                    // A failed lookup marks the stream, so it is not asked again.
                                    if (data == null || data == AudioResult.empty())
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, data);
                                }
                            };
                            MetadataFetchTask fetcher = new MetadataFetchTask(trackInfoUpdater);
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback trackInfoUpdater = new TrackInfoLoadedCallback(this, item);

                        // Asset tracks are read from the app's assets with the playlist folder
                        // prefixed; for example, folder music and URI a.mp3 open music/a.mp3.
                        if (item.isAsset()) {
                            AssetFetchTask taskInfo = new AssetFetchTask(trackInfoUpdater);
                            trackInfoTask = taskInfo;

                            try {
                                String assetPath = item.uri;
                                String folder = playlist.folder;

                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                taskInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is dropped and the
                                // dialog shows the item's own title and description instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            setTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are handed to HttpInfoTask with their URI, and
                            // TrackInfoLoadedCallback receives the result.
                            HttpInfoTask taskInfo = new HttpInfoTask(trackInfoUpdater);
                            trackInfoTask = taskInfo;
                            taskInfo.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Used for stream lookups. The fetch state is cleared at once, and the dialog swap is posted
     * to the handler so it runs on the main thread wherever the listener was called.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null; // clear reference
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // remove any lingering progress dialog
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    // Fill in the track info dialog fields from the item and its stream status
    private void setTrackInfo(AudioItem item, AudioResult result) {
        String newStatus;

        // A real result puts the song title under the item title after two line separators, for
        // example Station, a blank line, then Song. The status section lists online state, current
        // and unique listeners, peak, maximum and bitrate on separate lines. Without a result,
        // only the item title is used and the status section hides.
        if (result != null && result != AudioResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            newStatus = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            newStatus = "";
        }

        trackInfoShoutcast = newStatus;
        // Stream info carries no artist, album or year, so those sections are always hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Only one bad URL is remembered, so a second failing stream makes the first one eligible
     * again.
     */
    private boolean isNewStatus(String badStreamUrl) {
        // Only accept URLs that are not already known to be bad
        return badStreamUrl != null && !badStreamUrl.equals(lastBadHtml);
    }

    // Whether the given cached file exists on disk
    private boolean isCachedFile(String cacheFile) {
        // False without a bound cache service or a file name; otherwise the file must exist at the
        // path the service gives for it.
        return audioCacheService != null && cacheFile != null && cacheFile.length() > 0
                && new File(audioCacheService.getItemPath(cacheFile)).exists();
    }

    // Hand a freshly loaded playlist over to the audio service, keeping its current track
    private void syncPlaylistWithService(Playlist newList) {
        // Nothing happens without a service or a new list, and a service with no list simply takes
        // the new one. When the service's list differs from this.playlist but has the same
        // identity as the new list, its current track is carried over. A service on a different
        // list returns early and keeps its list.
        if (audioService != null && newList != null) {
            Playlist list = audioService.getPlaylist();
            if (list != null) {
                Playlist.prepare();
                if (!list.matches(this.playlist)) {
                    if (!list.isSameAs(newList)) {
                        return;
                    }
                    int currentIndex = list.getCurrentIndex();
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an item and
                    // then by URI. For example, if index 2 no longer holds the current item and
                    // that item sits at 4 in the new list, the result is 4; an item found by
                    // neither lookup gives -1, which is not applied.
                    if (currentIndex == -1 || !AudioItem.areSame(list.getItem(currentIndex), audioService.getCurrentItem())) {
                        // invalid or different current index
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The new list also takes the service's playback state before the service is given
                // it.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);
        return ret;
    }

    @Override
    protected void onDestroy() {
        // A running detail fetch is cancelled and its references dropped together with the service
        // reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AdManager.resume();

        // Coming back to the screen checks an expandable list against the manager's status.
        // EXPANDED expands again, and SAVED reloads the file if it is under 86400000 ms old; other
        // statuses change nothing.
        if (playlistIsExpandable) {
            // Check the state of the saved playlist
            PlaylistStatus listStatus = Radio72275_PlaylistManager.readStatus(this);

            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (listStatus == PlaylistStatus.SAVED) {
                    // Load saved list if updated in the last 24 hours
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The gate used by the receivers, the transport commands and the button state: true only with
     * a service whose list has the same identity as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the request, then needs storage write permission. If that is missing, a rationale
     * dialog or a direct system request is shown with requestType as the request code, and
     * onRequestPermissionsResult finishes the job. If it is granted, the sound is set at once; for
     * example, type 2 calls setRingtone with TYPE_NOTIFICATION.
     */
    private void requestRingtonePermission(int requestType, int trackIndex) {
        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // explain why the permission is needed and ask again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Radio72275.this.pendingRingtoneType = -1;
                                        Radio72275.this.pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type as the request code, which still
                                        // equals requestType unless another request replaced it
                                        // meanwhile.
                                        ActivityCompat.requestPermissions(Radio72275.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio72275.this.pendingRingtoneType);
                                        break;

                                    default:
                                        Radio72275.this.pendingRingtoneType = -1;
                                        Radio72275.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio72275.this.pendingRingtoneType = -1;
                                Radio72275.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // request the permission
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        // Permission granted, set the sound
        switch (requestType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is found, it is not a live stream, and, for TYPE_RINGTONE, the device has telephony;
     * each failure shows its own toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        AudioItem item = null;

        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mediaMounted) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Ensure the track is not a radio stream
                    if (!item.type.isLiveStream()) {
                        boolean cellular = isCellular();

                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone needs telephony.
                        if (cellular || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                            return;
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            this.getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes RingtoneManager type values 1, 2 and 4, not the menu group numbers. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int languageName;

        switch (ringtoneType) {
            case 1:
                languageName = R.string.ringtone;
                break;

            case 2:
                languageName = R.string.notification_sound;
                break;

            case 4:
                languageName = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(languageName);
    }

    /**
     * Keeps the request pending while the user visits the system write-settings screen for this
     * package; onActivityResult with code 50 resumes it. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio72275.this.pendingRingtoneType = -1;
                                Radio72275.this.pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Start the write settings activity so that the user can grant access
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                Radio72275.this.pendingRingtoneType = -1;
                                Radio72275.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio72275.this.pendingRingtoneType = -1;
                        Radio72275.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing with
     * back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * On return from the write-settings screen (code 50), granted access continues into
     * requestRingtonePermission with the stored request, which may ask for storage permission
     * next; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Access granted, carry on with the pending request
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    requestRingtonePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showRefreshing() {
        // Defer the refresh animation until the refresh button has been created
        if (refreshMenuItem != null) {
            // The flag clears once the animation starts, so onCreateOptionsMenu does not start it
            // again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always drops a deferred request.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Stopping also makes the label visible, so a blink cycle cannot leave the time hidden. It
     * needs timeCurrentView to have been found already.
     */
    private void stopBlinking() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The only place the seek bar is looked up. The time label is reset to 0:00 as well.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Loaded and expanded playlists always start with repeat off.
     */
    private static Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A saved name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // The saved mode is used first, then the playlist's, then the service's, and SEQUENTIAL
        // otherwise.
        if (mode == null) {
            if (this.playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The mode goes to the local list, the service's list and the PLAYLIST_MODE preference, so
     * getPlaylistMode returns it from now on. A toast appears only when feedback text is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * The service is told through setRepeatMode rather than by editing its list. The local list
     * and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Reusing one toast lets rapid shuffle or repeat presses update a single message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Show the toast text
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The text is recorded in statusText even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is cached after the first lookup, and the blink and progress code share the same
     * field.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * A missing TelephonyManager counts as cellular; otherwise any phone type other than NONE
     * does.
     */
    private boolean isCellular() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below VERSION_CODES.M, writing settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * -1 means no swatch: the controls keep their background and the theme supplies the tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int appBarColor) {
        // Colour the controls background - leave default colours if there is no swatch
        if (swatchRGB != -1) {
            this.toolbarColor = swatchRGB;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(appBarColor);
    }

    /**
     * The icon colour is the app bar colour when one is given, else the toolbar theme's primary
     * colour, and it keeps its previous value when no theme is set. The accent is the theme's tint
     * for that colour, or the icon colour itself. SRC_IN tinting keeps each icon's shape and
     * replaces its colour, and the title and time texts take the same colour.
     */
    private void applyToolbarColors(int appBarColor) {
        // Set colours for the text and controls
        if (appBarColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context wrapper = ThemeUtils.getThemedContext(this, themeResId);
                int color = ThemeUtils.getPrimaryColor(wrapper);

                this.toolbarIconColor = color;
            }
        } else {
            this.toolbarIconColor = appBarColor;
        }

        this.toolbarAccentColor = toolbarIconColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            Context wrapper = ThemeUtils.getThemedContext(this, themeResId);
            final int accentColor = ThemeUtils.getTintColor(wrapper, toolbarIconColor);

            this.toolbarAccentColor = accentColor;
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) this.findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(toolbarIconColor);
        }
        view = (TextView) this.findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(toolbarIconColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named preferences file, kept apart from the activity-private getPreferences file that
     * holds listIndex.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Loads the banner again when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

/**
 * Replaces the progress dialog with the track info dialog, showing only the item's own title and
 * description, and ends the fetch state the same way showTrackInfo does.
 */
final class ShowTrackInfoTask implements Runnable {

	final Radio72275 radio;
	final AudioItem item;

	ShowTrackInfoTask(final Radio72275 activity, final AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = ""; 
		radio.trackInfoAlbum = ""; 
		radio.trackInfoYear = ""; 
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description; 
		radio.trackInfoScrollY = 0;			
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}

/**
 * Drops the progress dialog and reports with a toast that the details could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {

	final Radio72275 radio;

	TrackInfoErrorTask(final Radio72275 activity) {
		this.radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

/**
 * Callback for asset and HTTP detail lookups. It fills artist, album and year from the TrackInfo,
 * blanks them on null, and shows the details dialog. It calls the dialog methods directly rather
 * than through the handler, on whichever thread invokes onTrackInfo.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio72275 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(final Radio72275 activity, final AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = ""; 
			radio.trackInfoAlbum = ""; 
			radio.trackInfoYear = ""; 
		}
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description; 
		radio.trackInfoScrollY = 0;			
		radio.showingTrackInfo = true;
		// The lookup is let go only once the details are filled in.
		radio.pendingTrackInfoItem = null;			
		radio.showDialog(2);
	}

}
}
