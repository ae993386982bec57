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
 * The activity is its own click listener for the player buttons, and its own track-click and
 * context-menu listener for PlaylistAdapter, so all list and control input ends up in the methods
 * below.
 */
@SuppressWarnings("FieldCanBeLocal")
public class Radio72271 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Ids for the managed showDialog mechanism. Showing DIALOG_GET_TRACK_INFO makes
     * onPrepareDialog start the metadata fetch, and showTrackInfo later swaps it for
     * DIALOG_TRACK_INFO with the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean retained = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the material
     * theme is active.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();

    /**
     * Last title background colour other than -1 received in onToolbarSwatchReady, painted onto
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation so onCreate can restore the title, and the receivers compare it with the
     * no_track string.
     */
    private String statusText;
    /**
     * Taken from the binder's weak reference in onServiceConnected and cleared only in onDestroy.
     * Nearly every player action checks it for null, because the binding may not have completed
     * yet.
     */
    private AudioService audioService;
    /**
     * The receivers are non-null only between onStart and onStop. The null checks in onStart keep
     * a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * When this is null, cache actions fall back to starting AudioCacheService with an intent
     * instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so the task does not keep running after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view inflated for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog. showTrackInfo fills these fields, and
     * onSaveInstanceState saves them so a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is pending. onCreate treats a
     * restored value as an active track info request.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or onDestroy can
     * cancel it. showTrackInfo clears it when the results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under the key LastBad7Html. isNewBadUrl compares a stream URL with it to
     * decide whether stream metadata is fetched at all.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes from the PlaylistManager service rather than being built in
     * onCreate. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onCreate only for a fresh launch that was not opened from a notification. It is
     * cleared once track 0 has been started, or once starting it has been skipped.
     */
    private boolean autoPlayFirst;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null until onCreateOptionsMenu runs, and stays null when the
     * refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation request made before the menu item existed; onCreateOptionsMenu
     * starts the animation once refreshItem is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. After binding it may be replaced by the service's matching
     * playlist object, so that both share the same current index and state.
     */
    private Playlist playlist;
    private CacheLoader cacheSession;
    /**
     * Views cached on first lookup. onStop nulls seekBar and trackTitleText so they are found
     * again, and a null trackTitleText also tells syncPlayerUi to re-read the now-playing text.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resolved once in onCreate through AppLabels and used for the share-text fallback when no
     * track text is available.
     */
    int appLabelId = -1;
    /**
     * Ringtone request carried across dialogs and permission callbacks: the type (1, 2 or 3 for
     * ringtone, notification or alarm) and the playlist position. -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType podcastPlayerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current toast
     * instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls; applyControlColors overwrites both from the theme or from the
     * toolbar swatch.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * audioServiceBinding is set while a bind is in flight, so onStart and playTrack do not issue
     * a second bindService. onStop resets both flags.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Switches for the per-track context menu entries. Only share starts enabled here, so the
     * ringtone, notification and alarm entries appear only if these are set to true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is shown or removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Toggle state for the blinking time text; each blink tick applies it to the view and then
     * flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so work posted
     * here from task callbacks runs where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is used by whichever of
     * onServiceConnected or refreshList first sees both a playlist and the service, and then
     * reset.
     */
    private int autoPlayTrack = -1;

    // managed connection to player service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            ServiceBinder serviceBinder;

            // The binder holds only a weak reference, so audioService can come back null if the
            // service has gone away; the code below checks for that.
            serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioServiceBound = true;

            // Refresh the controls now that state can be read from the service.
            syncPlayerUi();

            // Resume blinking the time text when the service is already paused on this activity's
            // playlist, for example after the activity was recreated.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconcile the playlists. If the service already has a non-empty playlist that isSame
            // as ours, its object is adopted so the selection and state stay shared. If the
            // service has none, ours is handed over. A different non-empty playlist in the service
            // is left untouched.
            if (playlist != null && audioService != null) {
                final Playlist bindPlaylist = audioService.getPlaylist();
                if (bindPlaylist != null && bindPlaylist.size() != 0) {
                    if (playlist.isSameAs(bindPlaylist)) {
                        playlist = bindPlaylist;
                        // The same playerType value, 3, that this activity sends as the
                        // PLAYER_TYPE extra elsewhere.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // Point the adapter at the adopted object, so the list follows the
                            // service's current index.
                            adapter.setPlaylist(bindPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index wins over autoPlayFirst. Both are cleared here
                // so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            audioServiceBound = false;
        }
    };

    // managed connection to cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            ServiceBinder serviceBinder;

            serviceBinder = (ServiceBinder) binder;
            // Like the player service, the cache service arrives through a weak reference held by
            // the binder.
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            // Selects the audio_cache.dat cache first, then asks the service to load this screen's
            // Radio72271_cache.dat.
            cacheService.switchCache("audio_cache.dat");
            cacheService.requestLoad("Radio72271_cache.dat");
            // Bring the rows' cache states in line with the cache.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio72271.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            // The cache session is dropped together with the binding.
            cacheSession = null;
        }
    };

    /**
     * Each BlinkTimer tick sets the time text's visibility from timeVisible and then flips the
     * flag, so the text alternates between shown and hidden. It runs while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                timeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * One-second tick that copies the service position into the seek bar and the time text. It
     * reposts itself only while the service reports playing, so pausing or stopping ends the loop
     * without an explicit removeCallbacks.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int timeMsecs;

            if (audioService != null) {

                if (seekBar != null) {
                    timeMsecs = audioService.getPosition();
                    // getCurrentPosition returns -1 when there is no position. The bar is still
                    // given -1, which ProgressBar clamps to its minimum, and the text falls back
                    // to 0:00.
                    if (timeMsecs != -1) {
                        seekBar.setProgress(timeMsecs);
                        setCurrentTimeText(TimeFormatter.format(timeMsecs));
                    } else {
                        seekBar.setProgress(timeMsecs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar's queue; when there is no seek bar
                        // the time text's queue is used instead.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;

                } else {

                    // setCurrentTimeText has just looked timeText up, so it is set here whenever
                    // the layout contains the time_current view.
                    timeMsecs = audioService.getPosition();
                    if (timeMsecs != -1) {
                        setCurrentTimeText(TimeFormatter.format(timeMsecs));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when the cache service is present, the name is non-empty, and a file exists at the
     * service's path for it. Null or empty names return false before any file access.
     * CacheSyncTask calls this from its background thread.
     */
    private boolean hasCachedFile(final String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the time text visible, because the last tick may have left it
     * hidden. It does nothing while timeText has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar back to 0 and the time text back to 0:00. The seek bar is looked up again
     * if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Asks the PlaylistManager service to load Radio72271_playlist.json, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra; onCreate passes 86400000 ms (24 hours) or 0. The result arrives
     * later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.renlavik.radioetnoromania.Radio72271.PlaylistManager.action.LOAD", null, this,
                Radio72271_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72271_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Builds the share text: the title, then whichever of artist, album and year are non-empty, in
     * parentheses and joined by commas, then the URI for remote items; with no title only the URI
     * is used. For title Song, no artist, album Best and year 1999 it builds Song (Best, 1999).
     * The text is passed through the listening_to format; with neither title nor URI, or a null
     * item, the result is empty.
     */
    private String formatListeningText(final AudioItem item) {

        String text;
        String title;
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        text = "";

        if (item != null) {

            title = item.title;

            if (title != null && title.length() > 0) {

                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of the three extra fields is
                // present; a bare title is used as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                // Remote items get their URI appended after a space, so the shared text carries
                // the address.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }

            } else {
                // With no title the URI stands in; the variable is reused only to test it.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Storage-permission step of the ringtone chain. The request is recorded first. If
     * WRITE_EXTERNAL_STORAGE is missing, the permission is requested, after a confirmation dialog
     * when the platform says a rationale should be shown; if it is already granted, the ringtone
     * job starts at once. The type itself, 1 to 3, is used as the request code, and
     * onRequestPermissionsResult maps it back to a ringtone type.
     */
    private void requestStoragePermission(final int type, final int contextItem) {

        this.pendingPermissionType = type;
        this.pendingPermissionItem = contextItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Should we show an explanation?

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored field rather than the parameter,
                                        // because this runs later from the dialog and the field
                                        // holds the latest request.
                                        ActivityCompat.requestPermissions(Radio72271.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the dialog clears the pending request, so a
                                        // later callback cannot act on it.
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {

            // Already granted: types 1, 2 and 3 map to ringtone, notification and alarm. Any other
            // type does nothing but still clears the pending state.
            switch (type) {
                case 1:
                    startSetRingtone(contextItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(contextItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(contextItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * End point of every track info fetch, and callable from a task callback. It clears the task
     * and the pending item at once, then posts the dialog work to the main handler. With real info
     * the title is followed by a blank line and the fetched text, and a status block is built from
     * the info's counters. With null or the empty instance, only the item's title is shown.
     */
    void showTrackInfo(final AudioItem item, final AudioResult info) {

        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    String description;
                    String nl;

                    // Removing the progress dialog, rather than just dismissing it, means the next
                    // showDialog creates it afresh and runs a new fetch.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // The empty instance is compared by identity, so only the object returned by
                    // AudioResult.empty() counts as having no data.
                    if (info != null && info != AudioResult.empty()) {

                        nl = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            description = item.title + nl + nl + info.getSongTitle();
                        } else {
                            description = item.title;
                        }

                        trackInfoTitle = description;
                        // Each status line comes from a string resource: online or offline
                        // depending on whether status is non-zero, then current listeners with
                        // slots, peak listeners, maximum listeners and bitrate, separated by the
                        // platform line separator.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only restored instance state
                    // supplies a non-zero offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to both the activity's playlist and the service's playlist, which may be
     * different objects, then stores its name under PLAYLIST_MODE in the audio preferences. A null
     * or empty message shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {

        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously on the calling thread.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service receives the mode through
     * setRepeatMode and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True for any non-null URL that differs from lastBadUrl. A null URL never counts, and while
     * lastBadUrl is null every non-null URL does.
     */
    private boolean isNewBadUrl(final String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * One listener serves both buttons, so callers switch on which; back presses and outside taps
     * go to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // brings the playlist over to the player service, keeping the selected track where possible
    private void syncServicePlaylist(final Playlist newPlaylist) {

        int selectedIndex;
        Playlist oldPlaylist;

        // Nothing happens without a service or a new playlist. If the service holds no playlist
        // yet, the new one is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs in content from ours, continue only if it
                // isSame as the new list. Otherwise the service is playing something else, and it
                // is left alone.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the old current index if it still points at the service's current item.
                    // Otherwise look the current item up in the new list, first as an item and
                    // then by URI. For example, a track moved from index 4 to index 2 is found at
                    // 2, and a missing one gives -1.
                    selectedIndex = oldPlaylist.getCurrentIndex();
                    if (selectedIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        final AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            selectedIndex = newPlaylist.indexOf(selectedItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // Carries the service's playback state over, so the new object reports the same
                // state as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Looks up the time view on first use and ignores the call if the layout has none.
     */
    private void setCurrentTimeText(final String time) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(time);
        }
    }

    /**
     * Selects the position in our playlist, makes that playlist the service's, and sends the PLAY
     * action with TRACK_INDEX. The start intent reaches the service whether or not it is bound. A
     * position the adapter cannot resolve is ignored before anything is sent, although the
     * playlist's current index has already been moved.
     */
    private void playTrack(final int position) {

        Intent intent;
        PlaylistAdapter adapter;
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate and is used here without a null check.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = (adapter != null ? adapter.getItem(position) : null);
        if (item == null) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The action and class come from the bound service, so the intent targets the same
            // service instance that is bound.
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleText = null; // make sure new text is fetched
            // If not bound, bind with the same intent, and the connection callback will sync the
            // UI. If bound, sync now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    @Override
    public final void onTrackClick(final int position) {

        // Negative positions are ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);

        if (item != null) {
            final String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group id set in onTrackContextMenu into an action and the item id into a
     * playlist position. Item id -1 and unknown groups go to the superclass. Groups 11 to 19 are
     * handled here as well.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        int position;
        AudioItem currentItem;

        position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case 1: // GROUP_RINGTONE
                // Without write-settings access, the system settings screen is requested first,
                // and onActivityResult later continues to the storage step with the same type and
                // position.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // GROUP_NOTIFICATION
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // GROUP_ALARM
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares the selected track as plain text; a missing item or missing playlist shows an
            // error toast instead.
            case 4: // GROUP_SHARE
                if (shareEnabled) {

                    Intent intent = null;
                    int messageResId;

                    if (playlist != null) {
                        currentItem = playlist.getItem(position);
                        if (currentItem != null) {

                            String listeningText = formatListeningText(currentItem);
                            // Falls back to the app label when the formatted text is empty.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);

                        } else {
                            messageResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageResId = R.string.error_no_playlist;
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // GROUP_TRACK_INFO
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to choose and start the fetch.
                        pendingItem = currentItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Download-then-play, only for downloadable items that are not streams. A PLAY intent
            // carrying track, player type, playlist id, manager prefix and title is wrapped in a
            // PendingIntent and handed to the cache download with autoplay set. A PendingIntent
            // that loads Radio72271_playlist.json travels along as PLAYLIST_LOAD_INTENT.
            case 11: // GROUP_GET_AND_PLAY
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Extras do not make PendingIntents distinct, so a fresh request code for
                        // each download keeps one track's autoplay intent from reusing another's
                        // extras.
                        int autoplayKey = IdGenerator.next();
                        Playlist oldPlaylist = playlist;
                        String oldTitle = currentItem.title;
                        Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                        if (oldPlaylist != null) {
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", oldPlaylist.id);
                        }
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio72271_PlaylistManager.getPrefix());
                        // The title is attached only when it is non-empty.
                        if (oldTitle != null && !oldTitle.isEmpty()) {
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", oldTitle);
                        }
                        Intent loadIntent = Radio72271_PlaylistManager.createLoadIntent(this, "Radio72271_playlist.json");
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayKey, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A direct call when the cache service is bound; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                            // autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // Only reached if PendingIntent.getService returned null; nothing is
                            // downloaded then.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download of a downloadable non-stream item, sent as an intent with AUTOPLAY
            // false when the cache service is not bound.
            case 12: // GROUP_DOWNLOAD
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(currentItem.uri);
                        } else {
                            Intent audioServiceIntent;
                            audioServiceIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            audioServiceIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", currentItem.uri);
                            audioServiceIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                            startService(audioServiceIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13: // GROUP_CANCEL_DOWNLOAD
                if (playlist != null && cacheService != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;

            // Play and stream both go through playTrack, which sends the same PLAY action.
            case 14: // GROUP_PLAY
            case 15: // GROUP_STREAM
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds our playlist and the position is its
            // current track, so a menu opened on another row does nothing.
            case 16: // GROUP_PAUSE
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // GROUP_STOP
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // If the track is current in the service, playback is stopped and its cache size is
            // set to 0 by track key. Otherwise only the size is zeroed, and only when the cache
            // service is bound. The list is redrawn only when one of these happened.
            case 18: // GROUP_DELETE_AND_STOP
                if (audioService != null && playlist != null) {
                    boolean deleted = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        deleted = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        deleted = true;
                    }
                    if (deleted) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file for the item, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19: // GROUP_DELETE
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(currentItem.uri);
                        } else {
                            Intent audioServiceIntent;
                            audioServiceIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            audioServiceIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", currentItem.uri);
                            startService(audioServiceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types, so
     * callers must pass one of those.
     */
    private String getRingtoneTypeLabel(final int type) {
        int labelResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    /**
     * Final step of the ringtone chain. It checks that storage is mounted, a playlist and a valid
     * item exist, the item is not a live stream, and, for ringtones, that the device has phone
     * service; each failure shows a toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void startSetRingtone(final int position,
                                  final int type) {
        String message = null;
        final AudioItem item;
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {

                // An invalid position yields null, which is reported as an error rather than
                // throwing.
                item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    final Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Null or empty messages are ignored. The single toast is created on first use and then only
     * has its text replaced.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means the colour is taken from the toolbar_theme style; any other value is
     * used as it is. If the theme attribute does not resolve, controlColor keeps its previous
     * value. The primary colour then tints play, pause, stop, the title and the time text.
     */
    private void applyControlColors(final int textColor) {

        final ImageView playView;
        final ImageView pauseView;
        final ImageView stopView;
        final TextView trackTitle;
        final TextView timeCurrent;

        if (textColor == -1) {
            int id;
            id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            controlColor = textColor;
        }

        // The secondary colour starts equal to the primary and is replaced only when the theme
        // attribute resolves, with the primary colour passed along to getTintColor.
        secondaryControlColor = controlColor;

        int id;
        id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryControlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, id), controlColor);
        }

        playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }

        stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service's playlist is ours, so playback of another playlist leaves play showing here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause;

        showPause = isPlaying && isPlayingCurrentPlaylist();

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
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position saved as listIndex and may start autoplay. Autoplay happens only when
     * the service is stopped, or paused on a different playlist, so it never interrupts current
     * playback. AutoPlayTrack takes precedence over autoPlayFirst.
     */
    private void refreshList() {

        SharedPreferences prefs;
        int firstVisible;
        PlaylistAdapter adapter;

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72271));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The activity's private preferences file, written by savePlaybackState.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is used up even when playback was not started, so it is
                // never retried.
                autoPlayTrack = -1;

            } else if (autoPlayFirst) {

                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }

            // Reached after either autoplay branch, so a launch autoplays at most once.
            autoPlayFirst = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72271_activity_title);
    }

    /**
     * Returns radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Return from the write-settings screen. If access is now granted and a request is pending,
     * continue to the storage step with the saved type and position; otherwise drop the request.
     * Only a fresh canWriteSettings check decides; the result code is not used.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {

            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {

        int id;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        String message;

        // Views are routed by id, so any view registered with this listener must carry one of the
        // ids below.
        if (view == null) return;

        if ((id = view.getId()) == R.id.play) {

            // Play makes ours the service playlist and resumes from its current index, or from 0
            // without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.prev) {

            // Prev and next go through the service only when it holds our playlist. Otherwise they
            // just move the selection in our playlist and redraw the list, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);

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

            if (isPlayingCurrentPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);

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

            // SEQUENTIAL is followed by SHUFFLE and any other mode by SEQUENTIAL; setShuffleMode
            // stores the choice and shows the message.
            mode = getPlaylistShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, message);

        } else if (id == R.id.indicator_repeat) {

            repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;
            switch (repeatMode) {

                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist isSame as
     * ours. It does not check whether anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean playingSamePlaylist;

        playingSamePlaylist = (audioService != null && playlist != null);
        if (playingSamePlaylist) {
            playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist()); // might be null
        }

        return playingSamePlaylist;
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode() {

        Playlist.ShuffleMode mode;

        mode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets up the controls and list, restores track info and refresh state, then decides where the
     * playlist comes from. If the manager has none, an expandable playlist is loaded
     * asynchronously, while a fixed one is built at once from resource arrays and shown. If the
     * manager already has one, only the refresh flags are set and no load is started here.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are delivered on the main thread, so the receivers below can touch
        // views directly.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72271_activity_title);

        // The controls come from a ViewStub set to radio_controls. With NO_ID the inflated view
        // keeps the id from its own layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // recyclerView is assumed present from here on; other methods call getAdapter on it
        // without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the field starts at -1.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // restore track info state, if the activity was recreated
        boolean trackInfoActive;
        // Restores the fields saved by onSaveInstanceState. A restored pendingItem counts as an
        // active track info request even when the dialog flag was false.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once, without waiting for the service to connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        boolean fromNotification;
        Intent intent;

        intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra defaults to -1, meaning no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Only a fresh launch that was not opened from the notification autoplays track 0; a
        // recreated or notification-opened activity keeps whatever is playing.
        autoPlayFirst = (savedInstanceState == null && !fromNotification);

        if (!Radio72271_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio72271_track_types,
                    R.array.Radio72271_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms (24 hours) is passed as the maximum age unless track info is showing
                // or being restored, in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // Fixed playlist: built directly from four parallel resource arrays under the
                // fixed asset path, with repeat off and this class as owner, then bound to the
                // list.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio72271/radio_playlist_387867_389039_72271";
                final Playlist.PlaylistExpander loaded = builder.addTracks(this,
                        R.array.Radio72271_track_files,
                        R.array.Radio72271_track_titles,
                        R.array.Radio72271_track_descriptions,
                        R.array.Radio72271_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // On a fresh start with an existing manager playlist, refresh availability follows
            // expandability; on recreation the restored flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio72271_track_types, R.array.Radio72271_track_files);
            }
            // An expansion that is still running gets its refresh animation back.
            if (Radio72271_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 takes the colour from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // colour.
        applyControlColors(-1);
    }

    /**
     * Binds to AudioService with a START action, registers the three local receivers, and syncs
     * the UI from whatever service reference is still held. Everything set up here is undone in
     * onStop, so the two methods must stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        podcastPlayerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already in flight from playTrack is not repeated.
        if (!audioServiceBound && !audioServiceBinding) {

            audioServiceBinding = true;

            // create player service if necessary
            final Intent startServiceIntent;

            startServiceIntent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this,
                    AudioService.class);
            startServiceIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; binding alone does not deliver the
            // START action to onStartCommand.
            bindService(startServiceIntent, audioServiceConnection,
                    BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.renlavik.radioetnoromania.Radio72271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio72271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio72271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renlavik.radioetnoromania.Radio72271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renlavik.radioetnoromania.Radio72271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses the previous audioService reference if one is still held; a new bind syncs again in
        // onServiceConnected.
        syncPlayerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // State is saved on every pause, not only when the activity is finishing.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Stores the first fully visible row (0 when there is none) and, when a playlist exists, its
     * state name and current index in the activity's private preferences; refreshList reads
     * listIndex back.
     */
    private void savePlaybackState() {

        // save current selected track and scroll position
        if (layoutManager != null) {
            int firstVisible;
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs;
            SharedPreferences.Editor editor;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    AudioService.PlaybackState state;
                    if (playlist != null) {
                        state = playlist.playbackState;
                        String stateString = state.name();
                        editor.putString("playerState", stateString);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Asks the manager to save an expandable playlist, unless a save is already in progress.
        if (playlistIsExpandable && !Radio72271_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The task is cancelled with interruption allowed, and the reference dropped so a later
        // start creates a new one.
        if (cacheSyncTask != null) { // in case activity stops while the task is running
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if bound or a bind was issued, and resets both flags so onStart binds again;
        // audioService itself is kept.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are forgotten so they are looked up again after restart.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist slot rather than the
     * intent, so the slot is set before the SAVE intent is sent.
     */
    private void savePlaylist() {

        final Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72271.PlaylistManager.action.SAVE", null,
                this, Radio72271_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72271_playlist.json");
        Radio72271_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AdManager.resume();

        if (playlistIsExpandable) {
            final PlaylistStatus status = Radio72271_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Removes the share item when the toolbar share action is off, and the refresh item unless
     * needRefreshAction is set. A refresh animation requested before the menu existed starts now
     * that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;
        Intent intent;
        boolean handled;
        int actionResId;
        int id;

        id = item.getItemId();
        switch (id) {

            // goto current track
            case R.id.goto_current_track:
                // This item always reports that there is no current track.
                actionResId = R.string.no_current_track;
                Toast.makeText(this, actionResId, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // refresh
            case R.id.refresh:
                // Scroll and playback state are saved before the playlist is rebuilt, so the list
                // can return to the same position.
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // repeat mode
            case R.id.repeat_mode_all:
                // Repeat items are handled only when there is a playlist; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // share
            case R.id.share:

                String listeningText = "";
                AudioItem currentItem;

                // Share prefers the service's now-playing text, unless it is the no_track
                // placeholder, plus the URI of a remote current item. It falls back to the
                // selected playlist item, then to the app label.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    }

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = formatListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;

            // shuffle mode
            case R.id.shuffle_mode_off:
                // The shuffle items apply the mode but return false, so the superclass also
                // receives them.
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                handled = false;
                break;

            // stop
            case R.id.stop:
                // Stop is reported as handled even when no service is available.
                if (audioService != null) {
                    final Intent audioStopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioStopIntent);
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
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        View trackinfo_scoller;

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            trackinfo_scoller = trackInfoView.findViewById(R.id.scrollview);
            if (trackinfo_scoller != null) {
                trackInfoScrollY = trackinfo_scoller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs. Closing the info dialog with OK or by cancelling clears
     * showingTrackInfo, so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        ProgressDialog progress;
        switch (id) {

            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView because onPrepareDialog fills it every time the dialog is
                // shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GET_TRACK_INFO:
                // Indeterminate, since the fetch reports no progress.
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and discards
                        // the dialog. With no task running, cancelling only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default:
                break;

        }

        return super.onCreateDialog(id);

    }

    /**
     * For the info dialog, fills each row from the trackInfo fields and hides the heading, divider
     * line and text together when a field is empty. For the progress dialog this is where the
     * fetch starts: a stream URL not equal to lastBadUrl gets a metadata query, other streams get
     * empty info at once, asset tracks are read from the assets, and other tracks go to
     * HttpInfoTask with their URI.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        TextView textview;
        View infoheader;
        View infoline;

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Nothing is filled unless showTrackInfo opened the dialog and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            textview = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textview != null) {
                String text = trackInfoTitle;
                if (text != null && text.length() > 0) {
                    textview.setText(text);
                } else {
                    // An empty title shows the track_has_no_title text instead of a blank row.
                    textview.setText(getString(R.string.track_has_no_title));
                }
            }

            infoheader = trackInfoView.findViewById(R.id.artist_heading);
            infoline = trackInfoView.findViewById(R.id.artist_line);
            textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                String text = trackInfoArtist;
                if (infoheader != null) {
                    infoheader.setVisibility(View.VISIBLE);
                }
                if (infoline != null) {
                    infoline.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(text);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoheader != null) {
                    infoheader.setVisibility(View.GONE);
                }
                if (infoline != null) {
                    infoline.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }

            infoheader = trackInfoView.findViewById(R.id.album_heading);
            infoline = trackInfoView.findViewById(R.id.album_line);
            textview = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                String text = trackInfoAlbum;
                if (infoheader != null) {
                    infoheader.setVisibility(View.VISIBLE);
                }
                if (infoline != null) {
                    infoline.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(text);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoheader != null) {
                    infoheader.setVisibility(View.GONE);
                }
                if (infoline != null) {
                    infoline.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }

            infoheader = trackInfoView.findViewById(R.id.year_heading);
            infoline = trackInfoView.findViewById(R.id.year_line);
            textview = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                String text = trackInfoYear;
                if (infoheader != null) {
                    infoheader.setVisibility(View.VISIBLE);
                }
                if (infoline != null) {
                    infoline.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(text);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoheader != null) {
                    infoheader.setVisibility(View.GONE);
                }
                if (infoline != null) {
                    infoline.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }

            infoheader = trackInfoView.findViewById(R.id.shoutcast_heading);
            infoline = trackInfoView.findViewById(R.id.shoutcast_line);
            textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                String text = trackInfoShoutcast;
                if (infoheader != null) {
                    infoheader.setVisibility(View.VISIBLE);
                }
                if (infoline != null) {
                    infoline.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(text);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoheader != null) {
                    infoheader.setVisibility(View.GONE);
                }
                if (infoline != null) {
                    infoline.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }

            infoheader = trackInfoView.findViewById(R.id.description_heading);
            infoline = trackInfoView.findViewById(R.id.description_line);
            textview = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                String text = trackInfoDescription;
                if (infoheader != null) {
                    infoheader.setVisibility(View.VISIBLE);
                }
                if (infoline != null) {
                    infoline.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(text);
                    textview.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable, so it runs after the views
                    // have been laid out.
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
                if (infoheader != null) {
                    infoheader.setVisibility(View.GONE);
                }
                if (infoline != null) {
                    infoline.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            if (pendingItem != null) {

                if (pendingItem.type.isLiveStream()) {

                    // A stream URL that differs from lastBadUrl is queried. The return leaves the
                    // progress dialog up until the callback reports back.
                    if (isNewBadUrl(pendingItem.uri)) {

                        AudioItem completedItem;

                        completedItem = pendingItem;
                        pendingItem = completedItem;

                        Radio72271_TrackInfoResultListener callback =
                                new Radio72271_TrackInfoResultListener(this, completedItem);

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{completedItem.uri});
                        return; // wait for task to finish
                    }

                    // A URL equal to lastBadUrl skips the query and shows the dialog with empty
                    // info.
                    showTrackInfo(pendingItem, AudioResult.empty());

                } else {

                    AudioItem completedItem;

                    completedItem = pendingItem;
                    pendingItem = completedItem;

                    Radio72271_TrackInfoLoadedCallback callback = new Radio72271_TrackInfoLoadedCallback(this, completedItem);

                    // Asset paths are relative to the playlist folder when one is set: folder F
                    // and uri a.mp3 open F/a.mp3.
                    if (completedItem.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = completedItem.uri;
                            String currentFolder = (playlist != null ? playlist.folder : null);
                            if (currentFolder != null && !"".equals(currentFolder)) {
                                filename = currentFolder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio72271_BasicTrackInfoRunnable(this, completedItem));
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{completedItem.uri});
                    }

                    return; // wait for task to finish
                }

            } else {

                // With no pending item, Radio72271_UnableToGetTrackInfoRunnable is posted to the main handler
                // instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Radio72271_UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * A title colour of -1 leaves the controls background unchanged, but the text colour is still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int titleBgColor,
                                        final int textBgColor) {

        final LinearLayout musicControls;

        if (titleBgColor != -1) {

            toolbarColor = titleBgColor;

            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyControlColors(textBgColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is requested again when the base class signals a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This callback runs only when the activity is recreated for a configuration change, so
        // configChanging marks that case; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by requestStoragePermission; a grant
     * starts the job for the stored position. Whatever the outcome, the pending request is cleared
     * afterwards, including for codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {

            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(this.pendingPermissionItem,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(this.pendingPermissionItem,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(this.pendingPermissionItem,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Brings the controls in line with the service, but only when it holds our playlist. The title
     * is re-read only if trackTitleText is null, the time comes from the current position, and a
     * progress tick is scheduled while playing.
     */
    private void syncPlayerUi() {

        int timeMsecs;

        if (audioService != null) {

            if (isPlayingCurrentPlaylist()) {

                if (audioService.hasTrack()) {

                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    timeMsecs = audioService.getPosition();
                    if (timeMsecs != -1) {
                        setCurrentTimeText(TimeFormatter.format(timeMsecs));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying() && timeText != null) {
                        // Posting progressUpdater here restarts the one-second loop after binding
                        // or after a Playing broadcast.
                        timeText.removeCallbacks(progressUpdater);
                        timeText.postDelayed(progressUpdater, 1000L);
                    }
                } else {

                    // An inactive service on our playlist shows 0:00.
                    setCurrentTimeText("0:00");
                }

                boolean isPlaying;
                isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Seeds the manager's current playlist with a builder for the fixed asset path, then sends
     * EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING, so the expanded list is
     * also written to Radio72271_playlist.json. The refresh animation runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void refreshPlaylist() {

        final Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72271.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio72271_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio72271/radio_playlist_387867_389039_72271";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio72271_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio72271_track_files);
        intent.putExtra(
                "com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio72271_track_titles);
        intent.putExtra(
                "com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio72271_track_descriptions);
        intent.putExtra(
                "com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio72271_track_types);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72271_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only while the material theme is active.
        return themeHelper.check(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the manager's results. A loaded or expanded list becomes the activity's playlist,
     * with repeat off and the current shuffle mode, is merged into the service and shown.
     * NOT_LOADED falls back to a new expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {

            boolean updateService = false;

            final String action = intent.getAction();

            if ("com.renlavik.radioetnoromania.Radio72271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                Playlist.RepeatMode newRepeatMode;
                Playlist.ShuffleMode newShuffleMode;

                // Checked before the playlist is replaced: the service is updated afterwards only
                // if it had no playlist or held our old one, so another playlist in the service is
                // left alone.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                newRepeatMode = Playlist.RepeatMode.OFF;
                newShuffleMode = getPlaylistShuffleMode();

                final Playlist currentPlaylist = Radio72271_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved again through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();

                    // Resumes blinking if the service is paused on the new playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.renlavik.radioetnoromania.Radio72271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // No saved playlist was available, so it is rebuilt by expanding the resources.
                refreshPlaylist();

            } else if ("com.renlavik.radioetnoromania.Radio72271.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                Playlist.RepeatMode newRepeatMode;
                Playlist.ShuffleMode newShuffleMode;

                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                newRepeatMode = Playlist.RepeatMode.OFF;
                newShuffleMode = getPlaylistShuffleMode();

                final Playlist currentPlaylist = Radio72271_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when the manager has no current playlist to adopt.
                stopRefreshAnimation();

            } else if ("com.renlavik.radioetnoromania.Radio72271.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

                // playlist is saved

            } else if ("com.renlavik.radioetnoromania.Radio72271.PlaylistManager.broadcast.ERROR".equals(action)) {

                final String statusMessage = intent.getStringExtra(
                        "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only an
                    // expansion error stops the refresh animation.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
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

    /**
     * Write-settings step of the ringtone chain: after confirmation it opens the system settings
     * screen for this package, and onActivityResult continues with the stored type and position.
     * Declining clears the request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {

        this.pendingPermissionType = type;
        this.pendingPermissionItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                                startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });

    }

    /**
     * If the menu item does not exist yet, the request is remembered in
     * startProgressWhenActionReady and replayed by onCreateOptionsMenu; otherwise the item is
     * passed to g.b and the flag is cleared.
     */
    private void startRefreshAnimation() {
        boolean pendingStart;

        pendingStart = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pendingStart = false;
        }

        startProgressWhenActionReady = pendingStart;
    }

    /**
     * Passes the item to g.a when it exists, and always clears the pending start flag so a later
     * menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so this reports true; from API 23 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True when no TelephonyManager is available or when the phone type is not NONE. It both hides
     * the ringtone menu entry and refuses the ringtone type in startSetRingtone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {

            String action;

            action = intent.getAction();

            if (!"com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                final Context context, final Intent intent) {

        }
    }

    /**
     * Ignores every broadcast while the service does not hold our playlist, so other playback
     * never changes this UI. STATE_CHANGED drives the buttons, blinking and progress and redraws
     * the list; POSITION_CHANGED moves the bar and time; NOW_PLAYING_TEXT_CHANGED updates the
     * title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {

                final String state = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown STATE extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause straight away and resets the time, so the UI reacts
                    // before audio starts.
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
                    // Stopped clears the title unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused blinks the time text until Preparing, Playing or Stopped calls
                    // stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text moves.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // A text that arrives while the service is stopped becomes an empty title,
                    // unless the title already shows no_track. An empty or missing text becomes
                    // no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // Of the remaining actions only ERROR changes the title, and only when it carries a
            // message.
            if (!"com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's per-URL records with
     * the files on disk and with the player's current item. It returns whether anything changed so
     * onPostExecute can redraw the list, and it checks isCancelled on every item so it stops early
     * after cancellation.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio72271 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {

            AudioItem currentItem;
            AudioItem item;
            int itemCount;
            int i;
            boolean isCurrentPlaylist;
            boolean cacheChanged = false;
            boolean cacheEnabled;
            boolean autoDownload;
            String url;
            final Playlist currentPlaylist = activity.playlist;
            final AudioService playerService = activity.audioService;

            // Both a playlist and the cache service are needed; otherwise it reports no change.
            if (currentPlaylist != null && activity.cacheService != null) {

                cacheEnabled = CacheSettings.isCacheEnabled();

                autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (playerService != null) {
                    isCurrentPlaylist = currentPlaylist.isSameAs(playerService.getPlaylist());
                    // When another playlist is playing, items are compared with an empty item so
                    // no track here counts as current.
                    currentItem = (isCurrentPlaylist ? playerService.getCurrentItem() :
                            AudioItem.empty());
                    itemCount = currentPlaylist.size();
                    cacheChanged = false;
                    for (i = 0; i < itemCount && !this.isCancelled(); i++) {
                        item = currentPlaylist.getItem(i);
                        if (item == null) continue;
                        url = item.uri;
                        final boolean isCurrentItem = (item.isSameAs(currentItem));
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A saved record whose file is gone, or with caching off, loses its
                            // saved flag. A DOWNLOADED record is promoted to saved when its file
                            // exists and reset to NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading when auto-download is on. PLAYING or
                            // STREAMING records that are not the service's current item are marked
                            // STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadItem(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        // The current item's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused. In any other state the record is left
                        // unchanged.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!playerService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(url, newState);
                            cacheChanged = true;
                        }
                    }
                } else {
                    // Without the player service only the file reconciliation runs, and no
                    // playback states are touched.
                    itemCount = currentPlaylist.size();
                    cacheChanged = false;
                    for (i = 0; i < itemCount && !this.isCancelled(); i++) {
                        item = currentPlaylist.getItem(i);
                        if (item == null) continue;
                        url = item.uri;
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed result for the raw AsyncTask; onPostExecute unboxes it.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {

            boolean list_must_update;

            list_must_update = ((Boolean) result).booleanValue();
            // A cancelled task never redraws the list; the redraw also requires a reported change
            // and an existing RecyclerView.
            if (!isCancelled() && list_must_update
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
