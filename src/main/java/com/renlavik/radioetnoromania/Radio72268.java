/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * AudioCacheService and sending them action intents. onStart binds both services and registers
 * three local broadcast receivers, and onStop saves the playlist, cancels the cache sync task,
 * unbinds and unregisters them. The playlist is either built here from resource arrays or loaded
 * and expanded by Radio72268_PlaylistManager. The manager's broadcasts replace the activity's
 * playlist and hand it to the service through syncWithServicePlaylist. Service broadcasts, plus a
 * one-second self-reposting runnable, keep the title, elapsed time, seek bar and play/pause
 * buttons current. Playlist context menu groups dispatch track actions: track info (dialog 3, then
 * 2), share, ringtone types with a two-step permission flow, downloads and cache changes.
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
import android.text.format.DateUtils;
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
 * Activity that shows the radio playlist and controls playback through the {@link AudioService}.
 */
public class Radio72268 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /*
     * Context menu groups for playlist items
     */
    private static final int PLAYLIST_ITEM_SET_AS_RINGTONE = 1;
    /**
     * Each of these values is used as a menu group id: onCreateTrackContextMenu adds items under
     * it with the track index as item id, and onContextItemSelected switches on the group. Values
     * 1, 2 and 3 are the same numbers onContextItemSelected passes to the ringtone permission
     * flow, which also uses them as the permission request code and maps them to ringtone,
     * notification and alarm sound.
     */
    private static final int PLAYLIST_ITEM_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int PLAYLIST_ITEM_SET_AS_ALARM_SOUND = 3;
    private static final int PLAYLIST_ITEM_SHARE = 4;
    private static final int PLAYLIST_ITEM_GET_TRACK_INFO = 6;
    private static final int PLAYLIST_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int PLAYLIST_ITEM_DOWNLOAD = 12;
    private static final int PLAYLIST_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int PLAYLIST_ITEM_PLAY_NOW = 14;
    private static final int PLAYLIST_ITEM_PLAY = 15;
    private static final int PLAYLIST_ITEM_PAUSE = 16;
    private static final int PLAYLIST_ITEM_STOP = 17;
    private static final int PLAYLIST_ITEM_RESTART = 18;
    private static final int PLAYLIST_ITEM_REMOVE_FROM_CACHE = 19;

    private static boolean enabledFlag = true;

    /**
     * Declare an instance of {@link AndromoActivity.ThemeChecker}.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Starts at -1, meaning not set yet; onCreate replaces it with AppLabels.getLabelId, and the
     * share paths pass it to AppLabels.getLabel to build the fallback 'listening to' text.
     */
    int accentColor = -1;

    /**
     * AudioService used by this activity
     */
    private AudioService audioService;

    /**
     * true if the AudioService is bound to this activity
     */
    private boolean serviceBound = false;

    /**
     * true if the AudioService is in the process of binding
     */
    private boolean serviceBinding = false;

    /**
     * AudioServiceReceiver used by this activity
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * AudioCacheService used by this activity
     */
    private AudioCacheService audioCacheService;

    /**
     * true if the AudioCacheService is bound to this activity
     */
    private boolean cacheServiceBound;

    /**
     * Holds one ringtone request across the confirm dialogs, the system settings screen and the
     * permission prompt. pendingJ takes the request type 1, 2 or 3, which handleRingtonePermission
     * maps to ringtone, notification and alarm sound. pendingK takes the track index. -1 in either
     * means no request is pending. Cancelling a dialog, pressing Cancel, a denied settings screen
     * and every permission result reset both to -1.
     */
    private int pendingJ = -1;
    private int pendingK = -1;

    /**
     * Preferred playback mode
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * SetRingtoneReceiver used by this activity
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * PlaylistManagerReceiver used by this activity
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager instance
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * PlaylistCacheSyncTask that keeps the cache states of the playlist items in sync
     * with the cache service.
     */
    private PlaylistCacheSyncTask playlistSyncTask;

    /**
     * Our display of the track info dialog
     */
    private View trackInfoView;

    /**
     * Cached scrollview position in Track Info dialog.
     */
    int trackInfoScrollY;

    /**
     * Cached current trackinfo
     */
    String trackInfoTitle,
            trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    /**
     * Task used to fetch the track info metadata
     */
    TrackInfoTask trackInfoTask;

    /**
     * Instance of {@link AudioItem} that is in progress for getting track info dialog
     */
    AudioItem pendingItem;

    /**
     * Last shoutcast stream that returned bad html, so we can ignore it in subsequent calls
     */
    volatile String lastBadHtml;

    /**
     * Flag used to indicate that the playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * Flag indicating that this activity should automatically play the playlist after
     * (re)binding to the service.
     */
    private boolean shouldAutoPlay;

    private boolean retainingInstance;

    /**
     * The recyclerView
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for {@link #recyclerView}
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Instance of the refresh action item, if found
     */
    private MenuItem refreshMenuItem;

    /**
     * Flag indicating that the refresh indicator be turned on if the refresh button
     * is not ready at the time.
     */
    private boolean refreshIndicatorOn;

    /**
     * Flag indicating that this activity needs the refresh action
     * (i.e. if the playlist is expandable)
     */
    private boolean needsRefresh;

    /**
     * Whether the track info dialog is showing
     */
    boolean showingTrackInfo;

    /**
     * The playlist used by the recyclerView
     */
    private Playlist playlist;

    private CacheLoader playlistAdapterTask;

    /**
     * The SeekBar for controlling playback
     * <p/>
     * SeekBar widget ID: seekbar
     */
    private SeekBar seekBar;

    /**
     * Cached reference to the time for current song
     */
    private TextView timeCurrentView;

    /**
     * Cached reference to track title
     */
    private TextView trackTitleView;

    /**
     * ImageButton to start playback
     * <p/>
     * ImageButton widget ID: play
     */
    private ImageButton playButton;

    /**
     * ImageButton to pause playback
     * <p/>
     * ImageButton widget ID: pause
     */
    private ImageButton pauseButton;

    /**
     * ImageButton to stop playback
     * <p/>
     * ImageButton widget ID: stop
     */
    private ImageButton stopButton;

    /**
     * Background color based on active color swatch
     */
    private int toolbarSwatchColor;

    /**
     * Color to use with text in the toolbar (changes as toolbar color changes)
     */
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * Color to use for the controls
     */
    private int controlsColor = 0xDFFFFFFF;

    /**
     * Title to display in the taskbar
     */
    private String statusText;

    /**
     * Whether ringtone should be enabled
     */
    private boolean ringtoneEnabled = false;

    /**
     * Whether notification sound should be enabled
     */
    private boolean notificationSoundEnabled = false;

    /**
     * Whether alarm sound should be enabled
     */
    private boolean alarmSoundEnabled = false;

    /**
     * Whether sharing should be enabled
     */
    private boolean shareEnabled = true;

    /**
     * Share item show as action
     */
    private boolean showShareItem = true;

    /**
     * Instance of a Toast that is reused
     */
    private Toast toast = null;

    /**
     * When on, state of blink view is 'on'.
     */
    private boolean blinkVisible = false;

    /**
     * Created without a looper argument while the activity is constructed, so it is tied to the
     * main thread; runnables posted from fetch callbacks, such as the dialog work in showTrackInfo
     * and TrackInfoErrorRunnable, therefore run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The last-detected rotation of the display.
     */
    private int displayRotation = -1;

    /**
     * Index of the track to automatically play when this activity is started with one
     */
    private int autoPlayTrack = -1;

    /**
     * ServiceConnection used to bind to AudioService
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the ServiceBinder's serviceRef. Each use below
            // checks audioService for null first, and serviceBound is set so onStop knows it must
            // unbind.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Make sure we update the UI
            refreshPlaybackUi();
            // Mirrors the Paused broadcast: if the service is paused on this activity's playlist,
            // the elapsed time starts blinking right away instead of waiting for the next state
            // change.
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            // Reconciles the two playlist objects. If the service holds a non-empty playlist that
            // isSameAs this one, the service's object replaces the local field and is pushed into
            // the adapter, so the rows show the service's copy. If the service has no playlist or
            // an empty one, the local playlist is handed back to it. A different non-empty
            // playlist in the service is left as it is.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        // Switch played list
                        playlist = p;
                        // Each time this activity hands a playlist to the service it sets
                        // playerType to 3, the same value it sends as the PLAYER_TYPE extra in
                        // onStart and in its play intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
                        if (ad != null)
                            ad.setPlaylist(p);
                    }
                } else {
                    // Audio service has lost this playlist, restore it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto play runs once per fresh start. A track index from the AutoPlayTrack extra
                // wins and is played unconditionally. Otherwise shouldAutoPlay plays track 0 only
                // when the service is stopped, or paused on another playlist, so a paused session
                // of this same playlist is not restarted. Both flags are cleared so a later rebind
                // in onStart does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * ServiceConnection used to bind to AudioCacheService
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected and this activity's cache file is requested before
            // the sync task starts reading item states from the service.
            audioCacheService.switchCache("audio_cache.dat");

            // Load the cache
            audioCacheService.requestLoad("Radio72268_cache.dat");
            // Bring the rows' cache states in line with the cache.
            playlistSyncTask = new PlaylistCacheSyncTask();
            // The task reads the playlist and both services through this activity reference when
            // doInBackground runs, not when it is created, so it sees whatever the fields hold at
            // that moment.
            playlistSyncTask.activity = Radio72268.this;
            playlistSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Without the cache service its reference and the download task reference are dropped;
            // downloads then fall back to explicit service intents. The binding stays until onStop
            // unbinds it.
            audioCacheService = null;
            playlistAdapterTask = null;
        }
    };

    /**
     * Helper used to blink the time view
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the visibility of the elapsed-time view, so repeated runs make it
            // blink. The view is only available once setTimeText has looked it up, and a null view
            // is skipped.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable that updates the elapsed time and continues to call itself every second
     * while playback is progressing normally.
     *
     * @see #refreshPlaybackUi()
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            // Reads the position from the service and, if the seek bar is cached, moves it as
            // well; getPosition returning -1 means no position and is shown as 0:00. The runnable
            // reposts itself one second later only while the service reports playing, so pausing
            // or stopping ends the loop without any explicit removal.
            if (audioService != null) {
                if (seekBar != null) {
                    int sec = audioService.getPosition();
                    if (sec != -1) {
                        seekBar.setProgress(sec);
                        setTimeText(TimeFormatter.format(sec));
                    } else {
                        seekBar.setProgress(sec);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                } else {
                    // Without a cached seek bar only the time text is updated, and the next run is
                    // posted through the time view instead of the seek bar.
                    int sec = audioService.getPosition();
                    if (sec != -1)
                        setTimeText(TimeFormatter.format(sec));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72268_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gives "radio_event": the type name is lower-cased and the suffix appended.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return the value of the static {@link AndromoActivity.ThemeChecker}
     */
    @Override
    protected boolean isParentReachable() {
        // The checker is static, so one instance serves every instance of this activity; it is
        // asked with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int accentTextColor, int primaryTextColor) {
        // An accent color of -1 means none was supplied, so the control bar keeps its background.
        // The primary color still goes to applyToolbarColor, where -1 falls back to the theme.
        if (accentTextColor != -1) {
            toolbarSwatchColor = accentTextColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    /**
     * Applies the given color to various views
     *
     * @param primaryTextColor Color provided as the 'primary' (i.e. toolbar title) color, or -1 for the theme default
     */
    private void applyToolbarColor(int primaryTextColor) {
        // Explicit color for playback controls
        if (primaryTextColor == -1) {
            // No color given. Get default...
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute (resource id 0) and no color passed in,
            // controlsColor keeps its previous value, initially the translucent white default.
            if (resId != 0) {
                primaryTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                controlsColor = primaryTextColor;
            }
        } else {
            controlsColor = primaryTextColor;
        }

        // The text color starts equal to the controls color and is replaced by the toolbar theme's
        // tint for that color when the theme exists.
        toolbarTextColor = controlsColor;// default
        final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), controlsColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // fills it with controlsColor. The title and time text take the same color. Any view
        // missing from the inflated controls layout is skipped.
        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlsColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlsColor);
        }
        controlView = (ImageView) findViewById(R.id.stop);
        if (controlView != null) {
            controlView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers every receiver through it and onStop
        // unregisters them through the same instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title while we're loading ...
        setToolbarTitle(R.string.Radio72268_activity_title);

        // Inflate the playback controls
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // The music_controls stub is swapped for the radio controls layout. With NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout instead of taking one
        // from the stub.
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View inflatedView = vs.inflate();
            if (inflatedView == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Nail up those music controls
        if (playButton == null) {
            // The buttons are looked up once and cached; updateControls repeats the lookup for
            // play and pause if they are still null.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        /* Hook up the playlist 'recyclerView' */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that content changes do not change the RecyclerView's own size, so adapter
        // updates do not force the list itself to be measured again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only a value of -1 is replaced, so a value already set is kept.
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        // true if the track info dialog was showing or being prepared
        boolean restoringTrackInfo = false;

        // Get any saved state
        if (savedInstanceState != null) {
            // Get the state of the track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled item saved while track info was still being fetched also counts as
            // restoring. The playlist request below then uses a max age of 0 instead of one day,
            // the same as when the dialog itself was showing.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the taskbar status
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the title view at once; later playback broadcasts
            // overwrite it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring these flags lets onCreateOptionsMenu keep or drop the refresh action and
            // turn its indicator back on once the menu exists.
            refreshIndicatorOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto play only on a fresh start that doesn't come from a notification
        boolean startFromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The AutoPlayTrack extra is read only on a fresh start. After recreation the activity
            // has the same intent, and reading it again would play the track a second time.
            if (savedInstanceState == null) {
                autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            }
            startFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true. A launch carrying
        // fromNotification=true, or any recreation with saved state, gives false, so playback is
        // not started again.
        shouldAutoPlay = (savedInstanceState == null && !startFromNotification);

        // There are three paths. If the manager is not loading and the resources describe an
        // expandable playlist, the saved playlist is requested and arrives later by broadcast. If
        // the playlist is not expandable, it is built here from resource arrays and shown at once.
        // If the manager is already loading, its playlist will arrive by broadcast, and the
        // expandable flags are recomputed only on a fresh start.
        if (!Radio72268_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72268_track_types,
                    R.array.Radio72268_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The age passed as the manager's MAX_AGE_MILLISECS extra is one day for a normal
                // start and 0 while track info is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist configures its expander with the same name, source, shuffle and
                // repeat modes and id, the id being this class's name.
                expander.name = "Radio72268/radio_playlist_387867_389039_72268";
                expander = expander.addTracks(this, R.array.Radio72268_track_files,
                        R.array.Radio72268_track_titles, R.array.Radio72268_track_descriptions,
                        R.array.Radio72268_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from getPlaylistMode, which prefers the stored preference; repeat
                // always starts OFF here.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio72268_track_types,
                        R.array.Radio72268_track_files);
            }
            // The playlist in the PlaylistManager will be used, and it may be in the
            // expanding process.
            if (Radio72268_PlaylistManager.isExpanding(this)) {
                // With no options menu yet, this only sets refreshIndicatorOn, and
                // onCreateOptionsMenu turns the indicator on later.
                startRefreshIndicator();
            }
        }

        // Set volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Get the display and its rotation
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the default color for the playback controls
        applyToolbarColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only when a fetch is pending, so onCreate can tell from a null
        // 'GettingTrackInfo' that no request was running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog. When the dialog is not showing, the
        // key is not written and onCreate reads its default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Cached last trackinfo
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshIndicatorOn);
        outState.putBoolean("NeedRefreshAction", needsRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the taskbar status
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the 'getting track info' spinner. Both are shown
        // with showDialog, so they are managed dialogs: the activity recreates them after a
        // configuration change and calls onPrepareDialog before each display.
        final Dialog dlg;
        switch (id) {
            case 2: // Show track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or by cancelling clears the flag, so the dialog
                                // is not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // Show 'getting track info' after long press in playlist
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running fetch, clears the pending
                        // item and removes the dialog, so the next showDialog(3) builds a fresh
                        // one. With no task running, nothing is reset.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == 2) { // Show track info dialog, need to update fields
            // The fields are filled from trackInfoTitle and the other cached strings, which must
            // be set before showDialog(2). Nothing is filled unless showingTrackInfo is set or the
            // view is missing.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A null or empty title shows the 'no title' string instead of a blank line.
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View divider;
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            divider = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when its string is non-empty. Otherwise all three are
            // set to GONE, so no empty rows take space.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                } else
                    return;
                // If there is a description, scroll to the correct position
                final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // The scroll is posted so it runs after the dialog is laid out. The offset is the
                // one saved in instance state, or 0 for a newly filled dialog.
                if (sv != null) {
                    sv.post(new Runnable() {
                        public void run() {
                            sv.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
        }
        // For id==3 ('getting track info') start fetching the track info
        else if (id == 3) {
            // Id 3 starts the fetch. The item comes from pendingItem, which the context menu sets
            // or onCreate restores. With none, an error runnable is posted that removes the
            // spinner and shows a toast.
            AudioItem item = pendingItem;
            if (item == null) {
                if (uiHandler != null)
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                return;
            }
            // Live streams get stream metadata through MetadataFetchTask, unless their URI equals
            // lastBadHtml, in which case the dialog is shown straight away with the empty result.
            if (item.type.isLiveStream()) {
                if (isNotLastBadHtml(item.uri)) {
                    // Ask for track info
                    pendingItem = item;
                    MetadataFetchTask.ResultListener callback = new AudioItemCallback(this, item);
                    MetadataFetchTask task = new MetadataFetchTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else
                    showTrackInfo(item, AudioResult.empty());
            } else {
                // Other items have their tags read, assets through an AssetFileDescriptor and
                // everything else over HTTP, and both report to TrackInfoCallback. The task is
                // kept in trackInfoTask so cancel and onDestroy can stop it.
                pendingItem = item;
                final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetFetchTask task = new AssetFetchTask(callback);
                    trackInfoTask = task;
                    try {
                        String asset = item.uri;
                        // Asset names are relative to the playlist folder when one is set. For
                        // example, folder 'music' and uri 'a.mp3' open 'music/a.mp3'; a null or
                        // empty folder opens 'a.mp3' from the asset root.
                        String assetDir = (playlist != null) ? playlist.folder : null;
                        if (assetDir != null && !"".equals(assetDir)) {
                            asset = assetDir + '/' + asset;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null)
                            uiHandler.post(new TrackInfoResetRunnable(this, item));
                    }
                } else {
                    HttpInfoTask task = new HttpInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * Check an HTML string to see if it's a new string that we should try to parse.
     *
     * @param html String containing the HTML to check
     * @return true if the html string is in line for processing
     */
    private boolean isNotLastBadHtml(String html) {
        // Example: with lastBadHtml null, any non-null URI passes. A URI equal to the stored one
        // fails, as does a null URI.
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // If share item is enabled, use an icon
        if (showShareItem) {
            // With showShareItem set, the share entry is pinned to the toolbar as an icon;
            // otherwise it is removed from the menu.
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // If the playlist is expandable, include the action.
        if (needsRefresh) {
            // The refresh item is kept only when the playlist can be expanded. Holding it lets
            // startRefreshIndicator and stopRefreshIndicator expand or collapse it later, and a
            // start request that arrived before the menu existed is applied here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshIndicatorOn) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Delayed load of banner ad, if there is one.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any track info fetch so its callback does not run after destruction, and drops
        // the item and service references.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed starts true. Cases that did nothing, and the shuffle cases, set it false so
        // the base class also handles the item.
        boolean processed = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.refresh:
                // Saving the list position first lets refreshPlaylistView scroll back to the same
                // row when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else
                    processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                    processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else
                    processed = false;
                break;
            case R.id.share:
                // The share text is chosen in order. First, when the service has a track, it is
                // the formatted service now-playing text, followed by a space and the current
                // item's URL when it has one. Otherwise it is the text built from this playlist's
                // current item. Failing both, it is 'listening to' with the app label.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The placeholder 'no track' title is never shared as the track name.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }
                Intent si = new Intent(Intent.ACTION_SEND);
                si.setType("text/plain");
                si.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(si);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            default:
                processed = false;
        }
        return (processed || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService call while the first connection is still
        // pending. onStop clears both flags after unbinding.
        if (!serviceBound) {
            // Bind to LocalService
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent(
                        "com.renlavik.radioetnoromania.audio.action.START",
                        null,// Uri not required
                        this,
                        AudioService.class
                );
                // The PLAYER_TYPE extra of 3 matches the playerType value this activity assigns on
                // the service.
                intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            // bindService reports whether the bind started, so a failed bind leaves the flag false
            // and the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so registrations stay paired across every start and
        // stop.
        if (audioServiceReceiver == null) {
            IntentFilter bf = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            bf.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bf.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            bf.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            bf.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            bf.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, bf);
        }
        if (ringtoneReceiver == null) {
            IntentFilter bf = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            bf.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            bf.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, bf);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter bf = new IntentFilter("com.renlavik.radioetnoromania.Radio72268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bf.addAction("com.renlavik.radioetnoromania.Radio72268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bf.addAction("com.renlavik.radioetnoromania.Radio72268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bf.addAction("com.renlavik.radioetnoromania.Radio72268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bf.addAction("com.renlavik.radioetnoromania.Radio72268.PlaylistManager.broadcast.ERROR");
            bf.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, bf);
        }

        // Refreshes at once in case the service is already connected; otherwise onServiceConnected
        // refreshes when the bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, playback state and current track are stored each time the activity
        // leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Radio72268_PlaylistManager.isSaving(this)) {
            // An expandable playlist is saved unless the manager is already saving it; a fixed
            // playlist is rebuilt from resources on each create.
            savePlaylist();
        }

        // Cancelling lets the task's loops stop early, and its onPostExecute skips the redraw.
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // Unbinds when a bind is pending as well as when it has completed, since bindService was
        // called in both cases.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // When the activity stops, clear its cached views.
        trackTitleView = null;
        // Dropping the cached views makes later code look them up again: setTrackTitle finds the
        // title view, and the Stopped broadcast finds the seek bar.
        seekBar = null;

        stopRefreshIndicator();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Check expanded playlist status
        if (playlistExpandable) {
            // When returning to an expandable playlist, the manager's status decides what happens.
            // EXPANDED runs expansion again, SAVED reloads with a one-day max age, and any other
            // status does nothing.
            AdManager.resume();
            PlaylistStatus ps = Radio72268_PlaylistManager.getStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set the title in the taskbar.
     *
     * @param msg
     */
    private void setTrackTitle(String msg) {
        // The text is stored even when the view is missing, so onSaveInstanceState can keep it and
        // onCreate can restore it.
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    private void setTimeText(String msg) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(msg);
        }
    }

    /**
     * Show Android Toast messages
     *
     * @param msg
     */
    private void showToast(String msg) {
        // If there is no message, don't show anything
        if (msg == null || msg.length() <= 0)
            return;
        // One Toast is reused, so a new message replaces the text of the one already shown instead
        // of queueing another toast.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Update the visibility of the play and pause controls
     * according to the status of the audio service.
     *
     * @param isPlaying True if playback active
     */
    private void updateControls(boolean isPlaying) {
        // Pause is shown only when playback is active and the service holds this activity's
        // playlist; while another playlist plays, this screen shows play. Each call sets one of
        // the two buttons VISIBLE and the other GONE.
        boolean playing = false;
        if (isPlaying) {
            if (isPlaylistPlaying()) {
                playing = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!playing) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Save the current list position, player state and track.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;
        // Saves the first fully visible row. NO_POSITION (-1), for example on an empty list, is
        // stored as 0.
        int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentIndex == -1)
            currentIndex = 0;// NO_POSITION
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", currentIndex);
                if (playlist != null) {
                    // The playback state is stored by its enum name, and the current track by its
                    // playlist index, where -1 is the value used elsewhere for no current track.
                    editor.putString("playerState",
                            playlist.playbackState.name()
                    );
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex()
                    );
                }

                // commit writes synchronously, so the values are on disk before this method
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * @return true if the audio service holds this activity's playlist
     */
    private boolean isPlaylistPlaying() {
        // Used throughout to ignore service events and state that belong to a playlist other than
        // this activity's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Listener for context menu item selection on playlist items
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id the action, as set in
        // onCreateTrackContextMenu. An id of -1 is not a track, so it goes to the base class.
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        Intent cIntent;
        AudioItem audioItem;
        switch (groupId) {
            // Stores the item and shows the spinner. onPrepareDialog(3) then starts the fetch for
            // pendingItem.
            case PLAYLIST_ITEM_GET_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // The ringtone, notification and alarm actions first need permission to write system
            // settings. Without it the user is asked, and the request continues in
            // onActivityResult. With it, the storage permission check follows directly.
            case PLAYLIST_ITEM_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, itemId);
                    } else {
                        handleRingtonePermission(1, itemId);
                    }
                }
                return true;
            case PLAYLIST_ITEM_SET_AS_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, itemId);
                    } else {
                        handleRingtonePermission(2, itemId);
                    }
                }
                return true;
            case PLAYLIST_ITEM_SET_AS_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, itemId);
                    } else {
                        handleRingtonePermission(3, itemId);
                    }
                }
                return true;
            // Builds the share text from the chosen item, falling back to the app label when the
            // item has neither title nor URI. A missing item or playlist shows an error toast
            // instead.
            case PLAYLIST_ITEM_SHARE:
                if (shareEnabled) {
                    cIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            }
                            cIntent = new Intent(Intent.ACTION_SEND);
                            cIntent.setType("text/plain");
                            cIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (cIntent != null) {
                        startActivity(cIntent);
                        return true;
                    }
                }
                return true;
            // Download and play applies to downloadable, non-live items. A PLAY intent for this
            // index, carrying the playlist id, the manager's action prefix, the title and a
            // PendingIntent that reloads the saved playlist file, is wrapped in a PendingIntent
            // and handed to the cache download.
            case PLAYLIST_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem downloadItem;
                    downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. A
                        // PendingIntent with the same code and an equal intent would otherwise
                        // match an earlier one and keep that one's extras.
                        final int requestId = IdGenerator.next();
                        final Playlist copy = playlist;
                        final String title = downloadItem.title;
                        final Intent playIntent = new Intent(
                                "com.renlavik.radioetnoromania.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                        // Add the playlist id if one created
                        if (copy != null) {
                            playIntent.putExtra(
                                    "com.renlavik.radioetnoromania.extra.PLAYLIST_ID",
                                    copy.id);
                        }
                        // Add info in case the playlist is released
                        playIntent.putExtra(
                                "com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio72268_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", title);
                        }

                        // Intent used to reload the playlist if needed
                        Intent loadPlaylist = Radio72268_PlaylistManager.createLoadIntent(
                                this,
                                "Radio72268_playlist.json"
                        );
                        PendingIntent loadIntent = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadPlaylist,
                                0
                        );
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        final PendingIntent pi = PendingIntent.getService(
                                this, requestId,
                                playIntent, 0);
                        if (pi != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise an explicit DOWNLOAD intent with the URI, AUTOPLAY true
                            // and the play PendingIntent starts the cache service.
                            if (audioCacheService != null)
                                audioCacheService.download(downloadItem.uri, false, true, pi);
                            else {
                                cIntent = new Intent(
                                        "com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", downloadItem.uri);
                                cIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                                cIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", pi);
                                startService(cIntent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Plain download follows the same route as download and play but sends no play intent,
            // and AUTOPLAY is false in the fallback intent.
            case PLAYLIST_ITEM_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem downloadItem;
                    downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(downloadItem.uri);
                            return true;
                        } else {
                            cIntent = new Intent(
                                    "com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", downloadItem.uri);
                            cIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                            startService(cIntent);

                            return true;
                        }
                    }
                }
                return true;
            case PLAYLIST_ITEM_CANCEL_DOWNLOAD:
                // Cancelling a download needs the bound cache service; while it is unbound,
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem cancelItem;
                    cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                return true;
            // Both play groups start the track and then leave the switch, returning true after it.
            case PLAYLIST_ITEM_PLAY_NOW:
            case PLAYLIST_ITEM_PLAY:
                playTrack(itemId);
                break;
            case PLAYLIST_ITEM_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; for any other row nothing is sent.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    cIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(cIntent);
                    return true;
                }
                return true;
            case PLAYLIST_ITEM_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    cIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(cIntent);
                    return true;
                }
                return true;
            case PLAYLIST_ITEM_RESTART:
                // If this is the current track, stop it before resetting its cache entry
                if (audioService != null && playlist != null) {
                    // Restart first stops the track through the service object if it is the one
                    // playing, then sets the cache item's size to 0 and redraws the list. For any
                    // other track only the size is reset, which needs the cache service.
                    boolean notifyAdapter = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        notifyAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        notifyAdapter = true;
                    }
                    if (notifyAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case PLAYLIST_ITEM_REMOVE_FROM_CACHE:
                // Removal from the cache goes through the bound service or, while it is unbound,
                // through an explicit DELETE intent carrying the URI.
                if (playlist != null) {
                    final AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(deleteItem.uri);
                            return true;
                        } else {
                            cIntent = new Intent(
                                    "com.renlavik.radioetnoromania.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", deleteItem.uri);
                            startService(cIntent);
                            return true;
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Ask the user to allow this app to write system settings, needed to set a ringtone.
     *
     * @param jtype Type of request (ringtone, notification, alarm)
     * @param type  Index of the track
     */
    private void requestWriteSettingsPermission(final int jtype, final int type) {
        // Stores the request before asking, so onActivityResult can continue it when the settings
        // screen returns with request code 50.
        pendingJ = jtype;
        pendingK = type;
        final int resId = R.string.write_settings_permission_request;
        showConfirmDialog(getString(resId),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:// Allow
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // directly.
                                Uri uri = Uri.parse("package:com.renlavik.radioetnoromania");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:// Cancel
                            default:
                                pendingJ = -1;
                                pendingK = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingJ = -1;
                        pendingK = -1;
                    }
                }
        );
    }

    /**
     * Handle the result of the write settings screen
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // The result code is not used; permission is read again from the system. If it is
                // now granted and a request is stored, the request moves on to the storage
                // permission check.
                boolean hasPerms = canWriteSettings();
                if (hasPerms) {
                    if (pendingJ != -1) {
                        if (pendingK != -1) {
                            handleRingtonePermission(pendingJ, pendingK);
                        }
                    }
                } else {
                    pendingJ = -1;
                    pendingK = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean ret = true;
        // Below API 23 write-settings access needs no runtime approval, so true is returned. From
        // 23 the user's choice is read with Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= 23) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * Check the external storage permission and set the ringtone if it is granted,
     * otherwise request it.
     *
     * @see #onRequestPermissionsResult(int, String[], int[])
     */
    private void handleRingtonePermission(int jtype, int ktype) {
        // Check if we have write permission
        pendingJ = jtype;
        pendingK = ktype;
        // The request type (1, 2 or 3) is also used as the permission request code, so
        // onRequestPermissionsResult can pick the sound type from it, while pendingK supplies the
        // track.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the user has already denied the permission once, a rationale dialog comes
            // first. OK then requests the permission with pendingJ as the code, and Cancel or
            // dismissing the dialog drops the request.
            boolean shouldRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission);
            if (shouldRationale) {
                // Explain to the user why the permission is needed before requesting it
                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:// Allow
                                        ActivityCompat.requestPermissions(
                                                Radio72268.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingJ
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:// Cancel
                                    default:
                                        pendingJ = -1;
                                        pendingK = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingJ = -1;
                                pendingK = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        jtype);
            }
        } else {
            // Permission already granted
            switch (pendingJ) {
                // With storage permission already granted, the type is mapped straight to the
                // ringtone manager type and the pending request is cleared.
                case 1:
                    setRingtone(pendingK, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingK, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingK, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingJ = -1;
            pendingK = -1;
        }
    }

    /**
     * Handle the permission request result
     *
     * @see #handleRingtonePermission(int, int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the type chosen in handleRingtonePermission, and the track comes
        // from pendingK. Unknown codes go to the base class, and the pending request is cleared on
        // every path.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingK, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingK, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingK, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset
        pendingJ = -1;
        pendingK = -1;
    }

    /**
     * Show confirmation dialog (e.g. to get settings permission)
     *
     * @param message
     * @param listener
     * @param cancelListener
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its 'which' argument. The
        // cancel listener covers dismissal without a button, such as the back key.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Build the 'listening to' text for the given item.
     *
     * @param item The AudioItem that is being operated upon
     * @return String containing the 'now playing' text for the item
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String year = item.year;
                boolean hasArtist = false,
                        hasAlbum = false,
                        hasYear = false;
                if (trackArtist != null && trackArtist.length() > 0)
                    hasArtist = true;
                if (trackAlbum != null && trackAlbum.length() > 0)
                    hasAlbum = true;
                if (year != null && year.length() > 0)
                    hasYear = true;
                // Details go in parentheses in the order artist, album, year, joined by ', ', and
                // empty ones are skipped. Example: title 'T', artist 'A', no album, year '1999'
                // gives 'T (A, 1999)'; year alone gives 'T (1999)'. With no details the title is
                // used alone.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = trackTitle + " (";
                    if (hasArtist) {
                        text += trackArtist;
                        if (hasAlbum) {
                            text += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += trackAlbum;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    trackTitle = text + ")";
                }
                // Append the link for web items
                if (item.hasUrl()) {
                    // Web items get a space and their URI appended after the title text.
                    nowPlaying = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    nowPlaying = trackTitle;
                }
            } else {
                // An item without a title falls back to its URI. With neither, the text is empty
                // and the caller's fallback applies.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        // Non-empty text is wrapped in the listening_to format. Empty text stays empty, so callers
        // can apply their own fallback.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Sets the specified track as the current ringtone
     *
     * @param index    Index of the track to set as ringtone
     * @param ringtone One of {@link RingtoneManager#TYPE_RINGTONE}
     *                 or {@link RingtoneManager#TYPE_NOTIFICATION} or
     *                 {@link RingtoneManager#TYPE_ALARM}
     */
    private void setRingtone(int index, int ringtone) {
        // Check if SD card is available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Setting a sound needs mounted external storage. The toast names the sound type
            // through getRingtoneTypeName.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtone)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Check if playlist exists
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item
        AudioItem audioItem = null;
        // The index is checked with isValidIndex before getItem; an invalid index leaves the item
        // null, and the final branch reports it.
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }

        // If not null, set ringtone
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtone)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Devices without phone support can't use a ringtone
            if (!isGsmPhone() && ringtone == RingtoneManager.TYPE_RINGTONE) {
                // Only the ringtone type needs a phone; notification and alarm sounds are still
                // allowed on devices without one.
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Set the ringtone
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The sound is set by SetRingtoneService from the item, the playlist folder and the
            // type. SetRingtoneReceiver is registered for that service's RINGTONE_SET and ERROR
            // broadcasts.
            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", ringtone);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
    }


    /**
     * AudioServiceReceiver listens for changes in the status of the
     * audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;// the service may be playing a different playlist
            }
            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {

                String playerState = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant for valueOf to
                // map it.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(playerState);
                switch (ps) {
                    case Preparing:
                        // Preparing counts as active playback: the title comes from the service,
                        // pause is shown, blinking stops, and the position resets to 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop drops the cached
                        // one. The title is cleared unless it already shows the 'no track' text.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Playing refreshes the time and, through refreshPlaybackUi, schedules the
                        // one-second progress runnable again.
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the elapsed time; the progress
                        // runnable stops on its own because the service no longer reports playing.
                        updateControls(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    default:
                }
                // The list is redrawn after every state change so the rows can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in SEEK_POSITION, defaulting to 0, and is formatted
                    // with TimeFormatter like the progress runnable.
                    int val = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(val);
                    setTimeText(TimeFormatter.format(val));
                } else {
                    int val = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(val));
                }
            } else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
                // Empty text shows 'no track'. A non-empty text that arrives while the service is
                // stopped clears the title instead, unless the title already shows 'no track'.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)) {
                // NOP
            } else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                // Service errors are shown in the title line; an error broadcast without a message
                // leaves the title unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }


    /**
     * AudioCacheServiceReceiver listens for broadcasts of the audio cache; it does nothing yet.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * SetRingtoneReceiver listens for changes in the status of the
     * ringtone setup service.
     */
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
     * PlaylistManagerReceiver listens for PlaylistManager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renlavik.radioetnoromania.Radio72268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, by comparing the service's playlist with
                // the old one: the service is updated only if it holds no playlist or one isSameAs
                // this activity's.
                boolean updateAudioService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Each loaded playlist starts with repeat OFF and the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio72268_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. Service state is carried into the new playlist first,
                    // then the list is redrawn with it, then it is saved back through the manager,
                    // and finally the playback UI and blinking are refreshed.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if ("com.renlavik.radioetnoromania.Radio72268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist must be expanded.
                expandPlaylist();
            } else if ("com.renlavik.radioetnoromania.Radio72268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Reload the expanded playlist from the PlaylistManager, without saving it
                boolean updateAudioService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Handled like a loaded playlist, except that nothing is saved here, because
                // expandPlaylist's request already carries SAVE_AFTER_EXPANDING. The refresh
                // indicator is stopped even when no playlist came back.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio72268_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.renlavik.radioetnoromania.Radio72268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.renlavik.radioetnoromania.Radio72268.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING changes the UI,
                // stopping the indicator that expandPlaylist started.
                String stat = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the audio service, carrying over the current track
     * and playback state of the playlist the service holds.
     */
    private void syncWithServicePlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                Playlist.prepare();
                // When the service's playlist does not match but isSameAs the new one, the current
                // track is carried over. The service's index is kept if it still points at the
                // playing item. Otherwise the playing item is searched in the new list, first by
                // equality and then by URI. Example: the service index no longer matches the
                // playing item, which sits at 6 in the new list, so the index becomes 6.
                if (!ap.matches(playlist)) {
                    if (!ap.isSameAs(p)) {
                        return;
                    }
                    int aIndex = ap.getCurrentIndex();
                    if (aIndex == -1
                            || !AudioItem.areSame(ap.getItem(aIndex), audioService.getCurrentItem())) {
                        // Find the index of the current item in the new playlist
                        AudioItem cPlaying = audioService.getCurrentItem();
                        if (cPlaying != null) {
                            aIndex = p.indexOf(cPlaying);
                            if (aIndex == -1) {
                                aIndex = p.indexOfUri(cPlaying.uri);
                            }
                        } else {
                            aIndex = -1;
                        }
                    }
                    // An index of -1, or any invalid index, leaves the new playlist's current
                    // index unchanged.
                    if (p.isValidIndex(aIndex)) {
                        p.setCurrentIndex(aIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist and did not
                // return early above.
                p.playbackState = audioService.getState();
            }
            // A service that had no playlist simply receives the new one, with playerType set to
            // 3.
            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }

    /**
     * @return the correct PlaylistMode for this playlist
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Checked in order: the stored PLAYLIST_MODE preference, this playlist's mode, the
        // service's mode, then SEQUENTIAL. Example: no stored value and no playlist yet, but a
        // bound service in SHUFFLE, gives SHUFFLE.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String stored = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (stored != null) {
            mode = Playlist.ShuffleMode.valueOf(stored);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Set the shuffle mode of the playlist and store it in the preferences.
     *
     * @param mode The new shuffle mode
     * @param msg  Message to show, if any
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // The mode is set on the local playlist and on the service's playlist, which may be
        // different objects, then stored so getPlaylistMode returns it first from then on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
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
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Set the repeat mode of the playlist and store it in the preferences.
     *
     * @param mode The new repeat mode
     * @param msg  Message to show, if any
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service is told through setRepeatMode, the local playlist field is set, and
        // REPEAT_MODE is stored in the shared player preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * @return the SharedPreferences shared by the audio activities
     */
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file, so any activity opening the same name shares the modes, unlike
        // getPreferences in savePlaybackState, which is private to this activity class.
        SharedPreferences prefs = getSharedPreferences(
                "com.renlavik.radioetnoromania.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    @Override
    public void onClick(View v) {
        final Intent t;
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and starts at the playlist's current
                // index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    t = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    t.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", trackIndex);
                    t.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                    startService(t);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    t = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(t);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    t = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(t);
                }
                break;
            // Previous and next go through the service only when it holds this playlist. Otherwise
            // they just move the playlist's own current index and redraw the list, without
            // starting playback.
            case R.id.prev:
                if (isPlaylistPlaying()) {
                    t = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(t);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    t = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(t);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles on the effective mode from getPlaylistMode, so a stored
                // preference decides even if the playlist holds another value, and a toast
                // confirms the change.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or repeat mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                }
                break;
            default:
        }
    }

    /**
     * Call back from {@link PlaylistAdapter}: play the clicked track.
     *
     * @param index
     */
    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Initialize the context menu for a playlist item
     *
     * @param menu  The menu to be initialized
     * @param index Index of the selected item
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Invalid indexes and a missing playlist add nothing to the menu.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        final AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            // The header uses the track title, and track info is offered only when the item
            // exists.
            menu.setHeaderTitle(audioItem.title);
            menu.add(PLAYLIST_ITEM_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Each entry uses its action constant as group and the track index as item id, which
        // onContextItemSelected decodes. The ringtone entry also needs a device with a phone.
        if (ringtoneEnabled && isGsmPhone()) { // Not supported on devices without phone
            menu.add(PLAYLIST_ITEM_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(PLAYLIST_ITEM_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(PLAYLIST_ITEM_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(PLAYLIST_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Updates the cache states of the playlist items from the cache service.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by the creator before execute. The task reads the activity's fields through it on a
         * background thread.
         */
        Radio72268 activity;

        @Override
        protected void onCancelled() {

        }

        /**
         * Updates the cache state of each playlist item, re-requests queued downloads
         * and marks the item being played.
         *
         * @param params No params
         * @return {@link Boolean} indicating if the list was updated
         */
        @Override
        protected Object doInBackground(Object... params) {
            // The playlist and cache service are read once. The loop runs over that playlist's
            // size and stops early once the task is cancelled.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            boolean change = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // The cache and auto-download settings are read once for the whole pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheDownloads = CacheSettings.isAutoDownloadEnabled();

                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // A row is treated as now playing only when the service holds this playlist
                    // and the row isSameAs the service's current item; otherwise the comparison is
                    // made against the empty item.
                    boolean nowPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());

                    // Get the current playing item
                    AudioItem nowPlayingItem = (nowPlaying ? audioService.getCurrentItem() : AudioItem.empty());

                    final int len = currentPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean nowPlayingMatch = item.isSameAs(nowPlayingItem);

                            // For downloaded items the cached flag is reconciled with the file on
                            // disk. A flagged item whose file is missing, or whose caching is off,
                            // is unflagged. An unflagged DOWNLOADED item is flagged if its file
                            // exists and reset to NONE if not.
                            if (audioCacheService.isDownloaded(itemUri)) {
                                CacheItem ci = audioCacheService.getItem(itemUri);
                                if (ci.cached) {
                                    // The cached file is gone or caching is off
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(ci.fileName))) {
                                        audioCacheService.setItemFlag(itemUri, false);
                                        change = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
                                        audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    change = true;
                                }
                                CacheItem.CacheState state = ci.state;

                                // With auto download on, items still QUEUED are requested again. A
                                // PLAYING or STREAMING mark on any row other than the one being
                                // played becomes STOPPED.
                                if (cacheDownloads && state == CacheItem.CacheState.QUEUED) {
                                    // Re-request the download of queued items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!nowPlaying || !nowPlayingMatch)) {
                                    // Only the item being played may be marked as playing/streaming
                                    audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    change = true;
                                }
                            }

                            // Mark the item being played with the state of the audio service
                            if (nowPlaying && nowPlayingMatch) {
                                CacheItem.CacheState newState;
                                // The playing row takes STREAMING or PLAYING from the service
                                // while playing, or PAUSED. Any other service state leaves the row
                                // untouched through continue.
                                if (audioService.isPlaying())
                                    newState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                else if (audioService.isPaused())
                                    newState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;
                                audioCacheService.setItemStatus(itemUri, newState);
                                change = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached files are checked
                    String itemUri;
                    final int len = currentPlaylist.size();
                    // Without the audio service only the file checks run. continue skips rows
                    // whose state already agrees with the files, so change is set only when a flag
                    // or status was written.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            itemUri = item.uri;
                            if (audioCacheService.isDownloaded(itemUri)) {
                                CacheItem ci = audioCacheService.getItem(itemUri);
                                if (ci.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
                                        audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                change = true;
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any cache entry was written and the list
            // needs a redraw.
            return new Boolean(change);
        }

        /**
         * Update the list items
         *
         * @param result Result provided by {@link #doInBackground(Object...)}, in this
         *               case a {@link Boolean} object indicating if the adapter should be notified
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // A cancelled task skips the redraw; onStop cancels it when the activity stops.
            if (isCancelled()) {
                return;
            }
            if (b) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * @return true if the named file exists in the audio cache
     */
    private boolean isCachedFileAvailable(String fileName) {
        // A missing service, or a null or empty file name, counts as not available; otherwise the
        // service's path for the name must exist on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Show the track info dialog
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        // Don't need to hold it anymore
        trackInfoTask = null;
        pendingItem = null;

        // The dialog work is posted to uiHandler, so it runs on the main thread whichever thread
        // calls this method.
        if (uiHandler != null) {
            // Run this in the UI thread
            uiHandler.post(new Runnable() {
                public void run() {
                    // Dismiss the 'getting track info' view, then
                    // display the track info itself.
                    removeDialog(3);
                    // Save to internal fields so we can reuse dlg if saved/restored
                    String shoutcastText;
                    // A real result adds the stream's song title under the item title after a
                    // blank line. It also builds the status text one entry per line: online or
                    // offline, from status non-zero or zero, then current and unique listeners,
                    // peak, maximum and bitrate.
                    if (result != null && result != AudioResult.empty()) {
                        // Build the shoutcast text
                        String lineSep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Insert a blank line
                            trackInfoTitle = item.title +
                                    lineSep +
                                    lineSep +
                                    result.getSongTitle();
                        } else
                            trackInfoTitle = item.title;

                        shoutcastText
                                = getString(
                                (result.status != 0) ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so the dialog hides those sections; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the view
                    // instead of returning early.
                    showingTrackInfo = true;
                    showDialog(2);// the track info dialog
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Special test used to show/hide the ringtone context menu item
     * on devices that have a phone.
     *
     * @return true if the device has a phone, false if not
     */
    private boolean isGsmPhone() {
        boolean ret = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE gives false, so any
        // other phone type, CDMA included, gives true.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            ret = true;
        }
        return ret;
    }

    /**
     * Show the refresh indicator
     * <p/>
     * If the action bar is not yet ready,
     * set the flag to show it when it is ready.
     */
    private void startRefreshIndicator() {
        // The indicator is the refresh item's expanded action view. refreshIndicatorOn carries the
        // request until onCreateOptionsMenu finds the item, and it is cleared once the view is
        // expanded.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshIndicatorOn = false;
        } else {
            // Set the flag - used when the options menu is
            // created to turn on the indicator.
            refreshIndicatorOn = true;
        }
    }

    /**
     * Stop the refresh indicator
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a start request that was still waiting
        // for the menu is dropped.
        refreshIndicatorOn = false;
    }


    /**
     * Save the playlist to the backing file
     * asynchronously in the playlist manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.renlavik.radioetnoromania.Radio72268.PlaylistManager.action.SAVE",
                null,
                this,
                Radio72268_PlaylistManager.class
        );
        intent.putExtra(
                "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                "Radio72268_playlist.json"
        );
        // The playlist object goes to the manager through its static current playlist before the
        // SAVE intent is sent, since the intent carries only the file name.
        Radio72268_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request that the playlist manager load the saved playlist.
     */
    private void loadPlaylist(long ageInMilliseconds) {
        Intent intent = new Intent(
                "com.renlavik.radioetnoromania.Radio72268.PlaylistManager.action.LOAD",
                null,
                this,
                Radio72268_PlaylistManager.class
        );
        intent.putExtra(
                "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                "Radio72268_playlist.json"
        );
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
        // receiver answers NOT_LOADED by expanding the playlist.
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(intent);
    }

    /**
     * Play the specified track.
     *
     * @param index
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist even when nothing can be sent, so the play button
            // later starts from this track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item confirms the index is a real row. Without the item or the service,
        // nothing is sent.
        AudioItem trackItem = (adapter != null) ? adapter.getItem(index) : null;
        if (trackItem != null && audioService != null) {
            // The service takes this playlist before the PLAY intent, so TRACK_INDEX refers to its
            // rows.
            audioService.setPlaylist(playlist);// update with the new playlist
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi fetch the title from the
            // service again.
            trackTitleView = null;
            // If the service is not bound, the same intent is used to bind, and the UI refresh
            // then happens in onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Refresh the indicators if the audio service is in use (i.e. last used
     * to play something from this playlist).
     */
    private void refreshPlaybackUi() {
        // Verify service is available
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }
        // With a track, a position of -1 shows 0:00. The one-second progress runnable is scheduled
        // only while playing and only if the time view was found; without a track the time reads
        // 0:00.
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int sec = audioService.getPosition();
            if (sec != -1)
                setTimeText(TimeFormatter.format(sec));
            else
                setTimeText("0:00");
            if (audioService.isPlaying()) {
                if (timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updateControls(audioService.isPlaying());
    }

    /**
     * Return the name of the type specified. This gets the string from resources.
     *
     * @param ringtone One of {@link RingtoneManager#TYPE_RINGTONE}
     *                 or {@link RingtoneManager#TYPE_NOTIFICATION} or
     *                 {@link RingtoneManager#TYPE_ALARM}
     * @return String representation of the type
     */
    private String getRingtoneTypeName(int ringtone) {
        int resId;
        // Only the three ringtone manager types are accepted. Any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (ringtone) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtone);
        }
        return getString(resId);
    }


    /**
     * Ask the playlist manager to expand the playlist defined by the resource arrays.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.renlavik.radioetnoromania.Radio72268.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio72268_PlaylistManager.class
        );
        // A new playlist with the same name, id and modes as onCreate's is placed in the manager
        // first. The intent then carries the resource array ids for files, titles, descriptions
        // and types, the save file name, and a request to save after expanding. Results arrive as
        // PLAYLIST_EXPANDED or ERROR broadcasts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio72268/radio_playlist_387867_389039_72268";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Radio72268_PlaylistManager.setCurrentPlaylist(
                expander.build()
        );
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72268_track_files);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72268_track_titles);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72268_track_descriptions);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72268_track_types);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                "Radio72268_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshIndicator();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as context and as both listeners; after
        // that it only receives the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio72268
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Scrolls back to the first visible row stored by savePlaybackState, or 0 if none was
            // stored.
            int currentIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(currentIndex);
        }
        if (playlist != null && audioService != null) {
            // Same auto-play rule as onServiceConnected. The first of the two to run with both
            // playlist and service present uses up the request, but only an AutoPlayTrack index
            // plays regardless of state here, and shouldAutoPlay is cleared only when one of the
            // two branches ran.
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            } else
                return;
            shouldAutoPlay = false;
        }

    }

/**
 * Receives tag data for a non-stream item and fills the activity's cached track info fields, then
 * shows dialog 2. A null result leaves artist, album and year empty, and the stream status text is
 * always cleared.
 */
final class TrackInfoCallback implements com.renlavik.radioetnoromania.TrackInfoCallback {

    final Radio72268 radio;
    final AudioItem item; 

    TrackInfoCallback(Radio72268 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes the spinner and drops the finished task before the fields are filled.
        radio.removeDialog(3);
        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist; radio.trackInfoAlbum = trackInfo.album; radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = ""; radio.trackInfoAlbum = ""; radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = ""; radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;

        // The fields must be filled before showDialog reads them.
        radio.showingTrackInfo = true;
        radio.pendingItem = null;

        radio.showDialog(2);
    }
}

/**
 * Posted when dialog 3 is prepared without a pending item: it removes the spinner dialog and shows
 * a long 'unable to get track info' toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio72268 radio;
    
    TrackInfoErrorRunnable(Radio72268 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
            radio.removeDialog(3);
            Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
            toast.show();
    }
}
}
