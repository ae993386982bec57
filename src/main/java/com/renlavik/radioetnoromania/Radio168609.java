/*
 * Drives a radio playlist screen: it shows a playlist of tracks and live streams in a RecyclerView
 * and controls playback by sending intents to AudioService, while staying bound to it to read its
 * state. onCreate either builds the playlist straight from resource arrays or asks
 * Radio168609_PlaylistManager to load or expand it; that result comes back as a local broadcast to
 * PlaylistManagerReceiver, while AudioServiceReceiver mirrors playback state into the controls.
 * Whichever arrives last, the service connection or the playlist, starts any requested autoplay.
 * Long-pressing a row offers track info (fetched by background tasks into a dialog), sharing, and
 * setting the track as a ringtone, notification or alarm sound once the needed permissions are
 * granted. onStart binds and registers the receivers; onStop saves, unbinds and unregisters them.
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * track-click and track-menu listener, which is why refreshPlaylistView passes this three times
 * when it builds the PlaylistAdapter.
 */
public class Radio168609 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Success action that SetRingtoneReceiver listens for; onStart registers it on the local
     * broadcast manager together with the SetRingtoneService ERROR action.
     */
    public static final String ACTION_RINGTONE_SET =
            "com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET";

    /**
     * Error action added to the AudioServiceReceiver filter; when the broadcast carries an
     * ERROR_MESSAGE extra, that text replaces the track title.
     */
    public static final String ACTION_AUDIO_SERVICE_ERROR =
            "com.renlavik.radioetnoromania.broadcast.ERROR";

    /**
     * Name of the shared preferences file used by this activity.
     */
    private static final String PREFS_NAME = "com.renlavik.radioetnoromania.AudioActivity";

    /**
     * This key and the two playback keys below are written to getPreferences, the activity's own
     * preference file, not to the PREFS_NAME file that getPrefs opens; refreshPlaylistView reads
     * the list index back from that same file, with 0 as the default.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Written to the PREFS_NAME file by setShuffleMode, as the name of the ShuffleMode constant.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Written together by savePlaybackPosition whenever a playlist exists: the name of the
     * PlaybackState constant and the playlist's current index, which may be -1.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Written to the PREFS_NAME file by setRepeatMode, as the name of the RepeatMode constant.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * The bundle keys from here to STATUS_KEY are written in onSaveInstanceState and read back in
     * onCreate. This lets an open track info dialog or a running fetch, the refresh menu state and
     * the title text survive recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Keeps lastBadHtml across recreation, so hasHtmlChanged goes on comparing against the same
     * URL.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Key for the parcelled pendingTrack. It is written only while a fetch is pending, and finding
     * it on restore marks track info as active.
     */
    private static final String TRACK_INFO_TRACK_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Despite its name, this key stores refreshProgressShown, the flag that makes
     * onCreateOptionsMenu show the refresh progress once the menu exists.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_KEY = "StatusText";

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission
     * and matched in onActivityResult. It is separate from the codes 1 to 3 used for the storage
     * permission request.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids: DIALOG_GET_TRACK_INFO is the progress dialog whose preparation starts
     * the fetch, and DIALOG_TRACK_INFO shows the fetched fields. Both go through onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    private static boolean controlsEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether this activity passes the material
     * theme check.
     */
    private static AndromoActivity.ThemeChecker activityHelper = new AndromoActivity.ThemeChecker();

    /**
     * Last toolbar swatch colour other than -1; onToolbarSwatchReady applies it as the background
     * of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under STATUS_KEY and compared with the no_track string by the playback receiver.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. It is null until
     * a connection arrives, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and audioCacheService are set by cacheConnection. When no cache service is
     * connected, the cache menu actions send intents to AudioCacheService instead.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop; onPostExecute checks isCancelled, so
     * results that arrive after the stop are discarded.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info shown in the dialog, filled by applyTrackInfo and saved in the bundle, so a
     * recreated dialog is refilled without fetching again. trackInfoScrollY is the description's
     * vertical scroll offset in pixels.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being retrieved.
     */
    AudioItem pendingTrack;

    /**
     * The running info fetch. It is set in onPrepareDialog, cleared by showTrackInfo, and
     * cancelled with interruption when the progress dialog is cancelled or the activity is
     * destroyed; pendingTrack is set and cleared alongside it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Most recent URL used to read live stream info.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track arrays need expanding by Radio168609_PlaylistManager. In that
     * case the playlist is loaded or expanded through that service, refreshed on restart and saved
     * on stop; otherwise onCreate builds it directly.
     */
    private boolean playlistExpandable;

    /**
     * Whether autoplay should start once the playlist and service are ready.
     */
    private boolean autoPlayOnStart;

    /**
     * Set when the activity retains state across a configuration change, and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Found in onCreate and relied on afterwards: playTrackAt, onClick and the receivers call
     * getAdapter on it directly. The adapter itself is created lazily by refreshPlaylistView.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefreshAction
     * is false and the item is removed. refreshProgressShown remembers a progress request made
     * while the item was missing, so the menu can apply it later. needRefreshAction decides
     * whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressShown;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible. Its OK button or a cancel clears it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The current playlist to be used when playing audio.
     */
    private Playlist playlist;

    private CacheLoader LoadCache;

    /**
     * Views looked up lazily by id and cached. onStop drops seekBar and trackTitleView so the next
     * start looks them up again, and a null trackTitleView also tells updatePlaybackUi to rewrite
     * the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Play and pause are never visible together: updatePlayPauseButtons shows one and sets the
     * other to GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate replaces it with the screen's label id, which the
     * share fallbacks pass to AppLabels.getLabel.
     */
    int accentColor = -1;

    /**
     * Pending sound request, kept across permission prompts. pendingPermissionRequest holds the
     * menu group (1 ringtone, 2 notification, 3 alarm), which also serves as the permission
     * request code, and pendingPermissionType holds the track index. Both are -1 when nothing is
     * pending and are reset after every outcome.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Type of player used for audio.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queuing a second toast.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and texts, replaced by applyToolbarColor. toolbarTextColor starts
     * with the same value and later becomes the theme's contrast colour for the tint.
     */
    private int themeColor = 0xDFFFFFFF;

    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * serviceBound follows the connection callbacks. bindRequested stops onStart and playTrackAt
     * from binding again while a bind is still pending, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * These flags decide which long-press menu entries exist and which of the matching actions
     * onContextItemSelected carries out. shareMenuShown decides whether the share action stays in
     * the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Whether the current time view is made visible (otherwise invisible) at the next blink.
     */
    private boolean progressToggle = false;

    /**
     * Handler used to dispatch UI-related tasks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Current rotation of the display.
     */
    private int displayRotation = -1;

    /**
     * Track to play as soon as possible, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * Service connection used to receive notification from the audio playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder must be a ServiceBinder; audioService is still checked for null below
            // before it is used.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshing here covers the case where onStart ran before the binder arrived and
            // found no service to read from.
            updatePlaybackUi();

            // A paused session of this playlist starts blinking at once, because the Paused
            // broadcast may have been sent while the receivers were unregistered.
            if (audioService != null && isPlaybackActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Playlist sync. When the service holds a non-empty list that isSamePlaylist matches,
            // the activity adopts the service's instance, so both share one current index and one
            // state. A different non-empty list is left alone, and an empty or missing one is
            // replaced by the activity's list.
            if (playlist != null && audioService != null) {
                // Synchronize the activity's playlist with the service's.
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Autoplay runs here only if the playlist arrived before the service; otherwise
                // refreshPlaylistView does it when the playlist arrives. An explicit autoPlayTrack
                // takes priority over start-of-list autoplay, which starts only while the service
                // is stopped or paused on another list, and both flags are cleared so neither path
                // plays again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                if (autoPlayOnStart) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Service connection used to receive notification from the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // As soon as the cache service connects, it is switched to one cache file and asked to
            // load this screen's file; both calls use audioCacheService without a null check.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio168609_cache.dat");
            // Bring the rows' cache states in line with the cache.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio168609.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            LoadCache = null;
        }
    };

    /**
     * Blinks the current time view periodically to indicate that playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible. stopBlinking makes it
            // visible again afterwards, so stopping never leaves the time hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressToggle ? View.VISIBLE : View.INVISIBLE);
                progressToggle = !progressToggle;
            }
        }
    });

    /**
     * Updates the playback position once a second while playback is running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread through postDelayed and reschedules itself one second later
            // only while the service reports playing, so a pause or stop ends the chain without an
            // explicit removal.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int position = audioService.getPosition();
                // A position of -1 means the service has none, and the time then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }

            final int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(formatTime(position));
            } else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds text suitable for sharing.
     *
     * @param item The item to use as the source of text to build.
     * @return A text specifying what is being listened to.
     */
    private String buildListeningText(final AudioItem item) {
        // Example: title Song, artist Ann, no album and year 1999 give Song (Ann, 1999); with only
        // an album, Song (Album); when the item has a URL, a space and the URL follow. A null item
        // gives empty notes and an empty result; other notes are wrapped in the listening_to format string.
        String notes = "";

        if (item != null) {
            final String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                String titleWithTags = title;

                // Artist, album and year are joined with commas in that order, skipping the empty
                // ones, and the parentheses appear only when at least one of them exists.
                if (hasArtist || hasAlbum || hasYear) {
                    titleWithTags += " (";

                    if (hasArtist) {
                        titleWithTags += artist;

                        if (hasAlbum) {
                            titleWithTags += ", ";
                            titleWithTags += album;
                        }

                        if (hasYear) {
                            titleWithTags += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            titleWithTags += album;

                            if (hasYear) {
                                titleWithTags += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                titleWithTags += year;
                            }
                        }
                    }

                    titleWithTags += ")";
                }

                // titleWithTags holds at least the non-empty title at this point, so a space always
                // separates it from the URL.
                notes = item.hasUrl() ? (titleWithTags.length() > 0 ? (titleWithTags + " ") : titleWithTags) + item.uri : titleWithTags;
            } else {
                // No title.
                final String url = item.uri;

                // Without a title, the URL alone is used; an item with neither a title nor a URL
                // gives empty notes.
                if ((url != null) && (url.length() > 0)) {
                    notes = item.uri;
                }
            }
        }

        return notes.length() > 0 ? getString(R.string.listening_to, notes) : "";
    }

    /**
     * Sets a track as a sound once the storage permission is available, asking for it otherwise.
     *
     * @param type  The menu group of the requested sound type.
     * @param index Index of the track.
     */
    private void setSoundWithPermission(final int type, final int index) {
        // The group and index are stored before any check, so the dialog callback and
        // onRequestPermissionsResult can resume the request. The group later doubles as the
        // permission request code, matched as 1, 2 or 3.
        pendingPermissionRequest = type;
        pendingPermissionType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says an explanation is due, the permission is requested only after
            // the user confirms; declining or cancelling clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String confirmation = getString(R.string.file_save_permission_request);

                showConfirmDialog(confirmation,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio168609.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // Otherwise the system prompt appears directly, and the outcome arrives in
                // onRequestPermissionsResult with this group as requestCode.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already granted: the group maps to a RingtoneManager type and the
            // sound is set at once. Any other group does nothing, and the pending values are
            // cleared either way.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the playlist from its JSON file, passing maxAge as
     * the MAX_AGE_MILLISECS extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; on PLAYLIST_NOT_LOADED, PlaylistManagerReceiver expands the playlist from
     * resources instead.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent serviceIntent =
                new Intent("com.renlavik.radioetnoromania.Radio168609.PlaylistManager.action.LOAD",
                        null, this, Radio168609_PlaylistManager.class);

        serviceIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                "Radio168609_playlist.json");
        serviceIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    /**
     * Shows a dialog with the received result.
     *
     * @param track  The track
     * @param result The result received.
     */
    private void showTrackInfo(final AudioItem track, final AudioResult result) {
        // The task and pending track are cleared before the post, so a state save made in between
        // no longer restores a finished fetch. The posted steps must run in this order: the
        // progress dialog goes first, then the fields and the flag are set, and then showDialog
        // runs onPrepareDialog, which fills the view only while showingTrackInfo is true.
        trackInfoTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    applyTrackInfo(track, result);
                    trackInfoScrollY = 0; // Always start at top after each fetch.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasHtmlChanged(track.uri);
                }
            });
        }
    }

    /** The lookup is over: a rotation from now on does not start it again. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** New track info is shown from its top. */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog, so that it is built again from the new fields. */
    void trackInfoDockRefresh() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Sets the shuffle mode.
     *
     * @param shuffleMode The shuffle mode to set.
     * @param msg         The toast message to display.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
        // The mode is set on both the activity's playlist and the service's, which may be
        // different objects. It is then stored by name with commit, which writes synchronously. A
        // null or empty message, as the options menu passes, skips the toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param repeatMode The repeat mode to set.
     * @param msg        The toast message to display.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
        // Repeat changes go through the service's setRepeatMode rather than a field write, then
        // onto the activity's playlist and into the PREFS_NAME file.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Fills the track info fields from a track and the metadata retrieved for it.
     */
    private void applyTrackInfo(final AudioItem track, final AudioResult result) {
        // Anything other than null or the object returned by AudioResult.empty(), compared by
        // reference, counts as fetched data. Example: notes Now on air give a title made of the
        // track title, two line separators and Now on air. The second field lists online status,
        // current and unique listeners, peak, maximum and bitrate on five lines. Artist, album and
        // year are blanked, so their sections stay hidden.
        final String shoutcast;

        if (result != null && result != AudioResult.empty()) {
            final String nl = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? track.title + nl + nl + result.getSongTitle() : track.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Displays a dialog box with the specified text, requesting the user to confirm an action.
     *
     * @param text           The text to display in the dialog box.
     * @param clickListener  The listener for both buttons.
     * @param cancelListener The listener called when the dialog is cancelled.
     */
    private void showConfirmDialog(final String text,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // Callers tell the buttons apart through which, BUTTON_POSITIVE or BUTTON_NEGATIVE.
        // Dismissing without pressing a button goes to cancelListener, so callers clear their
        // pending state in both places.
        new AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when playing is true and the service is playing this activity's playlist;
     * in every other case play is shown, so another screen's session never puts a pause button
     * here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = ((playing) && isPlaybackActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether the cached file at the given path exists.
     */
    private boolean isCachedFilePresent(final String path) {
        // False when the cache service is not connected or the path is null or empty; otherwise
        // the stored path is resolved through getItemPath and checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Checks if the url differs from the last one used.
     *
     * @param html the url to check against.
     * @return <code>true</code> when changed; <code>false</code> otherwise.
     */
    private boolean hasHtmlChanged(final String html) {
        // A null URL counts as unchanged, so no HTTP fetch is started for it; a null lastBadHtml
        // makes every non-null URL count as changed.
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    private static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Requests permission to write settings (as required by Android 6.0 and later).
     *
     * @param type  The menu group of the requested sound type.
     * @param index The index of the playlist track to set.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        // From Android 6.0 the write-settings grant is made on a system screen. After the user
        // confirms, that screen is opened for this package, and onActivityResult resumes the
        // request; the pending values carry the group and index through the round trip.
        pendingPermissionRequest = type;
        pendingPermissionType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent newPermissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                newPermissionIntent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                                startActivityForResult(newPermissionIntent, PERMISSION_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // A newly loaded or expanded playlist reaches the service only if the service has no
        // playlist, already holds the activity's object, or holds a matching playlist. The early
        // return leaves a different playlist untouched.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Recovering the current item: the service's index is kept only if it still
                    // points at the item being played. Otherwise the item is searched for in the
                    // new list, first as an item and then by URL. Example: the service says index
                    // 4 but the playing item sits at 2 in the new list, so 2 becomes current. An
                    // index that fails isValidIndex is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service's playback state onto the new object keeps the list's state
                // in line with what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the controls color, taken from the toolbar theme when -1 is given.
     */
    private void applyToolbarColor(final int color) {
        // -1 means derive the colour from the toolbar theme's primary colour; if that theme
        // attribute does not resolve, the previous themeColor stays.
        if (color == -1) {
            final int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarThemeAttr != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            themeColor = color;
        }

        toolbarTextColor = themeColor;

        // toolbarTextColor becomes the theme's contrast colour against themeColor, and stays equal
        // to themeColor when no toolbar theme resolves.
        final int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarThemeAttr != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), themeColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            // SRC_IN paints the icon in themeColor wherever the icon has alpha, so the shape is
            // kept and the original colours are replaced.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        final TextView timerText = (TextView) findViewById(R.id.time_current);

        if (timerText != null) {
            timerText.setTextColor(themeColor);
        }

        final ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the specified track as a ringtone, notification or alarm sound.
     *
     * @param index Index of the track.
     * @param type  The RingtoneManager sound type.
     */
    private void setAsSound(final int index, final int type) {
        // The checks run in this order, and each failure ends with a long toast: external storage
        // mounted, a playlist present, a valid index with an item, not a live stream, and, for
        // ringtones only, a device with telephony. Only then is SetRingtoneService started with
        // the item, the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem currentItem;

                if (playlist.isValidIndex(index)) {
                    currentItem = playlist.getItem(index);
                } else {
                    currentItem = null;
                }

                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", currentItem);
                    ringtoneIntent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the track at a specified index.
     *
     * @param index Index of the track to play.
     */
    private void playTrackAt(final int index) {
        // The index is set on the playlist even if nothing else happens. Playback also needs an
        // adapter item at that index and a service reference.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem currentItem = (adapter != null) ? adapter.getItem(index) : null;

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackUi, or the connection callback
            // after a bind, write the new now-playing text.
            trackTitleView = null;

            // When not bound, the same intent is used to bind, and onServiceConnected refreshes
            // the controls later; otherwise they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns the name of a RingtoneManager sound type.
     */
    private String getSoundTypeName(final int type) {
        // Only the three RingtoneManager types used by the menu are accepted; any other value
        // throws IllegalArgumentException.
        final int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static String getEventName() {
        // Gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell (name, automatic source, current shuffle mode, repeat off,
     * owning class) and hands it to the manager statically before starting the manager with the
     * resource array ids. SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file.
     * The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent serviceIntent =
                new Intent("com.renlavik.radioetnoromania.Radio168609.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio168609_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio168609/radio_playlist_387867_389039_168609";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio168609_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio168609_track_files);
        serviceIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio168609_track_titles);
        serviceIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio168609_track_descriptions);
        serviceIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio168609_track_types);
        serviceIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                "Radio168609_playlist.json");
        serviceIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshProgress();
    }

    /**
     * Shows the playlist and starts autoplay if requested.
     */
    private void refreshPlaylistView() {
        // Called whenever a playlist arrives; without the list view nothing happens, autoplay
        // included.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity for its listener arguments; later calls
        // only swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_radio168609));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the current list position.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Scrolls back to the first fully visible row stored by savePlaybackPosition, or to
            // the top when nothing was saved.
            final int index = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both the playlist and the service. It starts only if the service is
        // stopped, or is paused on another playlist: && binds tighter than ||, so anything
        // playing, or a paused session of this same playlist, is left alone. Both autoplay flags
        // end up cleared whether or not playback started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }

                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String savedMode = prefs.getString(PREF_PLAYLIST_MODE, null);
            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the current list position and playback state.
     */
    private void savePlaybackPosition() {
        // Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
        // returns -1 (no row fully visible, for example an empty list), plus the playlist's
        // playback state and current index. commit writes synchronously. Runs on every pause and
        // before a refresh.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, index);

                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the service is playing this activity's playlist.
     */
    private boolean isPlaybackActive() {
        // The check used across the screen for whether the service is playing this activity's
        // playlist; false when either of them is missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23. Older versions have no runtime grant
        // for this, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns
        // false, which hides the ringtone entry and makes setAsSound refuse ringtones.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        // With no menu item yet, the request is remembered and applied by onCreateOptionsMenu;
        // once it is applied, the flag is cleared.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        } else {
            // Shown once the menu has been created.
            refreshProgressShown = true;
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void hideRefreshProgress() {
        // The flag is cleared even when there is no menu item, which also drops any remembered
        // request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
    }

    /**
     * Updates the controls from the service's current state.
     */
    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this playlist. The title is written only when
        // no title view is cached yet, which is the case after playTrackAt or onStop clears it.
        // The progress updater is started while playing.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager statically, then asks it to save into the JSON
        // file; completion arrives as a PLAYLIST_SAVED broadcast.
        final Intent startIntent = new Intent("com.renlavik.radioetnoromania.Radio168609.PlaylistManager.action.SAVE",
                null, this, Radio168609_PlaylistManager.class);

        startIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                "Radio168609_playlist.json");
        Radio168609_PlaylistManager.setCurrentPlaylist(playlist);

        startService(startIntent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Called when the user has selected an item.
     *
     * @param position The position of the selected item.
     */
    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when the user long-clicks an item to display the item menu.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int menuId) {
        // menuId is the track index and becomes every entry's item id. The group id tells
        // onContextItemSelected which action to run: 6 info, 1 ringtone, 2 notification, 3 alarm,
        // 4 share. Nothing is added for an invalid index, and info is offered only when the item
        // exists.
        if (playlist != null && playlist.isValidIndex(menuId)) {
            final AudioItem currentItem = playlist.getItem(menuId);

            if (currentItem != null) {
                contextMenu.setHeaderTitle(currentItem.title);
                contextMenu.add(6, menuId, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, the same check setAsSound makes
            // before setting one.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, menuId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, menuId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, menuId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, menuId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168609_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Radio");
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
        // Whether the parent is reachable depends on the theme checker's answer for material.
        return activityHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Return from the system write-settings screen. The grant is read from canWriteSettings
        // rather than from resultCode, and if it was given, the pending request moves on to the
        // storage permission step.
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();

        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts at the playlist's
            // current index, or at 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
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
            // When the service is playing this playlist, the skip request goes to the service.
            // Otherwise only the activity's playlist cursor moves, and the list redraws to show
            // the new current row.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, with a toast that says which one is now
            // active.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            switch (shuffleMode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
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
    public boolean onContextItemSelected(final MenuItem item) {
        // Context entries use the track index as their item id; an id of -1 is left to the base
        // class.
        final int menuId = item.getItemId();

        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        // Track info: pendingTrack is set and the progress dialog is shown. The fetch itself
        // starts in onPrepareDialog, so it also restarts when that dialog is restored after
        // recreation.
        if (groupId == 6) {
            // Track info: the lookup starts when the progress dialog is prepared.
            if (playlist != null) {
                final AudioItem track = playlist.getItem(menuId);

                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrack = track;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        Intent shareIntent = null;

        // Inside the nested switch, a plain break leaves only the inner switch and reaches the
        // analytics calls, while break groups leaves both switches and goes straight to the final
        // return. Every path that is handled here returns true.
        groups:
        switch (groupId) {
            // Groups 1 to 3 check write-settings access first and the storage permission second.
            // Either step may prompt the user, and the pending values carry the request through.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, menuId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, menuId);
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, menuId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, menuId);
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, menuId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, menuId);
                    return true;
                }
                break;

            // Share sends the listening text for the long-pressed track as plain text; the
            // app-title fallback applies only when that text is empty.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(menuId);

                        if (track != null) {
                            final String notes = buildListeningText(track);
                            final String text = notes.length() == 0
                                    ? getString(R.string.listening_to, AppLabels.getLabel(this, accentColor))
                                    : notes;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

            default:
                // Groups 11 to 19 are not added by onCreateTrackMenu; they act on the cache and on
                // playback for the track at menuId.
                switch (groupId) {
                    case 11: {
                        // Download to the cache, then play.
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(menuId);

                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator
                                // because Android returns an existing PendingIntent when the
                                // intents differ only in extras, and that one would carry the old
                                // extras.
                                final int requestCode = IdGenerator.next();
                                final Playlist currentPlaylist = playlist;
                                final String title = track.title;
                                // This PLAY intent becomes the autoplay intent given to the cache
                                // service. It names the track index and player type, identifies
                                // the playlist by id, and includes a pending load intent for the
                                // playlist manager.
                                final Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY",
                                        null, this, AudioService.class);

                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", menuId);
                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio168609_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", title);
                                }

                                final Intent playlistManagerIntent = Radio168609_PlaylistManager.createLoadIntent(this,
                                        "Radio168609_playlist.json");
                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));

                                final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);

                                if (autoplayIntent != null) {
                                    // A connected cache service downloads directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY set carries the same pending
                                    // intent to AudioCacheService.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.uri, false, true, autoplayIntent);
                                        break;
                                    }

                                    final Intent downloadIntent = new Intent(
                                            "com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                    break;
                                }

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break groups;
                    }

                    case 12: {
                        // Download to the cache.
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(menuId);

                            // Only cacheable, non-live tracks are downloaded. With no cache
                            // service connected, a DOWNLOAD intent with AUTOPLAY false is sent
                            // instead.
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(track.uri);
                                    return true;
                                }

                                final Intent downloadIntent = new Intent(
                                        "com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break groups;
                    }

                    case 13: {
                        // Cancelling needs the connected cache service; without it, the item falls
                        // through to the final return.
                        if (playlist != null && audioCacheService != null) {
                            final AudioItem track = playlist.getItem(menuId);

                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                                return true;
                            }
                        }
                        break groups;
                    }

                    case 14:
                    case 15:
                        playTrackAt(menuId);
                        break;

                    case 16: {
                        // Pause and stop apply only when the service is playing this playlist and
                        // the row is its current track; otherwise nothing is sent.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                            return true;
                        }
                        break groups;
                    }

                    case 17: {
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                            return true;
                        }
                        break groups;
                    }

                    case 18: {
                        // Reset the cached item.
                        if (audioService != null && playlist != null) {
                            // When this playlist is playing, playback is reset before the cached
                            // size is set to zero. Otherwise only the size is set to zero, which
                            // needs the cache service. Any change redraws the list.
                            boolean changed = false;

                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getItemUri(menuId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(menuId), 0);
                                changed = true;
                            }

                            if (changed) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;
                    }

                    case 19: {
                        // Delete from the cache.
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(menuId);

                            if (track != null) {
                                // Deletion goes to the connected cache service, or as a DELETE
                                // intent to AudioCacheService when none is connected.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(track.uri);
                                    return true;
                                }

                                final Intent deleteIntent = new Intent(
                                        "com.renlavik.radioetnoromania.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break groups;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
        }

        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart and onStop register and unregister every receiver through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio168609_activity_title);

        // The controls layout is inflated into the stub. With setInflatedId(View.NO_ID), the
        // inflated view keeps the id from its own layout.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that its own size does not depend on the adapter
        // contents, so changes to the list do not trigger a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        // Whether track info is shown or being retrieved.
        boolean trackInfoActive;

        // Restored state: showingTrackInfo, or a saved pendingTrack, marks track info as active,
        // which changes the max age that is later passed to loadPlaylist.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_TRACK_KEY);
            if (pendingTrack != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_KEY);
            // The title is rewritten from the saved text before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressShown = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoActive = false;
        }

        final Intent intent = getIntent();
        final boolean fromNotification;
        if (intent != null) {
            // An AutoPlayTrack extra in the launching intent asks for a specific track; -1 means
            // none.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Start-of-list autoplay applies only to a fresh launch that did not come from the
        // notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already working, the playlist is either loaded from its saved
        // file (the expandable case) or built straight from the resource arrays and shown at once.
        // Example: with no track info active the max age is 86400000 ms, that is 24 hours; with
        // track info active it is 0.
        if (!Radio168609_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio168609_track_types,
                    R.array.Radio168609_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio168609/radio_playlist_387867_389039_168609";

                final Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Radio168609_track_files,
                        R.array.Radio168609_track_titles,
                        R.array.Radio168609_track_descriptions,
                        R.array.Radio168609_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();

                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already working: the flags are recomputed only on a fresh start, and
            // its result reaches the receivers that onStart registers.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio168609_track_types, R.array.Radio168609_track_files);
            }

            if (Radio168609_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colour from the toolbar theme until onToolbarSwatchReady supplies
        // a swatch colour.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // showDialog caches the dialogs built here. onPrepareDialog refills them on each show, and
        // removeDialog discards one so the next show builds it again.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GET_TRACK_INFO: {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the fetch and removes the
                        // dialog, so a later request gets a fresh one; nothing happens if no task
                        // is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            final MenuItem shareMenu = menu.findItem(R.id.share);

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

        // The refresh item exists only when needRefreshAction is set, and a progress request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument overload with the inflater and the menu.
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        // The service reference is dropped here and not in onStop, so onStart's updatePlaybackUi
        // can still use it after a restart, before the new connection arrives.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // This screen has no current-track navigation; the item only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it once the expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                String notes = "";

                // Share prefers the service's now-playing text, ignoring the no_track placeholder,
                // followed by the current item's URL. Without a service track it uses the
                // playlist's current item, and with nothing at all it falls back to the app title.
                if ((audioService != null) && (audioService.hasTrack())) {
                    final String playingTitle = audioService.getNowPlayingText();

                    if ((playingTitle != null) && (playingTitle.length() > 0) &&
                            !playingTitle.equals(getString(R.string.no_track))) {
                        notes = getString(R.string.listening_to, playingTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.hasUrl())) {
                        if (notes.length() > 0) {
                            notes += " ";
                        }

                        notes += currentItem.uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    notes = buildListeningText(playlist.getCurrentItem());
                }

                if (notes.length() == 0) {
                    notes = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }

                final Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, notes);
                startActivity(i);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                // handled stays false, so the base class also receives the item after the mode is
                // set.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the stored list position current even if the process is
        // later killed in the background.
        savePlaybackPosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Refilled on every show. Each optional section (artist, album, year, listener stats,
        // description) shows its heading, divider and text only when its value is non-empty, and
        // the title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txtView != null) {
                    txtView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoArtist);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoAlbum);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoYear);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoShoutcast);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoDescription);
                        txtView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // the saved offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Chooses the fetcher for pendingTrack. Live streams are queried over HTTP only when
            // the URL differs from lastBadHtml; otherwise an empty result is shown at once. Assets
            // are read through an AssetFileDescriptor, and everything else goes to
            // MetadataInfoTask. Every path ends in showTrackInfo.
            final AudioItem track = pendingTrack;

            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (hasHtmlChanged(track.uri)) {
                        pendingTrack = track;

                        final MetadataFetchTask httpTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(final AudioResult result) {
                                // A stream whose status could not be read is not asked again.
                                if (result == AudioResult.empty()) lastBadHtml = track.uri;
                                showTrackInfo(track, result);
                            }
                        });
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[]{track.uri});
                        return;
                    }

                    showTrackInfo(track, AudioResult.empty());
                    return;
                }

                pendingTrack = track;

                final TrackInfoCallback finishedListener = new TrackInfoLoadedCallback(this, track);

                if (track.isAsset()) {
                    final AssetFetchTask assetTask = new AssetFetchTask(finishedListener);
                    trackInfoTask = assetTask;

                    try {
                        final String url = track.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Example: folder sounds and URL a.mp3 give sounds/a.mp3, while a null or
                        // empty folder leaves a.mp3. A failed open shows empty info rather than
                        // leaving the progress dialog up.
                        final String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (final IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(track, AudioResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                final HttpInfoTask metadataTask = new HttpInfoTask(finishedListener);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{track.uri});
                return;
            }

            // There is no pending track, for example a restored progress dialog whose fetch had
            // already finished. The dialog is removed in a posted task, so the removal happens
            // after the current show completes.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Codes 1 to 3 are the menu groups stored by setSoundWithPermission, and the track
                // index comes from pendingPermissionType. An empty grantResults, as after an
                // interrupted request, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every outcome, whether the permission was granted
        // or not.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED manager status expands
        // again, and a SAVED one reloads the file with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus status = Radio168609_PlaylistManager.getStatus(this);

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
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called for configuration changes, before the old instance is destroyed; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle saveState) {
        super.onSaveInstanceState(saveState);

        // pendingTrack is saved only while a fetch is pending; on restore, the restored progress
        // dialog restarts the fetch.
        if (pendingTrack != null) {
            saveState.putParcelable(TRACK_INFO_TRACK_KEY, pendingTrack);
        }

        saveState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        saveState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        saveState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        saveState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        saveState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        saveState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        saveState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        saveState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        saveState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshProgressShown);
        saveState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        saveState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        saveState.putString(STATUS_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action; bindRequested blocks repeated binds until
        // onStop resets it after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            final Intent serviceIntent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null. onStop unregisters them and sets
        // them to null, so each start registers a fresh set on the local broadcast manager.
        if (audioServiceReceiver == null) {
            final IntentFilter broadcastFilter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction(ACTION_AUDIO_SERVICE_ERROR);

            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(ACTION_RINGTONE_SET);
            ringtoneFilter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.renlavik.radioetnoromania.Radio168609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio168609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio168609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio168609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio168609.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes the controls right away; if no service is known yet, onServiceConnected does
        // this later.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back on every stop unless a save is already running.
        if (playlistExpandable && !Radio168609_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and unregistering here pair with onStart. The cached title view and seek bar
        // are dropped so the next start looks them up again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);

            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // -1 means there is no swatch colour. The text colour, which may also be -1, still goes to
        // applyToolbarColor, where -1 means derive the colour from the theme.
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver used to receive broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!ACTION_RINGTONE_SET.equals(action)) {
                "com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver used to receive broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.renlavik.radioetnoromania.Radio168609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // allowStateSync is computed against the old playlist before it is replaced, so it
                // has to come first: the service may take the new list only if it had none or held
                // the same playlist.
                final boolean allowStateSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Radio168609_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded list gets repeat off and the current shuffle mode, goes to the
                    // service through syncServicePlaylist, is shown, and is saved back. A paused
                    // session of it resumes blinking.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (allowStateSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaybackActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.renlavik.radioetnoromania.Radio168609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }

            if ("com.renlavik.radioetnoromania.Radio168609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that no save is made here, since expandPlaylist
                // already asked for SAVE_AFTER_EXPANDING; the refresh progress ends in every case.
                final boolean allowStateSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Radio168609_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (allowStateSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
                return;
            }

            // Reached only for the ERROR action. The STATUS extra must name a PlaylistStatus
            // constant, because valueOf throws IllegalArgumentException for anything else. Only an
            // expansion error changes the screen, by ending the refresh progress.
            if (!"com.renlavik.radioetnoromania.Radio168609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renlavik.radioetnoromania.Radio168609.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString =
                        intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver used to receive broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receiver used to receive broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only process broadcasts while the service plays this activity's playlist.
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must name an AudioService.PlaybackState constant; valueOf throws for
                // anything else, including null.
                final String state = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the progress and shows pause before playback begins.
                    // Stopped resets and blanks the title unless it is the no_track placeholder.
                    // Playing refreshes everything and stops blinking, and Paused shows play and
                    // blinks the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The list redraws after every state change, so the row indicators follow
                // playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing, and the time text is updated even
                    // without a seek bar.
                    final int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }

                final int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(position));
                return;
            }

            if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A non-empty text is blanked
                // while the service is stopped and the title is not the placeholder, which matches
                // the Stopped branch clearing the title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }

            // Reached only for the error action; TRACK_CHANGED passes the filter but changes
            // nothing here. When an ERROR_MESSAGE is present, it replaces the title.
            if (!"com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)
                    && ACTION_AUDIO_SERVICE_ERROR.equals(action)) {
                final String message = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the cache and the playback.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity.
         */
        Radio168609 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Reads everything through the activity field, which must be set before execute. Runs
            // off the UI thread and checks isCancelled before each item, so onStop's cancel ends
            // the loop early.
            final Playlist currentPlaylist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service: pinned items are unpinned when caching is off or their file is
                // gone. DOWNLOADED items are pinned when the file exists, or reset to NONE
                // otherwise. QUEUED items that are cacheable and not live are downloaded when
                // auto-download is on. PLAYING or STREAMING items become STOPPED unless they are
                // the service's current item in this playlist.
                if (audioService != null) {
                    final boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // For another playlist the comparison item is AudioItem.empty(), so no track
                    // counts as current.
                    final AudioItem serviceItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = currentPlaylist.size();
                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem track = currentPlaylist.getItem(index);

                        if (track != null) {
                            final String url = track.uri;
                            final boolean isCurrent = track.isSameAs(serviceItem);

                            if (activity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Reflect the playback state on the item being played.
                            if (samePlaylist && isCurrent) {
                                // The current item gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; any other service state leaves its status
                                // untouched through continue.
                                final CacheItem.CacheState playbackState;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(url, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin reconciliation runs. Items that are neither
                    // pinned nor DOWNLOADED are skipped through continue, and every update sets
                    // changed.
                    final int count = currentPlaylist.size();
                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem track = currentPlaylist.getItem(index);

                        if (track != null) {
                            final String url = track.uri;

                            if (activity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The list redraws only when the task was not cancelled and at least one item changed.
            final Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Passes metadata results on to the owner, keeping the failing HTML only for the two error codes
 * below.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener
{
    final AudioItem item;
    final Radio168609 owner;
    
    MetadataResultListener(Radio168609 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
	
	@Override
	public final void onResult(AudioResult audioResult)
	{
		owner.showTrackInfo(item, audioResult);
	}
	
	@Override
	public final void onError(String badHtml, int increment)
	{
        // Only codes -3 and -1 store the HTML; any other error code is ignored.
        if(increment == -3 || increment == -1) {
        	owner.lastBadHtml = badHtml;
		}
	}
}

/**
 * Shows the item's title and description without any looked-up details.
 */
final class ShowTrackInfoTask implements Runnable
{	
	final Radio168609 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Radio168609 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Clears old info before repopulating so nothing from the previous track stays on screen.
		owner.removeDialog(DIALOG_GET_TRACK_INFO);
		owner.clearTrackInfo();
		owner.trackInfoDockRefresh();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		
    	owner.showingTrackInfo = true;
		owner.showDialog(DIALOG_TRACK_INFO);
	}
}

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable
{	
	final Radio168609 owner;
	
	TrackInfoErrorTask(Radio168609 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/**
 * Fills the track info fields from the loaded data and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{	
	final AudioItem item;
	final Radio168609 owner;

	TrackInfoLoadedCallback(Radio168609 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(DIALOG_GET_TRACK_INFO);
		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left empty.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		
    	owner.showingTrackInfo = true;
		owner.trackInfoDockRefresh();
		owner.showDialog(DIALOG_TRACK_INFO);
	}
}
}
