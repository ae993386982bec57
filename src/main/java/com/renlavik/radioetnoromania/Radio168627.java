/*
 * Drives an audio playlist screen. The screen loads or builds a playlist, shows it in a
 * RecyclerView and steers a bound AudioService by sending it start-service intents for play,
 * pause, stop, next and previous. Service broadcasts are mirrored into the toolbar controls and
 * the rows. Playlists that need expanding go through Radio168627_PlaylistManager, which answers
 * with local broadcasts and hands the result over through a static shared playlist;
 * syncServicePlaylist then pushes it to the service. A bound AudioCacheService and a background
 * CacheSyncTask keep each row's download and playback state in line with the cache. onStart sets
 * up the bindings and receivers and onStop tears them down, so every flag one sets the other must
 * reset; per-track context menus add ringtone, share, cache and track info actions behind
 * permission and dialog flows.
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
 * The activity is the click listener for the play, pause and stop buttons, and the PlaylistAdapter
 * calls back into onTrackClick and onCreateTrackContextMenu, so row taps and row menus reach this
 * class directly.
 */
public class Radio168627 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so shared by all instances; isParentReachable asks it whether the "material" check
     * passes for this activity.
     */
    private static AndromoActivity.ThemeChecker featureChecker = new AndromoActivity.ThemeChecker();
    /**
     * Set only in onToolbarSwatchReady when the swatch is not -1, and then used as the background
     * of the music_controls panel.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle; it is saved as "StatusText" and restored in onCreate,
     * and the Stopped handling compares it against the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it stays null until
     * the binding completes, which is why every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound is set once the cache connection is live, while cacheBindRequested records that
     * bindService returned true; onStart skips binding if either is set and onStop unbinds if
     * either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation, started from cacheConnection and cancelled in onStop so it
     * does not keep reading the playlist after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of the track info dialog, so onPrepareDialog can
     * redraw it; all of them are saved in onSaveInstanceState and restored in onCreate, so an open
     * dialog keeps its text across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: it is set before showDialog(3) so that onPrepareDialog can
     * start the fetch, and it is saved as a parcelable so that a recreated activity fetches again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once showTrackInfo or an error path takes over.
     */
    TrackInfoTask pendingTask;
    /**
     * TrackFetchListener.onError writes this for response codes -1 and -3, and isNewUrl compares
     * against it so a live stream that failed before is not fetched again; volatile makes that
     * write visible to whichever thread reads it next.
     */
    volatile String lastFailedUrl;
    /**
     * True when Playlist.isExpandable says the track arrays must be expanded by the playlist
     * manager; in that case the playlist is loaded and saved through the manager, and onStop and
     * onRestart act on it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh start that did not come from a notification;
     * onServiceConnected or refreshPlaylistAdapter, whichever first has both a playlist and a
     * service, acts on it and then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity is about to be retained across a configuration change, and reset on
     * every onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only when needRefreshAction is true; its action view is expanded
     * while the manager is expanding the playlist.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so that
     * onCreateOptionsMenu can start the animation once refreshMenuItem is found; it is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the OK and cancel handlers clear it, and
     * onSaveInstanceState stores it so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own queue. It can be replaced by the service's equal playlist on connect, by
     * the manager's shared playlist on load or expand broadcasts, or built directly in onCreate.
     */
    private Playlist playlist;
    private CacheLoader cacheRequest;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet looked up; onCreate fills it from AppLabels.getLabelId, and both share
     * fallbacks pass it to AppLabels.getLabel.
     */
    int cachedThemeColor = -1;
    /**
     * pendingRequestType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a
     * ringtone request across the permission dialogs and the settings screen; -1 means nothing is
     * pending, and every end of the flow resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Defaults until applyToolbarTheme derives a color from the toolbar theme or receives one from
     * onToolbarSwatchReady.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; serviceStarting
     * marks a bind in flight, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both the entries that onCreateTrackContextMenu adds and their handling in
     * onContextItemSelected; with the values here, only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * The visibility that the next blink tick applies; the runnable flips it after each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on its thread; fetch callbacks post their dialog work through it
     * so that removeDialog and showDialog run there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int rotation = -1;
    // The position in the playlist of a single item to play.
    private int autoPlayTrack = -1;
    /**
     * On connect it syncs the UI, reconciles the two playlists and then tries any pending
     * auto-play, in that order, because auto-play needs the service to hold this playlist first.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference whose get() can return null, which is why the blocks
            // below check audioService again before use.
            Radio168627.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio168627.this.serviceBound = true;

            Radio168627.this.syncPlaybackUi();

            // When the service is paused on this activity's playlist, blinkTimeText stops the
            // blink timer, the same as the Paused broadcast does in AudioServiceReceiver.
            if (Radio168627.this.audioService != null && Radio168627.this.isPlaylistActive()
                    && Radio168627.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio168627.this.blinkTimeText();
            }

            if (Radio168627.this.playlist != null && Radio168627.this.audioService != null) {
                Playlist serviceList = Radio168627.this.audioService.getPlaylist();
                // The service already has a non-empty queue; if it is the same playlist, the
                // service's instance is adopted so that the activity and the service share one
                // object and its current index.
                if (serviceList != null && serviceList.size() != 0) {
                    if (Radio168627.this.playlist.isSameAs(serviceList)) {
                        Radio168627.this.playlist = serviceList;
                        Radio168627.this.audioService.playerType = 3;
                        Radio168627.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio168627.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Radio168627.this.audioService.setPlaylist(Radio168627.this.playlist);
                    Radio168627.this.audioService.playerType = 3;
                    Radio168627.this.audioService.setAutoPlay(false);
                }

                // A track requested by the launch intent wins over the general auto-start, and
                // returning here skips the autoPlayOnStart check after clearing it.
                if (Radio168627.this.autoPlayTrack >= 0) {
                    Radio168627.this.playTrack(Radio168627.this.autoPlayTrack);
                    Radio168627.this.autoPlayTrack = -1;
                    Radio168627.this.autoPlayOnStart = false;
                    return;
                }
                // Auto-start plays from track 0, and only when the activity was not recreated and
                // not opened from a notification (see onCreate), and the service is stopped or
                // paused on another queue.
                if (Radio168627.this.autoPlayOnStart) {
                    // Example: the service is paused on another activity's list, so sameQueue is
                    // false and track 0 of this list starts; if it is paused on this list,
                    // playback stays paused.
                    boolean sameQueue = Radio168627.this.playlist.isSameAs(Radio168627.this.audioService.getPlaylist());
                    if (Radio168627.this.audioService.isStopped() ||
                            (Radio168627.this.audioService.isPaused() && !sameQueue)) {
                        Radio168627.this.playTrack(0);
                    }
                    Radio168627.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio168627.this.serviceBound = false;
        }
    };
    /**
     * On connect it switches the service to the shared cache file, asks it to load this activity's
     * cache file, and only then starts a CacheSyncTask that reads those cache entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Radio168627.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio168627.this.cacheBound = true;
            Radio168627.this.cacheService.switchCache("audio_cache.dat");
            Radio168627.this.cacheService.requestLoad("Radio168627_cache.dat");
            // Bring the rows' cache states in line with the cache.
            Radio168627.this.cacheSyncTask = new CacheSyncTask();
            Radio168627.this.cacheSyncTask.activity = Radio168627.this;
            Radio168627.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio168627.this.cacheBound = false;
            // Drops the load request together with the binding, so no later code uses a request
            // from a dead connection.
            Radio168627.this.cacheRequest = null;
        }
    };
    // Toggles the visibility of the elapsed time text.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio168627.this.timeCurrentView != null) {
                if (Radio168627.this.timeBlinkVisible) {
                    Radio168627.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio168627.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so consecutive ticks alternate; starting
                // from false, the first tick makes the time text invisible.
                Radio168627.this.timeBlinkVisible = !Radio168627.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service once, then re-posts itself every
     * 1000 ms for as long as the service reports playing; once playback stops, the chain ends on
     * its own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            Radio168627 activity = Radio168627.this;
            if (activity.audioService != null) {
                if (activity.seekBar != null) {
                    int posn = activity.audioService.getPosition();
                    // getPosition returns -1 when there is no position, and then the time shows
                    // "0:00".
                    if (posn != -1) {
                        activity.seekBar.setProgress(posn);
                        activity.setTimeText(TimeFormatter.format(posn));
                    } else {
                        activity.seekBar.setProgress(posn);
                        activity.setTimeText("0:00");
                    }
                    if (activity.audioService.isPlaying()) {
                        activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                        return;
                    }
                    return;
                }
                // Without a seek bar, only the time text is updated and the loop re-posts on the
                // time view instead.
                int posn = activity.audioService.getPosition();
                if (posn != -1) {
                    activity.setTimeText(TimeFormatter.format(posn));
                } else {
                    activity.setTimeText("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.timeCurrentView.postDelayed(activity.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. It uses the title, followed by any of artist, album and
     * year in brackets, then the URL; with no title it uses the URL alone. For example, title
     * "Song", artist "A" and year "1999" with URL "u" give "Song (A, 1999) u". An item with
     * neither title nor URL yields "", so the caller's fallback applies.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;

                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }

                    } else if (hasAlbum) {
                        title = title + album;

                        if (hasYear) {
                            title = title + ", " + year;
                        }

                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Example: "Song (A, 1999)" with a URL "u" becomes "Song (A, 1999) u"; with no URL
                // the bracketed title alone is used.
                result = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
        }
        // The joined text is put into the listening_to format string; an empty result skips the
        // formatting, so callers can test for length 0.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. When the permission is missing, it
     * either explains first or asks directly, using the tone type as the request code so that
     * onRequestPermissionsResult can map the answer back. When the permission is already granted,
     * it sets the tone at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestType = requestCode;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns PackageManager.PERMISSION_GRANTED, which is 0, when the
        // permission is held, so any other value means it has to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Radio168627.this.pendingRequestType = -1;
                                        Radio168627.this.pendingTrackIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestType as the request code; it equals
                                        // the requestCode stored above, so
                                        // onRequestPermissionsResult sees 1, 2 or 3.
                                        ActivityCompat.requestPermissions(
                                                Radio168627.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Radio168627.this.pendingRequestType);
                                        return;
                                }
                                // Any button other than OK or Cancel also abandons the request, so
                                // no stale index is left pending.
                                Radio168627.this.pendingRequestType = -1;
                                Radio168627.this.pendingTrackIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio168627.this.pendingRequestType = -1;
                                Radio168627.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps request codes to RingtoneManager types: 1 is ringtone, 2 is notification and 3 is
        // alarm; any other code sets nothing.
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
        // Cleared so that a later onActivityResult or permission result cannot replay this
        // request.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load Radio168627_playlist.json, with maxAgeMillis as the
     * allowed age; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        // Start the playlist manager.
        Intent msi = new Intent("com.renlavik.radioetnoromania.Radio168627.PlaylistManager.action.LOAD",
                null, this, Radio168627_PlaylistManager.class);
        msi.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                "Radio168627_playlist.json");
        msi.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(msi);
    }

    /**
     * Clears the pending fetch, then on the handler closes progress dialog 3, fills the trackInfo
     * fields and opens dialog 2. With metadata, the title gets the song title as a second
     * paragraph and the shoutcast section lists status, listeners and bitrate. Example: item
     * "Station" and song "X" give "Station", a blank line, then "X".
     */
    private void showTrackInfo(AudioItem item, AudioResult audioResult) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String description;
                    // A null result, or the one returned by AudioResult.empty() compared by
                    // reference, means no metadata, so only the item title and description are
                    // shown.
                    if (audioResult != null && audioResult != AudioResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = audioResult.getSongTitle().length() > 0 ?
                                item.title + newline + newline + audioResult.getSongTitle() :
                                item.title;

                        // A non-zero status selects the online text and zero selects the offline
                        // text.
                        description = getString(audioResult.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        audioResult.currentListeners,
                                        audioResult.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, audioResult.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, audioResult.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, audioResult.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    // The stream statistics go into the shoutcast section; artist, album and year
                    // are blanked, so onPrepareDialog hides those rows.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The same listener handles both buttons, so callers switch on the button id, and cancelling
     * by back or an outside tap goes to onCancel instead.
     */
    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener onChoiceMade,
                                   DialogInterface.OnCancelListener onCancel) {
        // Show an OK/Cancel dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, onChoiceMade)
                .setNegativeButton(android.R.string.cancel, onChoiceMade)
                .setOnCancelListener(onCancel)
                .create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service holds this
     * activity's playlist, so another activity's playback leaves the play button visible here.
     * Both buttons are looked up lazily because the views may not be cached yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && this.isPlaylistActive();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise the cache service
     * resolves the name to a path and the file is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getItemPath(path)).exists();
    }

    /**
     * False for a null URL or one equal to lastFailedUrl, so a stream that failed is not fetched
     * again.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Stores the request, then on OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult resumes the ringtone flow from the stored values if the
     * permission was granted.
     */
    private void requestWriteSettingsPermission(int tonetype, int trackIndex) {
        // Explain why the permission is needed, then branch to system settings.
        this.pendingRequestType = tonetype;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio168627.this.pendingRequestType = -1;
                                Radio168627.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                                Radio168627.this.startActivityForResult(intent, 50);
                                return;
                            default:
                        }
                        Radio168627.this.pendingRequestType = -1;
                        Radio168627.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio168627.this.pendingRequestType = -1;
                        Radio168627.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list matches the current playlist, its index is not remapped.
                // Otherwise the service is updated only if it holds the same playlist as the new
                // one, and a different queue is left alone.
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is on; otherwise the item is looked up in the new list, first with
                    // indexOf and then by URI. Example: the service is on "b" and the new list is
                    // [a, c, b]; if indexOf finds no match, indexOfUri returns 2.
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // A result of -1 or an out-of-range index leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copying the service's state keeps the rows' play state right once this list
                // becomes the service's queue.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, and saves its
     * name under PLAYLIST_MODE, which getShuffleMode reads before anything else; commit writes
     * synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

        }
        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the activity's playlist gets it directly,
     * and the name is stored under REPEAT_MODE in the same preference file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;

        }
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * -1 means the color is derived from the toolbar theme's primary color; if the theme has no
     * resource, the previous toolbarThemeColor stays. toolbarTextColor is the theme's tint of that
     * color, while the play, pause and stop buttons, the title and the time are all colored with
     * toolbarThemeColor.
     */
    private void applyToolbarTheme(int idealTextColor) {
        if (idealTextColor == -1) {
            // Derive the color from the toolbar theme.
            int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (res != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, res);
                idealTextColor = ThemeUtils.getPrimaryColor(toolbarTheme);
                toolbarThemeColor = idealTextColor;
            }

        } else {
            toolbarThemeColor = idealTextColor;
        }

        // Blend the text color with the theme's window color.
        this.toolbarTextColor = toolbarThemeColor;
        int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (res != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, res);
            this.toolbarTextColor = ThemeUtils.getTintColor(toolbarTheme, toolbarThemeColor);
        }
        // Apply tint to the play and pause buttons.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply text colors.
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(toolbarThemeColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(toolbarThemeColor);
        }

        // Stop button.
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, external storage, the playlist, the item, live streams, and telephony for
     * the ringtone type, giving a toast for the first that fails. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the tone type, and it reports back through
     * broadcasts that SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int kind) {
        // Without mounted external storage we are unable to set a ringtone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Make sure we have a playlist.
            if (this.playlist != null) {
                // Get the item at the specified position.
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // Avoid setting a ringtone on live streams.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneLabel(kind)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && kind == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", kind);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneLabel(kind)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * The playlist index is set first so the service receives a playlist that already points at
     * the track. trackTitleView is nulled so that syncPlaybackUi reloads the title from the
     * service. If the service is not bound yet, the play intent is also used to bind, and
     * serviceStarting stops onStart from binding a second time.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that position, nothing is
        // sent.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText as well, so it survives recreation and the Stopped handling can
     * compare against it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Only ringtone, alarm and notification are valid; any other kind throws
     * IllegalArgumentException, and callers pass only these three.
     */
    private String getRingtoneLabel(int kind) {

        int resId;
        switch (kind) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + kind);
        }
        return this.getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty shell playlist with the name, source, modes and id, publishes it through the
     * static shared slot and then starts EXPAND with the track resource arrays. The manager
     * answers with PLAYLIST_EXPANDED, and PlaylistManagerReceiver reads the result back through
     * getSharedPlaylist.
     */
    private void expandPlaylist() {
        Intent psi = new Intent("com.renlavik.radioetnoromania.Radio168627.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio168627_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio168627/radio_playlist_387867_389039_168627";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Playlist tempPlaylist = builder.build();
        // Published before startService so that the manager finds it when it handles the intent.
        Radio168627_PlaylistManager.setSharedPlaylist(tempPlaylist);

        psi.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio168627_track_files);

        psi.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio168627_track_titles);

        psi.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio168627_track_descriptions);

        psi.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio168627_track_types);

        psi.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                "Radio168627_playlist.json");

        // Tell the service we want it saved when done expanding.
        psi.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(psi);
        // Start the progress indicator in the action bar.
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it, then scrolls back
     * to the "listIndex" that savePlaybackState stored. Finally it tries the pending auto-play,
     * which can land here instead of onServiceConnected when the playlist arrives after the
     * service.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio168627);
            this.recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int saveFirstVisiblePosition = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(saveFirstVisiblePosition);
            }
        }

        // Auto-play only starts when the service is stopped, or paused on a different queue.
        // Playback the service is already doing for this list is left alone.
        if (playlist != null && audioService != null) {
            // Example: the activity is started with AutoPlayTrack 3 while the service is stopped,
            // so track 3 plays; if the service is already playing this list, nothing starts, yet
            // the request is still cleared.
            if (this.autoPlayTrack >= 0) {
                boolean sameQueue = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !sameQueue)) {
                    this.playTrack(this.autoPlayTrack);

                }
                this.autoPlayTrack = -1;

            } else {
                if (!this.autoPlayOnStart) {
                    // The early return skips the reset below, which is not needed because
                    // autoPlayOnStart is already false.
                    return;
                }
                boolean sameQueue = playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !sameQueue)) {
                    this.playTrack(0);
                }
            }
            // Do not do this more than once.
            this.autoPlayOnStart = false;
        }
    }

    /**
     * One preference file for the shuffle and repeat settings, separate from getPreferences, which
     * keeps this activity's list position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the mode saved by setPlaylistMode; without one, the playlist's, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences prefs = this.getAppPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException for a stored string that is not a constant name;
        // setPlaylistMode always writes name(), so only enum names should be stored.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;

            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();

            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as "listIndex" (NO_POSITION becomes 0) along with the
     * playlist's state name and current index; it runs only once the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            SharedPreferences prefs;
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard used across the class: true only when the service is bound and its playlist is the
     * same as this activity's, so UI updates and service commands apply only to this queue.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Starts the blink timer and makes the time visible right away; the timer's runnable then
     * alternates the visibility on each tick.
     */
    private void showTimeText() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.start();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before Android M, this permission was granted automatically.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // Devices without a phone radio report PHONE_TYPE_NONE.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony, so only PHONE_TYPE_NONE
        // blocks the ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean requestPending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            requestPending = false;
        }
        this.startProgressWhenReady = requestPending;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Collapses the action view and clears any recorded request, so a later menu creation does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is reloaded only when
     * trackTitleView was nulled by playTrack or onStop. The time shows the service position or
     * "0:00", and while playing, progressUpdater starts after 1000 ms.
     */
    private void syncPlaybackUi() {
        if (this.audioService != null && this.isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                int position;
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                    }
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the static shared slot before SAVE, so the manager
     * writes this instance to Radio168627_playlist.json.
     */
    private void savePlaylist() {
        Intent psi = new Intent("com.renlavik.radioetnoromania.Radio168627.PlaylistManager.action.SAVE",
                null, this, Radio168627_PlaylistManager.class);
        psi.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168627_playlist.json");
        Radio168627_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(psi);
    }

    /**
     * Stops the blink timer and leaves the time text at whatever visibility the last tick set.
     */
    private void blinkTimeText() {
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) { return; }
        this.playTrack(position);
        String event = getAnalyticsEventName();
        String label = this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the track index, and
     * onContextItemSelected reads both back. The track info entry is added only for a real item,
     * while the sound and share entries depend on their allowed flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, which matches the check in setRingtone.
            if (ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio168627_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system settings screen; resume setting the ringtone if allowed now.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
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
        // Handle click events from the playback controls.
        if (view != null) {
            switch (view.getId()) {
                // Hands the activity's playlist to the service and plays its current index, or 0
                // when there is no playlist.
                case R.id.play:
                    // Playback starts at the playlist's current track.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(),
                                null, this, this.audioService.getClass());
                        intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        String event = getAnalyticsEventName();
                        String label = this.getActivityTitleForAnalytics();
                    }
                    return;

                case R.id.pause:
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    return;

                case R.id.stop:
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    return;

                // If the service plays this list, it moves to the previous track itself; otherwise
                // only the local cursor moves and the rows are redrawn to show the new current
                // track.
                case R.id.prev:
                    if (this.isPlaylistActive()) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;

                case R.id.next:
                    if (this.isPlaylistActive()) {
                        Intent intent = new Intent(this.audioService.getNextAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;

                case R.id.indicator_shuffle:
                    // Turn shuffle on or off.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    return;

                case R.id.indicator_repeat:
                    // Toggle repeat mode.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                            ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                    }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu uses the track index as the item id, so -1 marks items that are
        // not per-track and are left to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;

        Intent intent;

        switch (item.getGroupId()) {
            case 1:
                // The write-settings permission is checked first, then setRingtoneWithPermission
                // checks storage; the same chain applies to groups 2 and 3.
                if (this.ringtoneAllowed) {
                    // Check for permission to set ringtone.
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if (this.shareAllowed) {
                    intent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = this.describeTrack(audioItem);
                            // An item with neither title nor URL falls back to the app label.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, cachedThemeColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The dialog's onPrepareDialog starts fetching the track info.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Play.
            case 14:
            case 15:
                this.playTrack(trackIndex);
                String event = getAnalyticsEventName();
                String label = this.getActivityTitleForAnalytics();
                return true;
            // Pause.
            case 16:
                // Pause and stop act only when this track is the current one in the service's copy
                // of this playlist, so they never interrupt another track or queue.
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            // Stop.
            case 17:
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            // Stop and reset.
            case 18:
                // For the playing track, playback stops and the cached size is reset to 0. For any
                // other track, only the size is reset, which needs the cache service. The rows are
                // redrawn only when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams are fetched; the download
                    // finishes by firing a play intent for this track.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // PendingIntents for different tracks are not merged by the system.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio168627_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", trackTitle);
                        }
                        // The play intent carries a PendingIntent that reloads the playlist file,
                        // so the service can recover the queue when it acts on the finished
                        // download.
                        intent = Radio168627_PlaylistManager.createLoadIntent(this, "Radio168627_playlist.json");
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                        PendingIntent sendIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (sendIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When bound, the cache service is called directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY and the play PendingIntent starts it.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, sendIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", sendIntent);
                            this.startService(cacheIntent);
                        }
                        String analyticsEvent = getAnalyticsEventName();
                        String analyticsActivity = this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Download only, without playing afterwards; it falls back to a DOWNLOAD intent
                // with AUTOPLAY false when the cache service is unbound.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it the entry is ignored.
                if (this.playlist != null && this.cacheService != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 19:
                // Deletes the cached copy, directly when bound or through a DELETE intent
                // otherwise.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, reads the launch
     * intent, then either asks the manager to load an expandable playlist or builds the playlist
     * from resources at once. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio168627_activity_title);

        ViewStub contentView = (ViewStub) this.findViewById(R.id.music_controls);
        if (contentView != null) {
            contentView.setLayoutResource(R.layout.radio_controls);
            // setInflatedId(View.NO_ID) means the inflated view keeps the id from its own layout.
            contentView.setInflatedId(View.NO_ID);
            View inflatedView = contentView.inflate();
            // If the stub produced no view, it is hidden so the empty slot takes no space.
            if (inflatedView == null) {
                contentView.setVisibility(View.GONE);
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
        // Row changes do not resize the RecyclerView, so adapter updates skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (cachedThemeColor == -1) {
            cachedThemeColor = AppLabels.getLabelId(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as an open dialog, which makes the playlist load
            // below use a max age of 0.
            if (pendingItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // Read only on a fresh start, so rotating the screen does not replay the requested
            // track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true, while a recreation or a launch
        // with fromNotification gives false, so the service's current playback is left alone.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable playlist is loaded from its file
        // asynchronously, and any other playlist is built synchronously from the track arrays and
        // shown at once.
        if (!Radio168627_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio168627_track_types,
                    R.array.Radio168627_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // 86400000 ms is 24 hours and is the normal max age; 0 is passed while the track
                // info dialog is open or pending.
                loadPlaylistService(!this.showingTrackInfo && !showTrackInfo ? 86400000L : 0L);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio168627/radio_playlist_387867_389039_168627";
                expander = expander.addTracks(this,
                        R.array.Radio168627_track_files,
                        R.array.Radio168627_track_titles,
                        R.array.Radio168627_track_descriptions,
                        R.array.Radio168627_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                this.playlist = expander.build();

                this.refreshPlaylistAdapter();
            }

        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes whether the
            // playlist expands.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio168627_track_types,
                        R.array.Radio168627_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If an expansion is already running, the spinner is resumed, or deferred until the
            // menu exists.
            if (Radio168627_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to derive its color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dynamically inflate this dialog's main view.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int n) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // marking the dialog as open.
                                Radio168627.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio168627.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            // Dialog 3 is the indeterminate progress shown while track info is fetched; cancelling
            // it stops the task and removes the dialog so it is rebuilt next time.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio168627.this.pendingTask != null) {
                            Radio168627.this.pendingTask.cancel(true);
                            Radio168627.this.pendingTask = null;
                            Radio168627.this.pendingItem = null;
                            Radio168627.this.removeDialog(3);
                        }
                    }
                });

                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed when sharing is
        // hidden.
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int drawable = R.drawable.ic_share_black_24dp;
                    item.setIcon(drawable);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }

        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info fetch and drops the service reference; unbinding itself
        // happens in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String description = "";
                // Whatever the service is playing is preferred, even from another playlist: its
                // now-playing text unless that is the no_track text, plus the item URL. Example:
                // "Song" with URL "u" gives the listening_to text for "Song", then " u".
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(this.getString((R.string.no_track)))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (description.length() > 0)
                            description = description + " ";
                        description = description + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.describeTrack(this.playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppLabels.getLabel(this, cachedThemeColor));
                }

                Intent send = new Intent("android.intent.action.SEND");
                send.setType("text/plain");
                send.putExtra("android.intent.extra.TEXT", description);

                this.startActivity(send);
                handled = true;

                break;

            case R.id.repeat_mode_off:
                // Change the repeat mode.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Change the repeat mode.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Change the repeat mode.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // Change the shuffle mode.
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Left unhandled so the superclass also sees the shuffle items after the mode is
                // set.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                // Change the shuffle mode.
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            // Refresh the playlist.
            case R.id.refresh: {
                // The list position is saved first because refreshPlaylistAdapter scrolls back to
                // it once the expanded list arrives.
                this.savePlaybackState();
                // Expand the playlist.
                this.expandPlaylist();
                String event = getAnalyticsEventName();
                String label = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            // It was not handled. Allow the superclass to see it.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and play state each time the activity leaves the foreground.
        this.savePlaybackState();
        this.retainedForConfigChange = false;
    }

    /**
     * For dialog 2 it fills each optional section and hides its heading, divider and text when the
     * value is empty. For dialog 3 it starts the fetch that fits the item: live stream metadata,
     * an asset file or HTTP.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 ) {

            if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView t = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {

                        t.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(this.trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(this.trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(this.trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(this.trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    // Only show the description if it is non-empty.
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(this.trackInfoDescription);
                            t.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                final ScrollView scrollView = (ScrollView) scroll;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Posted so the scroll runs after the text has been laid
                                        // out; scrolling earlier would not reach the saved offset.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }


        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL failed before is not fetched again; the dialog opens at
                    // once with the empty result.
                    if (this.isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        TrackFetchListener listener = new TrackFetchListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, AudioResult.empty());
                    }

                } else {
                    this.pendingItem = item;
                    TrackInfoReadyCallback listener = new TrackInfoReadyCallback(this, item);
                    if (item.isAsset()) {
                        AssetFetchTask task = new AssetFetchTask(listener);
                        this.pendingTask = task;
                        try {
                            String uri = item.uri;
                            AssetFileDescriptor fd;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            fd = this.getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{fd});

                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(listener);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

            } else {
                // With no pending item, the progress dialog is closed and an error toast is shown.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // This is called in response to a permission being granted or denied.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the tone type from setRingtoneWithPermission; an empty result array
        // means the request was cancelled. Every outcome clears the pending request at the end.
        switch (requestCode) {
            case 1:
                // If the request is cancelled then the result array will be empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, an EXPANDED status from the manager triggers another expansion
        // and a SAVED status reloads the file with a 24-hour max age.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio168627_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is kept for a configuration change; onPause resets it.
        this.retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the ones onCreate reads. The dialog's scroll offset is read from
     * the live view, since it is only stored while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        // Save the track info dialog status.
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind until onStop resets it. The START intent carries
        // the player type so the service keeps using the same player.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;

            // Be sure to specify the player type extra so the same player is used.
            Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);

            this.bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            // bindService returns false when the service cannot be bound; the flag then stays
            // false and the next onStart tries again.
            this.cacheBindRequested = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only if it is not already
        // set, and onStop unregisters it and nulls it, which keeps the two calls paired.
        if (this.audioReceiver == null) {
            // Register to get audio service status updates.
            IntentFilter filterStatus = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            filterStatus.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterStatus.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            filterStatus.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            filterStatus.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            filterStatus.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, filterStatus);
            }

        }

        if (this.ringtoneReceiver == null) {
            // Register to receive status updates about setting ringtones.
            IntentFilter filterRingtoneStatus = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            filterRingtoneStatus.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            filterRingtoneStatus.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, filterRingtoneStatus);
            }
        }

        if (this.playlistReceiver == null) {
            // Register to receive status updates about the playlist manager.
            IntentFilter filterPlaylistStatus = new IntentFilter("com.renlavik.radioetnoromania.Radio168627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylistStatus.addAction("com.renlavik.radioetnoromania.Radio168627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylistStatus.addAction("com.renlavik.radioetnoromania.Radio168627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylistStatus.addAction("com.renlavik.radioetnoromania.Radio168627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylistStatus.addAction("com.renlavik.radioetnoromania.Radio168627.PlaylistManager.broadcast.ERROR");
            filterPlaylistStatus.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filterPlaylistStatus);
            }
        }

        // Update the ui.
        this.syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving, so local changes
        // such as modes and index are written out.
        if (this.playlistExpandable) {
            // If the playlist manager is not saving, we need to do a save.
            if (!Radio168627_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        // Stops the cache reconciliation loop, which checks isCancelled between rows.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A pending or disconnected binding is unbound too, and both flags are reset so that
        // onStart binds again.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }

        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling these makes the next setTrackTitle and syncPlaybackUi look the views up again
        // and reload the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * A valid swatch tints the controls panel; the text color is applied in every case, and -1
     * makes applyToolbarTheme fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // If we got a valid swatch color, save it.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            // Tint the controls panel.
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(this.toolbarColor);
            }
        }
        // Apply the text color now we know it.
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Does not call through to the superclass.
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the content layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if (!"com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(event)) {
                "com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(event);
            }
        }
    }

    /**
     * Reacts to the manager's results. LOADED and EXPANDED adopt the shared playlist and push it
     * to the service; NOT_LOADED starts an expansion; ERROR stops the spinner when expanding
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();

            boolean loaded = "com.renlavik.radioetnoromania.Radio168627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event);

            boolean sameQueue = false;

            if (loaded) {
                // Worked out before this.playlist is replaced: the service counts as on the same
                // queue when it has no playlist or its playlist matches the old one.
                if (Radio168627.this.audioService != null
                        && (Radio168627.this.audioService.getPlaylist() == null
                        || Radio168627.this.audioService.getPlaylist().isSameAs(Radio168627.this.playlist))) {
                    sameQueue = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio168627.this.getShuffleMode();

                Playlist tempPlaylist = Radio168627_PlaylistManager.getSharedPlaylist();
                if (tempPlaylist != null) {
                    // Always adopt the new playlist.
                    Radio168627.this.playlist = tempPlaylist;
                    // Every loaded playlist starts with repeat OFF and the shuffle mode from
                    // getShuffleMode, so a saved shuffle choice survives the reload.
                    Radio168627.this.playlist.repeatMode = repeatMode;
                    Radio168627.this.playlist.shuffleMode = shuffleMode;

                    Radio168627.this.syncServicePlaylist(Radio168627.this.playlist);

                    Radio168627.this.refreshPlaylistAdapter();

                    // Written back at once so the file holds the playlist with the modes applied
                    // here.
                    Radio168627.this.savePlaylist();

                    // A service that was idle, or on the old copy of this list, is switched to the
                    // new instance so both share it.
                    if (sameQueue) {
                        Radio168627.this.audioService.setPlaylist(Radio168627.this.playlist);
                        Radio168627.this.audioService.playerType = 3;
                    }
                    Radio168627.this.syncPlaybackUi();

                    if (Radio168627.this.audioService != null && Radio168627.this.isPlaylistActive()
                            && Radio168627.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio168627.this.blinkTimeText();
                    }
                }
                return;
            }

            if ("com.renlavik.radioetnoromania.Radio168627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                // Expand and save the playlist since there is none saved.
                Radio168627.this.expandPlaylist();
                return;
            }

            // Handled like LOADED except that nothing is saved here and the spinner stops even
            // when no playlist was shared.
            if ("com.renlavik.radioetnoromania.Radio168627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                if (Radio168627.this.audioService != null
                        && (Radio168627.this.audioService.getPlaylist() == null
                        || Radio168627.this.audioService.getPlaylist().isSameAs(Radio168627.this.playlist))) {
                    sameQueue = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio168627.this.getShuffleMode();

                Playlist tempPlaylist = Radio168627_PlaylistManager.getSharedPlaylist();
                if (tempPlaylist != null) {
                    Radio168627.this.playlist = tempPlaylist;
                    Radio168627.this.playlist.repeatMode = repeatMode;
                    Radio168627.this.playlist.shuffleMode = shuffleMode;

                    Radio168627.this.syncServicePlaylist(Radio168627.this.playlist);

                    Radio168627.this.refreshPlaylistAdapter();

                    if (sameQueue) {
                        Radio168627.this.audioService.setPlaylist(Radio168627.this.playlist);
                        Radio168627.this.audioService.playerType = 3;
                    }
                }
                // Stop the refresh progress animation.
                Radio168627.this.stopRefreshAnimation();
                return;
            }

            if (!"com.renlavik.radioetnoromania.Radio168627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)
                    && "com.renlavik.radioetnoromania.Radio168627.PlaylistManager.broadcast.ERROR".equals(event)) {
                String statusTag = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                if (statusTag != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTag);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the refresh progress animation.
                            Radio168627.this.stopRefreshAnimation();
                            return;

                        default:
                            return;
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
     * Turns AudioService broadcasts into UI updates, and ignores all of them unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();

            if (!Radio168627.this.isPlaylistActive()) { return; }

            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(event)) {
                String stateName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);

                // Preparing resets the time and shows pause; Stopped resets and may clear the
                // title; Playing runs a full sync; Paused shows play and stops the blink timer.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio168627.this.audioService != null) {
                            Radio168627.this.setTrackTitle(Radio168627.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        Radio168627.this.showTimeText();
                        if (Radio168627.this.seekBar != null) {
                            Radio168627.this.seekBar.setProgress(0);
                        }
                        Radio168627.this.setTimeText("0:00");
                        break;

                    case Stopped:
                        Radio168627.this.resetSeekBar();
                        updatePlayPauseButtons(false);
                        Radio168627.this.showTimeText();

                        // The title is cleared on stop unless it already shows the no_track text.
                        if (Radio168627.this.statusText != null &&
                                !Radio168627.this.statusText.equals(Radio168627.this.getString(R.string.no_track))) {
                            Radio168627.this.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        Radio168627.this.syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        Radio168627.this.showTimeText();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        Radio168627.this.blinkTimeText();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's play indicator follows
                // the service.
                RecyclerView.Adapter adapter = Radio168627.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(event)) {
                // Audio position
                if (Radio168627.this.seekBar != null) {
                    // A missing position extra counts as 0, which shows "0:00".
                    int seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    Radio168627.this.seekBar.setProgress(seekPosition);
                    Radio168627.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    Radio168627.this.setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String liveTextText = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track. While stopped, a non-empty text is
                // blanked if the title shows something other than no_track, but shown if the title
                // is no_track or was never set.
                if (liveTextText == null || liveTextText.length() == 0) {
                    liveTextText = Radio168627.this.getString(R.string.no_track);
                } else if (Radio168627.this.audioService != null &&
                        Radio168627.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Do not show now-playing text while stopped.
                    if (Radio168627.this.statusText != null &&
                            !Radio168627.this.statusText.equals(Radio168627.this.getString(R.string.no_track))) {
                        liveTextText = "";
                    }
                }
                Radio168627.this.setTrackTitle(liveTextText);

            } else if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(event)) {
                // Nothing to do.
            } else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(event)) {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorText = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                // Display the error message.
                if (errorText != null) {
                    Radio168627.this.setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's playlist, cache and service fields
     * directly. It returns whether any cache entry changed, and onPostExecute redraws the rows
     * only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio168627 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = this.activity.audioService;
                if (audioService != null) {
                    // When the queues differ, isCurrent is never acted on, because every use below
                    // also requires sameQueue.
                    boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = sameQueue ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // A cached flag is kept only while caching is on and the file
                                    // still exists; otherwise it is cleared.
                                    if (!(keepCached && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams start downloading.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameQueue || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row follows the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and unchanged when the service is
                            // stopped.
                            if (sameQueue && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(key, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached flags and downloaded states
                    // are reconciled; playback states are left as they are.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (this.activity.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Passes MetadataFetchTask results to showTrackInfo for the item the fetch was started with.
 */
final class TrackFetchListener implements MetadataFetchTask.ResultListener {
    final Radio168627 radio;

    final AudioItem item;

    TrackFetchListener(final Radio168627 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioResult trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int responseCode) {
        // Codes -1 and -3 share one branch and record the URL, so isNewUrl blocks refetching it;
        // other codes record nothing.
        switch (responseCode) {
            case -3:
            case -1:
            radio.lastFailedUrl = url;
        }
    }
}

/**
 * Shows the track info dialog with only the item's title and description, after closing the
 * progress dialog and dropping the pending fetch; it is used when an asset cannot be opened.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio168627 radio;

    final AudioItem item;

    ShowTrackInfoRunnable(final Radio168627 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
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
 * Closes the progress dialog and reports in a toast that the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio168627 radio;

    TrackInfoErrorRunnable(final Radio168627 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
}
