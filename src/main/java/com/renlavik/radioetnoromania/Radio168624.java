/*
 * Shows a list of radio tracks from one playlist and lets the user play them through a bound audio
 * service, cache them through a bound cache service, share them, view their info and set them as
 * phone sounds. The playlist is either built at once from resource arrays or, when those arrays
 * are expandable, loaded, expanded and saved by a playlist manager service. The manager's results
 * come back as local broadcasts to PlaylistManagerReceiver, and the playlist itself passes through
 * the manager's static loaded-playlist slot. Playback changes arrive as local broadcasts to
 * AudioServiceReceiver, which updates the title, time, buttons and rows. Bindings and receivers
 * are set up in onStart and released in onStop, so service-dependent code checks audioService and
 * audioCacheService for null. Track info is fetched by background tasks started from
 * onPrepareDialog and shown through showTrackInfo and the helper runnables and listener at the
 * end.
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
 * Serves as the row click and row context-menu listener for its own PlaylistAdapter, and as the
 * click listener of the playback buttons.
 */
public class Radio168624 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Keys in the activity-private preferences from getPreferences. saveListState writes all
     * three, and updateRecyclerView reads the list index back to restore the scroll position.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";
    private static final String SAVED_PLAYER_STATE = "playerState";

    /**
     * Bundle keys for the track info dialog, written in onSaveInstanceState and read back in
     * onCreate, so an open or loading dialog survives recreation such as a rotation.
     */
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Bundle keys for the title text and the refresh action state, saved together with the track
     * info keys above.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Launch intent extras read in onCreate: a track index to autoplay, and a flag that, when
     * true, turns off the default autoplay of the first track.
     */
    private static final String SAVED_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Actions sent to Radio168624_PlaylistManager by loadPlaylist, expandPlaylist and
     * savePlaylist. The broadcast actions below are the ones PlaylistManagerReceiver is registered
     * for in onStart.
     */
    private static final String MANAGER_ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio168624.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = MANAGER_ACTION_PREFIX + "action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED =
            MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            MANAGER_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys for the manager intents. EXTRA_STATUS carries a PlaylistStatus name, which
     * PlaylistManagerReceiver turns back into the enum with valueOf.
     */
    private static final String MANAGER_EXTRA_PREFIX = "com.renlavik.radioetnoromania.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = MANAGER_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = MANAGER_EXTRA_PREFIX + "STATUS";

    /**
     * Ringtone service strings: setTrackAsSound fills the three extras, and onStart registers
     * SetRingtoneReceiver for the two result actions.
     */
    private static final String ACTION_RINGTONE_SET = "com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_SET_ERROR = "com.renlavik.radioetnoromania.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Broadcast actions from the audio service that onStart registers AudioServiceReceiver for;
     * the extras below carry their data.
     */
    private static final String BROADCAST_PREFIX = "com.renlavik.radioetnoromania.broadcast.";
    private static final String ACTION_BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String ACTION_BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * ACTION_START is the action of the intent used to bind the audio service in onStart.
     * ACTION_PLAY is the action of the play intent wrapped for the play-and-cache menu entry.
     */
    private static final String AUDIO_ACTION_PREFIX = "com.renlavik.radioetnoromania.audio.action.";
    private static final String ACTION_START = AUDIO_ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = AUDIO_ACTION_PREFIX + "PLAY";

    /**
     * Extra keys on audio service intents and broadcasts. EXTRA_STATE holds an
     * AudioService.PlaybackState name, and EXTRA_SEEK_POSITION holds the position passed to
     * TimeFormatter.format. The playlist id, manager prefix, title and load intent ride on the
     * pending play intent built in onContextItemSelected.
     */
    private static final String EXTRA_STATE = "com.renlavik.radioetnoromania.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.renlavik.radioetnoromania.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.renlavik.radioetnoromania.extra.ERROR_MESSAGE";
    private static final String EXTRA_SEEK_POSITION = "com.renlavik.radioetnoromania.extra.SEEK_POSITION";
    private static final String EXTRA_TRACK_INDEX = "com.renlavik.radioetnoromania.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.renlavik.radioetnoromania.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.renlavik.radioetnoromania.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.renlavik.radioetnoromania.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.renlavik.radioetnoromania.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT =
            "com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT";

    /**
     * Cache service actions, used only when the cache service is not bound and the request must go
     * through startService instead of a direct call.
     */
    private static final String AUDIO_CACHE_PREFIX = "com.renlavik.radioetnoromania.AudioCache.";
    private static final String ACTION_DOWNLOAD = AUDIO_CACHE_PREFIX + "action.DOWNLOAD";
    private static final String ACTION_DELETE = AUDIO_CACHE_PREFIX + "action.DELETE";

    /**
     * A separate shared preferences file for the shuffle and repeat modes, kept apart from the
     * activity-private file used by saveListState. The modes are stored by their enum names.
     */
    private static final String STATE_PREFERENCE_FILE_NAME = "com.renlavik.radioetnoromania.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids of the managed dialogs passed to showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_DOWNLOADING_TRACK_INFO_ID = 3;

    /**
     * The first three codes double as the sound kind: they are passed as the runtime permission
     * request code and mapped to RingtoneManager types in checkStoragePermissionThenSet and
     * onRequestPermissionsResult. Code 50 is the startActivityForResult code for the
     * write-settings screen, which onActivityResult checks.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Each menu item's id is the row position, so onContextItemSelected
     * reads the group to pick the action and the item id to pick the track. In this file
     * onCreateTrackContextMenu adds items only in the track info, ringtone, notification, alarm
     * and share groups.
     */
    private static final int ctxRingtoneGroupId = 1;
    private static final int ctxNotificationSoundGroupId = 2;
    private static final int ctxAlarmSoundGroupId = 3;
    private static final int ctxShareGroupId = 4;
    private static final int ctxTrackInfoGroupId = 6;
    private static final int ctxPlayAndCacheGroupId = 11;
    private static final int ctxAddLocalGroupId = 12;
    private static final int ctxRemoveLocalGroupId = 13;
    private static final int ctxPauseLocalGroupId = 16;
    private static final int ctxStopLocalGroupId = 17;
    private static final int ctxResetLocalGroupId = 18;
    private static final int ctxDeleteLocalGroupId = 19;

    /**
     * refreshMenuEnabled is passed to the base class's onCreateOptionsMenu, and
     * getActivityTypeForAnalytics returns the analytics type.
     */
    private static final int menuResourceId = R.menu.radio_list_options_menu;
    private static final boolean refreshMenuEnabled = false;
    private static final String analyticsActivityDetailedType = "Radio";

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ThemeChecker parentReachability = new ThemeChecker();

    private int toolbarColor;
    /**
     * The last text set as the track title. It is saved in the instance state and compared with
     * the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set when the audio service connects, from the binder's service reference. onStop does not
     * clear it when unbinding; only onDestroy does, so most uses check it for null instead of
     * checking serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheConnected turns true on connection. cacheBinding turns true when onStart binds and
     * stays true until onStop, so a second onStart before the connection arrives does not bind
     * twice.
     */
    private boolean cacheConnected;
    private boolean cacheBinding = false;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A background pass started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the track info dialog. They live in fields rather than in
     * the dialog so that onPrepareDialog can redraw them after recreation and onSaveInstanceState
     * can save them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set when a fetch is requested and cleared when
     * the result is shown or the request is cancelled. onSaveInstanceState parcels it, and a
     * non-null value in onCreate marks an interrupted fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Set by TrackResultListener.onError for error codes -1 and -3. isNewHtml compares item uris
     * against it, and on a match onPrepareDialog shows an empty result instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for expansion by the manager. It gates loading in
     * onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests autoplay of the first track on a fresh launch. onCreate sets it, and whichever of
     * onServiceConnected or updateRecyclerView first has both a playlist and the service clears
     * it.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh animation requested before the options menu
     * existed. needRefreshAction decides whether the menu keeps the refresh item. Both are saved
     * in the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be showing. Its OK button or a cancel clears
     * it, and onPrepareDialog checks it before filling the view.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app label, used in share text when a track has no text of its own; it
     * stays -1 until onCreate looks it up.
     */
    int launcherIconResId = -1;
    /**
     * The sound kind and row position carried across the permission dialogs and the write-settings
     * screen. A value of -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the shown text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    private int primaryColor = ~(1 << 29);
    private int secondaryColor = ~(1 << 29);
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareOption = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     * showTrackInfo posts to it so the dialog work runs on the main thread, whatever thread calls
     * it.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;
    /**
     * Row index to autoplay from the launch intent, or -1. It takes precedence over
     * autoPlayPending and is used once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service. On connect it reconciles the playlists: a non-empty service
     * playlist that is the same list replaces the activity's own, while a missing or empty one is
     * replaced by the activity's. Then any pending autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the checks on audioService below allow for its
            // reference yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Resumes the blinking time display when the service is paused on this activity's
            // list.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            // When no playlist exists yet because the manager is still loading, reconciliation and
            // autoplay wait for updateRecyclerView, which runs once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Show the service's copy, it carries the current playback state.
                        playlist = servicePlaylist;
                        audioService.playerType = (3);
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no tracks, so it takes the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = (3);
                    audioService.setAutoPlay(false);
                }
                // Computed after the handover above, so it is true whenever the service now holds
                // this list. For example, if the service is paused on a different playlist,
                // sameList is false and the requested track starts; if that other playlist is
                // playing, nothing starts and the request is dropped.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // An explicit track wins over the default. It also clears autoPlayPending, so
                // updateRecyclerView will not later start track 0.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset. audioService and serviceBinding keep their values, and
            // onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it switches to audio_cache.dat, requests a load
     * of this activity's own cache file, and starts a CacheSyncTask to align the row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio168624_cache.dat");
            // Bring the rows' cache states in line with the cache.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio168624.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheClient = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, so the time blinks while
     * playback is paused. The state handlers that stop it also force the view visible, so it is
     * not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. Each run reposts itself only while
     * isPlaying() is still true, so the loop ends by itself after a pause or stop. A position of
     * -1 is shown as 0:00.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            // The seek bar takes the repost when it has been found; otherwise the time view does.
            // seekBar is looked up only in the Stopped state handler and is cleared in onStop.
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
                currentTimeView.postDelayed(progressRunnable, 1000L);
        }
    };

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999", with no album,
     * give "Song (A, 1999)". The item path is appended after a space when the item has a source.
     * With no title, the path alone is used; with neither, or for a null item, the result is
     * empty. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined in artist, album, year order with ", ". For example, no
                // artist, album "B" and year "2001" give "Song (B, 2001)", and a year alone gives
                // "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays empty rather than being wrapped, so the share handlers can detect
        // it and fall back to the app label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the request, then either asks for storage permission, whose result returns to
     * onRequestPermissionsResult with the sound kind as the request code, or, if permission is
     * already held, sets the sound at once and clears the pending values.
     */
    private void checkStoragePermissionThenSet(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True after an earlier denial, so the rationale dialog comes first and the system
            // request follows only if the user agrees.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then ask again once the user agrees.
                showConfirmDialog(getString(R.string
                        .file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The field still holds ringtoneType, so the result
                                        // reaches onRequestPermissionsResult under the same code.
                                        ActivityCompat.requestPermissions(Radio168624.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
                return;
            }
            // The ringtone type doubles as the permission request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Permission is already held, so the request code is mapped to its RingtoneManager type;
        // any other code sets nothing.
        switch (ringtoneType) {
            case PERMISSION_REQUEST_RINGTONE: {
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Asks the manager to load the saved playlist file. The answer arrives as
     * BROADCAST_PLAYLIST_LOADED, or as BROADCAST_PLAYLIST_NOT_LOADED, on which the receiver
     * expands the playlist from resources. Callers pass 86400000 ms, which is 24 × 60 × 60 × 1000
     * or one day, or 0.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null, this, Radio168624_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, "Radio168624_playlist.json");
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

        startService(intent);
    }

    /** The fetch is finished: its task and item are forgotten, as showTrackInfo does. */
    void cancelTrackRequest() {
        trackInfoTaskRef = null;
        trackInfoItem = null;
    }

    /**
     * Entry point for a finished fetch. The task and item are cleared on the calling thread, and
     * the dialog work is posted to the main thread, where the progress dialog is replaced by the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item,
            final AudioResult trackInfo) {

        trackInfoTaskRef = null;
        trackInfoItem = null;

        if (this.uiHandler == null)
            return;

        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog rather than dismissDialog, so the progress dialog is dropped from
                // the managed set and not brought back on recreation.
                removeDialog(DIALOG_DOWNLOADING_TRACK_INFO_ID);
                fillTrackInfo(item, trackInfo);
                // New info starts at the top; onPrepareDialog scrolls to this value.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO_ID);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be a different one. It then persists the mode name, so getShuffleMode and later loads pick
     * it up. commit writes synchronously before the toast, and an empty or null toast text shows
     * nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String toastText) {

        if (playlist != null) playlist.shuffleMode = newShuffleMode;

        Playlist activePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (activePlaylist != null)
            activePlaylist.shuffleMode = newShuffleMode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PLAYLIST_MODE, newShuffleMode.name());
                preferencesEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * The service gets the mode through its setter, and the activity's playlist through the field.
     * Note that PlaylistManagerReceiver gives each loaded or expanded playlist RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {

        if (audioService != null) audioService.setRepeatMode(newRepeatMode);

        if (playlist != null) playlist.repeatMode = newRepeatMode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PLAYLIST_REPEAT_MODE, newRepeatMode.name());
                preferencesEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Shoutcast statistics are shown only when real info arrived. AudioResult.empty() is compared
     * by reference and marks "no info". Artist, album and year are always blanked, so
     * onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, AudioResult trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != AudioResult.empty()) {
            String blockSeparator = System.getProperty("line.separator");
            // A song title from the stream goes below the item title after a blank line. For
            // example, "Station" and "Song" give "Station", then an empty line, then "Song".
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + blockSeparator + blockSeparator + trackInfo.getSongTitle();
            else
                trackInfoTitle = item.title;
            // Five lines joined by the platform line separator: online or offline depending on
            // whether status is non-zero, then current and unique listeners, peak, maximum and
            // bitrate.
            shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    blockSeparator +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                    blockSeparator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                    blockSeparator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                    blockSeparator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back presses and outside taps, which call neither button.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The argument alone does not show the pause button; the service must also hold this
     * activity's playlist, otherwise play is shown. The button views are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean fromPlayingToPaused) {
        final boolean playing = fromPlayingToPaused && isPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null path that differs from lastBadHtml. A null path is never new, and while
     * lastBadHtml is null every non-null path is.
     */
    private boolean isNewHtml(final String path) {
        return (path != null && !path.equals(lastBadHtml));
    }

    /**
     * Explains the request, then opens the system screen for this package's write-settings grant.
     * The outcome returns to onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS, which
     * continues with the storage check.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri must name this app so the settings screen shows
                                // its own toggle.
                                intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    // Moves the playback state of the service's playlist over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without both a service and a new playlist, nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist to the new list before calling, so this tests the
                // service list against the new list itself. The index is carried over only when
                // the service list does not match yet is the same list as the new one. A service
                // on some other playlist returns here and keeps that playlist.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service list's own index. If it is -1 or no longer points at
                    // the item the service is on, the service's item is looked up in the new list,
                    // first as an item and then by uri. For example, if the playing item moved
                    // from index 3 to 5, indexOf finds 5 and that becomes current.
                    int newTrackIndex = oldPlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem
                            .areSame(oldPlaylist.getItem(newTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrackIndex = newPlaylist.indexOf(currentItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else newTrackIndex = -1;
                    }
                    // An index still at -1 leaves the new list's current index untouched.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new list takes the service's playback state, and then the service switches
                // to it.
                newPlaylist.playbackState = (audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = (3);
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A primaryColor of -1 means the color is derived from the toolbar theme; if that theme
     * attribute is missing, the previous color stays. secondaryColor starts equal to the primary
     * and is replaced by a tint when the theme exists. SRC_IN keeps each icon's shape and replaces
     * its color.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.secondaryColor = this.primaryColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(this.primaryColor);

        TextView timeTitle = (TextView) findViewById(R.id.time_current);
        if (timeTitle != null) timeTitle.setTextColor(this.primaryColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid row, a non-live track
     * and, for ringtones only, telephony. Each failure shows a long toast naming the reason. On
     * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int soundType) {
        final String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            Playlist playlist = null;
            if (this.playlist != null) {
                playlist = this.playlist;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast
                        .LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                // A live stream has no file to set, so it is refused.
                if (item.type.isLiveStream()) {
                    String soundTypeName = getSoundTypeName(soundType);
                    String infoText = getString(R.string.unable_to_set_live_stream, soundTypeName);
                    Toast.makeText(this, infoText, Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra(EXTRA_AUDIO_ITEM, item);
                intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                intent.putExtra(EXTRA_RINGTONE_TYPE, soundType);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(soundType);
            String infoText = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName);
            Toast.makeText(this, infoText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view once and caches it; if the view is missing, the call does nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * Marks the row current in the activity's playlist, hands the playlist to the service and
     * starts the service with the row index. The item comes from the adapter only to confirm that
     * the row exists; with no item or no service, nothing is started.
     */
    private void playTrack(int position) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = (3);
            this.audioService.setAutoPlay(false);
            Intent serviceSwitchIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            serviceSwitchIntent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(serviceSwitchIntent);
            // Cleared so the next updatePlaybackUi fetches the title from the service again, since
            // that method writes the title only while this view is null.
            trackTitleView = null;
            // After an unbind the service may still be known but not bound. Binding with the same
            // intent brings onServiceConnected, which redraws the playback state.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceSwitchIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitleText(String titleText) {
        // Kept for onSaveInstanceState and for the Stopped and now-playing checks in
        // AudioServiceReceiver.
        statusText = titleText;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) trackTitleView.setText(titleText);
    }

    /**
     * Only the three RingtoneManager types used in this file have names; any other throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String nameText;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameText = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameText = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameText = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return nameText;
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with the same name, source, id and modes as onCreate's, and parks
     * it in the manager through setLoadedPlaylist. It then asks the manager to fill it from the
     * four resource arrays and save it. The slot is set before startService so it is in place when
     * the request is sent. The refresh animation runs until BROADCAST_PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(ACTION_EXPAND_PLAYLIST,
                null, getApplicationContext(), Radio168624_PlaylistManager.class);

        Playlist.PlaylistExpander pePlaylist = new Playlist.PlaylistExpander(this);
        pePlaylist.name = "Radio168624/radio_playlist_387867_389039_168624";
        pePlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
        pePlaylist.shuffleMode = getShuffleMode();
        pePlaylist.repeatMode = Playlist.RepeatMode.OFF;
        pePlaylist.id = (this.getClass().getName());
        Radio168624_PlaylistManager.setLoadedPlaylist(pePlaylist.build());
        intent.putExtra(EXTRA_FILES_RES_ID,
                R.array.Radio168624_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID,
                R.array.Radio168624_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Radio168624_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
                R.array.Radio168624_track_types);
        intent.putExtra(EXTRA_FILENAME,
                "Radio168624_playlist.json");
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter only once; later calls just swap the playlist. The scroll position saved
     * by saveListState is restored here. Autoplay starts only when the service is stopped, or when
     * it is paused on a different list, so a paused session of this same list is not restarted.
     */
    private void updateRecyclerView() {
        // Without a recycler view nothing is drawn, and any autoplay stays pending.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio168624));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The default of 0 scrolls to the top on first use.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // When the service is not yet bound, onServiceConnected does the autoplay instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) return;

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(STATE_PREFERENCE_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved name, then the activity's playlist, then the service, then
     * SEQUENTIAL. valueOf throws on an unknown name; in this file only setPlaylistMode writes the
     * key, always from name().
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString(PLAYLIST_MODE, null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Called from onPause, before a refresh, and from ShowTrackInfoRunnable. It stores the first
     * fully visible row; -1, as when no row fits fully on screen, becomes 0.
     */
    void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt(SAVED_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // The playback state and current index are saved along with the scroll
                        // position. commit writes synchronously, so the values are stored before
                        // the activity moves on.
                        preferencesEditor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
                        preferencesEditor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this activity's playlist, whether it is playing, paused or
     * stopped; the playback state is not checked.
     */
    private boolean isPlaylistPlaying() {
        return !(audioService == null || playlist == null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant to check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only a device reporting PHONE_TYPE_NONE, such
     * as a Wi-Fi-only tablet, counts as having no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager
                .PHONE_TYPE_NONE;
    }

    /**
     * The refresh item's expanded action view serves as the progress indicator.
     */
    private void startRefreshAnimation() {
        boolean needWakeJustNow;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needWakeJustNow = false;
        } else
            needWakeJustNow = true;
        // Without a menu item yet, start once the options menu is created.
        startProgressWhenReady = needWakeJustNow;
    }

    /**
     * Clearing the flag keeps a later onCreateOptionsMenu from starting the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Works only when the service holds this list. The title is set only when trackTitleView is
     * null, as at first, after onStop and after playTrack, so a fresher title from a broadcast is
     * not overwritten. While playing, it also starts the once-a-second progressRunnable.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());
                int position = this.audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Parks the current playlist in the manager's static slot before sending the request to write
     * it to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(ACTION_SAVE_PLAYLIST,
                null, this, Radio168624_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, "Radio168624_playlist.json");

        Radio168624_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(final int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every item uses the row position as its id, which onContextItemSelected reads back. The
        // track info entry appears only for a non-null item, the ringtone entry also needs
        // telephony, and the allowed flags gate the rest.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ctxTrackInfoGroupId, position, 0, R.string
                        .audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
                menu.add(ctxRingtoneGroupId, position, 0, R.string
                        .audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(ctxNotificationSoundGroupId, position, 0, R.string
                        .audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(ctxAlarmSoundGroupId, position, 0, R.string
                        .audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(ctxShareGroupId, position, 0, R.string
                        .audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return analyticsActivityDetailedType;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen opened by requestWriteSettingsThenSet. If the
        // grant was given, the pending request moves on to the storage permission step; otherwise
        // it is dropped. Every code also reaches the base class.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    checkStoragePermissionThenSet(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // The service gets this playlist and is started on its current index, or on 0 when there
        // is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = (3);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, the service steps the track. Otherwise only the
            // activity's current index moves and the rows redraw, without starting playback.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the mode through getShuffleMode, so the saved preference decides
            // the current state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items without an id go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Stores the item and shows the progress dialog; onPrepareDialog then picks the fetch for
        // that item.
        if (groupId == ctxTrackInfoGroupId) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(DIALOG_DOWNLOADING_TRACK_INFO_ID);
                }
            }
            return true;
        }
        // The item id is the row position. Handled groups that break out of the switch still end
        // at the final return true.
        switch (groupId) {
            case ctxRingtoneGroupId:
                // The write-settings grant comes first, then storage permission, then the sound is
                // set. Each step may detour through a system dialog.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                    return true;
                }
                break;
            case ctxNotificationSoundGroupId:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                    return true;
                }
                break;
            case ctxAlarmSoundGroupId:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    }
                    return true;
                }
                break;
            case ctxShareGroupId:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            // An empty text, such as for an item with neither title nor uri, falls
                            // back to the app label.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppLabels.getLabel(this, launcherIconResId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Builds a pending intent that plays the item once its download finishes. The intent
            // also carries a pending load intent, so the service can reload this playlist if it no
            // longer holds it. Each pending intent gets its own request code from
            // IdGenerator.next(); reusing a code with flag 0 would match an existing pending
            // intent.
            case ctxPlayAndCacheGroupId:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String title = selected.title;
                        Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (this.playlist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, this.playlist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio168624_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }
                        Intent loadIntent = Radio168624_PlaylistManager.createLoadIntent(this,
                                "Radio168624_playlist.json");
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same request
                        // goes through startService, so the action works before the binding
                        // completes.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case ctxAddLocalGroupId:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    // Downloads the item to the cache without an autoplay intent.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case ctxRemoveLocalGroupId:
                // This needs the bound cache service; without it nothing is cancelled, and the
                // item is still reported as handled.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only to the row the service is currently on in this activity's
            // list.
            case ctxPauseLocalGroupId:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = (3);
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case ctxStopLocalGroupId:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = (3);
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Resetting the current row stops playback first. In either case, the cached size is
            // set to 0 when the cache service is bound, and the rows redraw only if something was
            // reset.
            case ctxResetLocalGroupId:
                if (audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = (3);
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The bound cache service deletes the item directly; otherwise a delete intent is
            // started.
            case ctxDeleteLocalGroupId:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(ACTION_DELETE, null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process. onStart and onStop register and unregister
        // the receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        final int titleResId = R.string.Radio168624_activity_title;
        setToolbarTitle(titleResId);

        // The controls layout is chosen at run time; View.NO_ID leaves the inflated root with the
        // id it has in radio_controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Since the size of the items is set in the xml, set this true.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance, and reused by later shares.
        if (launcherIconResId == -1)
            launcherIconResId = AppLabels.getLabelId(this);

        boolean restoringInstanceState = false;

        // A recreation restores the track info dialog's content and flags; a non-null pending item
        // marks an interrupted fetch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);

            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (trackInfoItem != null)
                restoringInstanceState = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        boolean isFromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(SAVED_EXTRA_AUTOPLAY_TRACK, -1);
            isFromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // For example, a fresh launch from the launcher autoplays, while a rotation (saved state
        // present) or a launch from the notification does not.
        autoPlayPending = savedInstanceState == null && !isFromNotification;

        // While the manager is busy, no new load is started; the playlist will arrive through
        // PlaylistManagerReceiver.
        boolean managerIsBusy = Radio168624_PlaylistManager.isLoadingOrExpanding(this);

        if (!managerIsBusy) {
            // Expandable arrays go through the manager, and needRefreshAction keeps the refresh
            // menu item.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio168624_track_types, R.array.Radio168624_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved playlist up to a day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringInstanceState ? 86400000L : 0L);
            } else {
                // The arrays are not expandable, so the playlist is built here from the four
                // resource arrays and shown at once. Autoplay waits for the service if it is not
                // bound yet.
                Playlist.PlaylistExpander pePlaylist = new Playlist.PlaylistExpander(this);
                pePlaylist.name = "Radio168624/radio_playlist_387867_389039_168624";
                Playlist.PlaylistExpander filledPlaylist = pePlaylist.addTracks(this,
                        R.array.Radio168624_track_files,
                        R.array.Radio168624_track_titles,
                        R.array.Radio168624_track_descriptions,
                        R.array.Radio168624_track_types);
                filledPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
                filledPlaylist.shuffleMode = getShuffleMode();
                filledPlaylist.repeatMode = Playlist.RepeatMode.OFF;
                filledPlaylist.id = (this.getClass().getName());
                playlist = filledPlaylist.build();
                updateRecyclerView();
            }
        } else {
            // After recreation these flags came from the bundle, so they are computed only on a
            // fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio168624_track_types, R.array.Radio168624_track_files);
            }
            // An expansion that is already running shows the refresh animation.
            if (Radio168624_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys change the music stream on this screen even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyThemeColors to derive the color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO_ID:
                // Inflated without a parent because the dialog owns the view; the view is kept in
                // trackInfoView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel ends the shown state, so
                                // onPrepareDialog and onSaveInstanceState stop treating the dialog
                                // as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_DOWNLOADING_TRACK_INFO_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch with interruption and removes the dialog, so
                        // the next request gets a fresh one.
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_DOWNLOADING_TRACK_INFO_ID);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(menuResourceId, menu);
        // Share is forced into the action bar with its icon. The refresh item stays only when
        // needRefreshAction is set, and a refresh requested before the menu existed starts its
        // animation now.
        if (showShareOption) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, refreshMenuEnabled);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Unbinding happens in onStop. Here the fetch is cancelled and references are dropped,
        // including audioService, which is still set after unbinding.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        final int itemId = item.getItemId();

        switch (itemId) {
            // Always answers that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast
                        .LENGTH_LONG).show();
                break;
            }
            // Saves the scroll position before the expansion rebuilds the list.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text, unless it is the no_track
                // text, followed by the current item's uri after a space. The service is asked
                // even when it is on another playlist. Without a service track, the activity's
                // current row is described by buildNowPlayingText; with nothing at all, the app
                // label is used.
                String statusText = "";
                if (this.audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track)))
                        statusText = getString(R.string.listening_to, currentTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (statusText.length() > 0)
                            statusText = statusText + " ";
                        statusText = statusText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    statusText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = statusText.length() == 0
                        ? getString(R.string.listening_to,
                        AppLabels.getLabel(this, launcherIconResId)) : statusText;

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Marked unprocessed here, so after the mode changes the item still goes to
                // super.onOptionsItemSelected.
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio168624.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default:
                processed = false;
                break;
        }
        if (processed) return true;

        if (super.onOptionsItemSelected(item)) return true;
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position, playback state and current index each time the screen leaves
        // the foreground.
        saveListState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            // Picks the fetch for trackInfoItem: live streams fetch stream metadata, assets read
            // the asset file, and other items go through HTTP. Each task is stored in
            // trackInfoTaskRef so it can be cancelled.
            case DIALOG_DOWNLOADING_TRACK_INFO_ID: {
                final AudioItem item = this.trackInfoItem;
                // Without an item the dialog cannot be filled. The removal is posted, so it runs
                // after showDialog has finished.
                if (item == null) {
                    if (this.uiHandler != null)
                        this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_DOWNLOADING_TRACK_INFO_ID);
                            }
                        });
                    break;
                }
                if (item.type.isLiveStream()) {
                    // A stream whose fetch failed before skips the network and shows the item's
                    // own title and description.
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new TrackResultListener(this, item));
                        trackInfoTaskRef = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        break;
                    }
                    showTrackInfo(item, AudioResult.empty());
                    break;
                }
                this.trackInfoItem = item;
                TrackInfoCallback listener = new TrackInfoLoadCallback(this, item);
                if (item.isAsset()) {
                    AssetFetchTask assetTask = new AssetFetchTask(listener);
                    trackInfoTaskRef = assetTask;
                    try {
                        String trackPath = item.uri;
                        String folder = playlist.folder;
                        // Asset paths are relative to the playlist folder when there is one. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3", while an
                        // empty folder opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackPath : trackPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTaskRef = null;
                        this.trackInfoItem = null;
                        if (this.uiHandler != null)
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_DOWNLOADING_TRACK_INFO_ID);
                                    fillTrackInfo(item, AudioResult.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                    }
                    break;
                }
                HttpInfoTask httpTask = new HttpInfoTask(listener);
                trackInfoTaskRef = httpTask;
                httpTask.execute(new String[]{item.uri});
                break;
            }
            case DIALOG_TRACK_INFO_ID:
                // The view is filled only while the dialog is meant to be showing and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                            getString(R.string.track_has_no_title) : trackInfoTitle);

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows only when its text is non-empty, and its heading and divider
                // follow the text. fillTrackInfo and ShowTrackInfoRunnable set artist, album and
                // year to "", so those sections stay hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View commentsHeading = trackInfoView.findViewById(R.id.description_heading);
                View commentsLine = trackInfoView.findViewById(R.id.description_line);
                TextView commentsText = (TextView) trackInfoView.findViewById(R.id
                        .description_text);
                // The saved scroll offset is restored only when a description is shown.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (commentsHeading != null)
                        commentsHeading.setVisibility(View.VISIBLE);
                    if (commentsLine != null)
                        commentsLine.setVisibility(View.VISIBLE);
                    if (commentsText != null) {
                        commentsText.setText(trackInfoDescription);
                        commentsText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        // Restore the scroll position once the layout has been done.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (commentsHeading != null)
                        commentsHeading.setVisibility(View.GONE);
                    if (commentsLine != null)
                        commentsLine.setVisibility(View.GONE);
                    if (commentsText != null)
                        commentsText.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound kinds from checkStoragePermissionThenSet. A denial or an
        // empty result, such as from an interrupted request, sets nothing. The pending values are
        // cleared for every code.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Receivers are off while the activity is stopped, so the manager's status is read here
        // instead. EXPANDED runs the expansion again, SAVED reloads a saved playlist up to a day
        // old, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio168624_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks a configuration change; onPause clears the flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending fetch's item is stored, so onCreate reads null when there was none.
        if (trackInfoItem != null) outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // playerType is reloaded from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks a bind in flight, so a second onStart before the connection does
        // not bind twice. onStop unbinds in either state.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(ACTION_START, null,
                    Radio168624.this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
            // BIND_AUTO_CREATE creates the service for the binding, and onServiceConnected
            // completes the setup.
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheConnected && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers exist only between onStart and onStop, and the null checks keep each one
        // registered once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter(ACTION_BROADCAST_STATE_CHANGED);

            audioServiceIntentFilter.addAction(ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioServiceIntentFilter.addAction(ACTION_BROADCAST_POSITION_CHANGED);
            audioServiceIntentFilter.addAction(ACTION_BROADCAST_TRACK_CHANGED);
            audioServiceIntentFilter.addAction(ACTION_BROADCAST_ERROR);

            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter =
                    new IntentFilter(ACTION_RINGTONE_SET);

            setRingtoneIntentFilter.addAction(ACTION_RINGTONE_SET_ERROR);
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter(BROADCAST_PLAYLIST_LOADED);

            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistManagerFilter.addAction(BROADCAST_ERROR);
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Redraws from a service kept from an earlier binding; the new binding redraws again when
        // it connects.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is busy saving, loading or
        // expanding, so mode and index changes are written out.
        if (playlistExpandable && !Radio168624_PlaylistManager.isSavingOrExpanding(this)
                && !Radio168624_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still in flight, which drops its pending connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheConnected || cacheBinding) {
            unbindService(cacheConnection);
            cacheConnected = false;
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
        // Clearing trackTitleView makes the next updatePlaybackUi take the title from the service,
        // since broadcasts sent while stopped were not received. seekBar is looked up again on the
        // next Stopped state.
        trackTitleView = null;
        seekBar = null;
        // Also clears a deferred start, so it does not fire when the menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int matchingBodyTextColor) {
        // -1 means no swatch, and the controls keep their background.
        if (swatchColor != -1) {
            // Use the swatch as the background of the music controls.
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Use the matching body text color for the controls.
        applyThemeColors(matchingBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs any handling here.
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_SET_ERROR.equals(action);
            }
        }
    }

    /**
     * Reacts to the manager's results. Loaded and expanded playlists replace the activity's
     * playlist, get repeat OFF and the saved shuffle mode, take over the service's position
     * through syncServicePlaylist, and are redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Keep the service on this playlist if it is already playing it or has none.
                boolean serviceListActive = false;
                // Evaluated before playlist is replaced, so it compares the service with the
                // previous playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(playlist))) {
                    serviceListActive = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio168624_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points at the new list here, so inside syncServicePlaylist
                    // the activity list and the new list are the same object.
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    // Writes the loaded list back through the manager.
                    savePlaylist();

                    // Covers the case that syncServicePlaylist leaves alone: the service was on
                    // the previous version of this list, yet its list is not the same as the new
                    // one.
                    if (serviceListActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = (3);
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved list could be used, so the playlist is built again from resources.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean serviceListActive = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(playlist))) {
                    serviceListActive = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio168624_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // No save is needed here, because the expand request already asked the manager
                    // to save after expanding.
                    updateRecyclerView();

                    if (serviceListActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = (3);
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do once the playlist has been saved.
            } else if (BROADCAST_ERROR.equals(action)) {
                String statusStr = intent.getStringExtra(EXTRA_STATUS);
                if (statusStr != null) {
                    // valueOf throws if the name is not a PlaylistStatus constant. Only expansion
                    // errors stop the animation; load and save errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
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

    /**
     * Updates the title, time, buttons and rows from the audio service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // Broadcast concerns another playlist.
                return;
            }

            if (ACTION_BROADCAST_STATE_CHANGED.equals(action)) {
                String playbackStateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Turns the state name from the broadcast back into the enum.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);

                switch (playbackState) {
                    // Preparing shows the pause button and a zero time, with blinking stopped.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The only place seekBar is looked up.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears its title, unless the title already reads
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    }
                    // updatePlaybackUi restarts the progress loop.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts the time blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }
                    default:
                        break;
                }
                // The rows redraw after every state change, so their state indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (ACTION_BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty text shows no_track. A non-empty text arriving after a stop is blanked,
                // unless the title already reads no_track, in which case the text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Text can arrive after the player has stopped.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Radio168624.this.statusText != null &&
                            !Radio168624.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if (ACTION_BROADCAST_TRACK_CHANGED.equals(action)) {
                // Nothing to update on a track change.
            } else if (ACTION_BROADCAST_ERROR.equals(action)) {
                // An error message replaces the title; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    /**
     * Aligns each row's cache entry with the files on disk and with the service, in the
     * background. It starts from the cache connection and is cancelled in onStop. It reads the
     * activity's fields directly and redraws the rows in onPostExecute only when something
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio168624 activity;

        // Brings the cache states of the playlist's items in line with the files and the player.
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean needsChange = false;

            // Without a playlist or a bound cache service, nothing is checked.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cleanupEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameAsServiceList = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, no row is current, and
                    // AudioItem.empty() is compared instead.
                    AudioItem currentItem = sameAsServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String path = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Only items the cache knows as downloaded are checked. A pinned item
                        // whose file is gone, or with caching off, loses its flag, and an unpinned
                        // DOWNLOADED item is pinned if its file exists or reset to NONE if not.
                        // For example, a pinned entry whose getItemPath(fileName) does not exist
                        // gets setItemFlag(path, false).
                        if (activity.audioCacheService.isDownloaded(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            if (cacheItem.cached) {
                                // Only unpin if the file doesn't physically exist.
                                boolean cached = (cacheEnabled && (activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath
                                                (cacheItem.fileName)).exists()));
                                if (!cached) {
                                    activity.audioCacheService.setItemFlag(path, false);
                                    needsChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = (cacheEnabled && (activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath
                                                (cacheItem.fileName)).exists()));
                                if (cached) {
                                    activity.audioCacheService.setItemFlag(path, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                needsChange = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // With auto download on, queued items are downloaded now. A PLAYING or
                            // STREAMING state left on a row that is no longer the service's
                            // current item becomes STOPPED.
                            if (cleanupEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadItem(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    (!sameAsServiceList || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                needsChange = true;
                            }
                        }

                        // The current row gets STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service leaves it unchanged.
                        if (sameAsServiceList && isCurrentItem) {
                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(path, status);
                            needsChange = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run, and pinned items whose files
                    // still exist are skipped.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String path = item.uri;

                        if (activity.audioCacheService.isDownloaded(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            if (cacheItem.cached) {
                                boolean cached = (cacheEnabled && (activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath
                                                (cacheItem.fileName)).exists()));
                                if (cached) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(path, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean cached = (cacheEnabled && (activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath
                                                (cacheItem.fileName)).exists()));
                                if (cached) {
                                    activity.audioCacheService.setItemFlag(path, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            needsChange = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The Boolean result tells onPostExecute whether to redraw.
            return new Boolean(needsChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsChange = (Boolean) result;
            // A cancelled pass does not redraw.
            if (!isCancelled() && needsChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

/**
 * Shows the track info dialog with only the item's title and description, first closing the
 * progress dialog and ending the request. The stream, artist, album and year fields are blanked,
 * so their sections stay hidden.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio168624 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio168624 ownerarg, AudioItem itemarg) {
        super();
        owner = ownerarg;
        item = itemarg;
    }

    @Override
    public final void run() {
        owner.removeDialog(DIALOG_DOWNLOADING_TRACK_INFO_ID);
        owner.cancelTrackRequest();
        // Saved before the fields are overwritten, unlike the lookup callback, which saves
        // after setting them.
        owner.saveListState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(DIALOG_TRACK_INFO_ID);
    }
}

/**
 * Closes the progress dialog and reports with a long toast that the info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio168624 owner;

    TrackInfoErrorRunnable(Radio168624 ownerarg) {
        super();
        owner = ownerarg;
    }

    @Override
    public final void run() {
        owner.removeDialog(DIALOG_DOWNLOADING_TRACK_INFO_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

/**
 * Connects the stream metadata task to the activity: a result goes to showTrackInfo, which posts
 * the display to the main thread.
 */
final class TrackResultListener implements MetadataFetchTask.ResultListener {
    final Radio168624 owner;
    final AudioItem item;

    TrackResultListener(Radio168624 ownerarg, AudioItem itemarg) {
        super();
        owner = ownerarg;
        item = itemarg;
    }

    @Override
    public final void onResult(AudioResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String lastBadHtml, int listenerError) {
        // Only errors -1 and -3 record the string. When it equals an item's uri, onPrepareDialog
        // skips fetching that item and shows an empty result.
        if (listenerError == -3 || listenerError == -1)
            owner.lastBadHtml = lastBadHtml;
    }
}
}
