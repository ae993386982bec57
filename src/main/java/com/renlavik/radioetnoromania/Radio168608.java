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

public class Radio168608 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" theme is in use.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private int toolbarSwatch;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Kept apart from cacheBindRequested so that onStop unbinds even when bindService was called
     * but onServiceConnected has not run yet.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Set only in cacheConnection.onServiceConnected; while it is null, the context-menu cache
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation; onStop cancels it so it does not redraw rows after the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState also reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, 0 for new info; saved in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog, so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it are what dialog 2 shows; fillTrackInfo or
     * ShowTrackInfoRunnable write them, and they are saved and restored across recreation so a
     * reopened dialog has its text without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up; it is saved as a parcelable, and
     * onPrepareDialog(3) starts the fetch again from it after recreation, until showTrackInfo or
     * releaseRetrievingInfoCallback clears it.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch (metadata, asset or HTTP task); cancelling dialog 3 or destroying the
     * activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose status could not be read; isNewHtml compares against it so that
     * stream is not queried again. It is also written from TrackInfoResultListener.onError and is
     * saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding through the playlist manager; onStop,
     * onRestart and onCreate choose between the manager path and building the list directly by it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 on a fresh launch; cleared by whichever of
     * refreshPlaylistAdapter or the service connection first sees both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, present only when needRefreshAction is true at menu creation; null
     * otherwise, which makes startRefreshSpinner defer instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start asked for before the menu existed; onCreateOptionsMenu starts it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; true whenever
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; both of its dismiss paths reset it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * String resource used in share text when no track text can be built; -1 until onCreate looks
     * it up.
     */
    int fallbackTitleRes = -1;
    /**
     * Holds the sound kind (1 ringtone, 2 notification, 3 alarm), which is also used as the
     * permission request code; -1 when no request is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist position of the track to set as a sound; cleared to -1 together with
     * pendingPermissionRequest.
     */
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors start at this value and are replaced in applyToolbarColor, which onCreate calls
     * with -1.
     */
    private int tintColor = -536870913;
    private int toolbarColor = -536870913;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceConnected = false;
    /**
     * Set whenever bindService is called for audioConnection so onStart does not bind twice and
     * onStop still unbinds a pending bind.
     */
    private boolean serviceBindRequested = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra on first creation only;
     * -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding; onStart and playTrack bind with it, and onStop unbinds
     * it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef yields the service instance; the null checks below cover a
            // null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            updateNowPlayingUi();
            // A service already paused on this playlist gets the blinking time display back after
            // rebinding.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: the service holds an equal list, so the activity adopts the service's
            // instance and both share one current index and state; the service holds no list or an
            // empty one, so it gets this activity's list; or it holds a different non-empty list,
            // which is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // Player type 3 is the value this activity passes on every call to the
                        // service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play waits until the service is bound, because playTrack needs
                // audioService. An explicit track from the launching intent wins over the default
                // of track 0, which starts only while the service is stopped or paused on another
                // list. Both flags are cleared so a reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy drops it.
            serviceConnected = false;
        }
    };
    /**
     * Receives the AudioCacheService binding; onStart binds it and onStop unbinds it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache is switched and this screen's cache file load is requested before the sync
            // task starts, so the task reads entries for this list.
            cacheService.switchCache("audio_cache.dat");
            cacheService.requestLoad("Radio168608_cache.dat");
            // Bring the rows' cache states in line with the cache.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Radio168608.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService-style cleanup is not done here; cacheService keeps its last reference,
            // while cacheLoader is dropped.
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Each tick flips the time view between visible and invisible; because blinkVisible starts
     * false, the first tick hides it. stopBlinking makes it visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Shows the service position once a second: after each update it posts itself again after 1000
     * ms, but only while the service reports playing, so pausing or stopping ends the loop on its
     * own. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // updateNowPlayingUi removes pending runs before posting, so only one
                        // chain of updates runs at a time.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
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

    /**
     * This builds "title (artist, album, year)", using only the parts that are present. For
     * example, title "A", artist "B" and year "1990" give "A (B, 1990)". Remote items get " " plus
     * their URI appended. With no title the URI alone is used. A non-empty result is wrapped in the
     * listening_to string; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String meta = title + " (";
                    if (hasArtist) {
                        meta += artist;
                        if (hasAlbum) {
                            meta += ", " + album;
                        }
                        if (hasYear) {
                            meta = meta + ", " + year;
                        }
                    } else if (hasAlbum) {
                        meta += album;
                        if (hasYear) {
                            meta = meta + ", " + year;
                        }
                    } else if (hasYear) {
                        meta += year;
                    }
                    title = meta + ")";
                }
                // The "title" variable already holds the bracketed form here, so a remote item
                // gives for example "A (B, 1990) " followed by its URI.
                result = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage may be written.
     * With permission already granted it acts at once; otherwise it asks, and
     * onRequestPermissionsResult finishes the work using the stored position.
     */
    private void requestStoragePermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionType = position;
        // The type and position are stored first, since both the dialog callback and
        // onRequestPermissionsResult read them after this method has returned.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a dialog comes first; OK then asks with
            // pendingPermissionRequest as request code, and cancel or back clears the stored
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio168608.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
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
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // The sound kind doubles as request code, so onRequestPermissionsResult's cases 1,
                // 2 and 3 map back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                return;
            }
        } else {
            // Any type other than 1, 2 or 3 does nothing here, but the stored request is still
            // cleared below.
            switch (type) {
                case 1:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Radio168608_playlist.json, accepting a stored copy
     * no older than maxAgeMillis; 0 asks for a fresh load. The answer comes as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168608.PlaylistManager.action.LOAD", null, this, Radio168608_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168608_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by TrackInfoResultListener with the metadata result. The task and item are cleared at
     * once so a rotation from now on does not restart the fetch; the dialog work is posted to the
     * handler so it runs on the main thread, where the progress dialog 3 is swapped for the filled
     * info dialog 2.
     */
    void showTrackInfo(AudioItem item, AudioResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** The lookup is over: a rotation from now on does not start it again. */
    void releaseRetrievingInfoCallback() {
        infoTask = null;
        pendingItem = null;
    }

    /** New track info is shown from its top. */
    void encodeTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog, so that it is built again from the new fields. */
    void releaseTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Stores the shuffle mode on the activity's list, the service's list and in the shared audio
     * preferences; getPlaylistMode reads the preference first, so the choice also applies to
     * playlists built later. commit writes synchronously. An empty or null message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, except that the service is told through
     * setRepeatMode instead of through its list. The saved value goes under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Fills the dialog 2 fields from a metadata result. A usable result adds the song title under
     * the item title, separated by a blank line (item "X" and song "Y" give "X", empty line, "Y"),
     * and builds a five-line status block: online or offline by whether status is non-zero,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are always
     * cleared here.
     */
    private void fillTrackInfo(AudioItem item, AudioResult result) {
        String status;
        // A null result or the object returned by AudioResult.empty() counts as no result; the
        // comparison is by reference.
        if (result != null && result != AudioResult.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
            status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
                    newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + 
                    newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) + 
                    newLine + getString(R.string.metadata_max_listeners, result.maxListeners) + 
                    newLine + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
            // A stream whose status could not be read is not asked again.
            lastBadHtml = item.uri;
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the "which" argument.
     * Cancelling with back goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service's
     * list is this activity's list. Views are looked up lazily and cached in the fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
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
     * True for a non-null URI other than the one stored in lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains and then opens the system screen that grants changing system settings for this
     * package, with request code 50; onActivityResult checks the grant and continues with
     * requestStoragePermission using the stored type and position.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the service's place in
     * it. Nothing happens without a service or list. When the service has no list, the new one is
     * given over directly.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist savedPlaylist = audioService.getPlaylist();
            if (savedPlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the activity's playlist field but is the
                // same list as the new one, the current index is carried over: first the service
                // list's index, and if that index does not hold the service's current item, the
                // item's position in the new list by item and then by URI. An index the new list
                // cannot hold is not applied.
                if (!savedPlaylist.matches(this.playlist)) {
                    if (!savedPlaylist.isSameAs(playlist)) {
                        // A service busy with some other list keeps it: the new list is not handed
                        // over.
                        return;
                    }
                    int currentIndex = savedPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(savedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state so the rows show playing or
                // paused correctly.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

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
     * Colors the control bar from the toolbar theme. A tintColor of -1 means take the theme's
     * primary color; if the theme has no toolbar attribute, the field keeps its earlier value.
     * toolbarColor is then derived from the tint through ThemeUtils.getTintColor when the theme
     * provides one.
     */
    private void applyToolbarColor(int tintColor) {
        if (tintColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }
        this.toolbarColor = this.tintColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.toolbarColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeAttr), this.tintColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(this.tintColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(this.tintColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio. Each failure shows its own long toast. When all pass,
     * SetRingtoneService does the work and reports back by broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int trackPosition, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up once and caches it; nothing is shown if the layout has no such view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Starts track i of this list. The activity's list index is set first, the item is checked
     * through the adapter, the list goes to the service, and then a play intent carrying the index
     * starts it. Without a service nothing is started.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(i) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startServiceIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", i);
            startService(startServiceIntent);
            // Clearing the cached title view makes updateNowPlayingUi fetch the new now-playing
            // text, since it sets the title only while that field is null.
            trackTitleView = null;
            // When not yet bound, binding with the play intent lets onServiceConnected refresh the
            // screen; the flag stops onStart from binding a second time.
            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText is saved across recreation, and the service receiver compares it with the
     * no_track string to decide whether a stopped state clears the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Accepts only the three RingtoneManager types that the callers here pass; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays. A list built by the expander with this screen's
     * name, id and saved shuffle mode is handed to the manager through setLoadedPlaylist before
     * the intent goes out, and the manager fills it from the files, titles, descriptions and types
     * arrays and saves it to the JSON file. The reply is PLAYLIST_EXPANDED or an ERROR broadcast,
     * and either one stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168608.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168608_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio168608/radio_playlist_387867_389039_168608";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        
        Playlist newPlaylist = expander.build();
        Radio168608_PlaylistManager.setLoadedPlaylist(newPlaylist);

        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168608_track_files);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168608_track_titles);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168608_track_descriptions);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168608_track_types);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168608_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, then uses up any auto-play request. The adapter is created on
     * first use and given the new list afterwards. The scroll position comes from "listIndex",
     * which savePlaybackState writes.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio168608));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        // Without a bound service the auto-play flags stay set, and onServiceConnected uses them
        // instead.
        if (playlist == null || audioService == null) return;
        
        // Here an explicit track starts only if the service is stopped, or paused on another list;
        // for example a service paused on this same list is not restarted. The explicit track case
        // also ends at the line that clears autoPlayPending.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * One preference file shared by all audio screens holds the shuffle and repeat choices.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode saved under "PLAYLIST_MODE" is used first; without one, the playlist's, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes, in the activity's own preferences, the first fully visible row (0 when none is fully
     * visible) and, with a playlist, its playback state name and current index. Called from
     * onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) firstVisible = 0;
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when this activity's list is the one the service is playing; most UI updates and
     * the whole service receiver are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present the spinner starts now and the pending flag is cleared;
     * without it the flag is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean resetFlag = refreshMenuItem != null ? false : true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = resetFlag;
    }

    /**
     * Puts the seek bar at 0 and the time at "0:00"; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws title, time and buttons from the service, only while it plays this list. The title
     * is fetched only when the cached title view is null, and the once-a-second updater is
     * restarted when playing.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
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
     * Hands the current list to the manager through its static slot, then asks it to write
     * Radio168608_playlist.json; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168608.PlaylistManager.action.SAVE", null, this, Radio168608_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168608_playlist.json");
        Radio168608_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    /**
     * Only acts once the time view is known, and leaves it visible whatever phase the blink was
     * in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the cache service maps the name to a path whose file exists on disk; a missing
     * cache service, null or empty name gives false.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Negative positions, such as a row no longer bound to an adapter position, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry carries the track position as item id and the action as group id: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on the group.
     * Invalid positions get no menu entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry is offered only on devices that have a phone radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168608_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the settings screen opened by requestWriteSettingsPermission. When
        // the grant came through, the storage step follows with the stored kind and position;
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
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
    public void onClick(View v) {
        Intent intent;
        if (v == null) {
            return;
        }
        // Each button is passed on to the service as an intent; without a bound service, play,
        // pause and stop do nothing.
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the list's current index, or index 0 when there is no list.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            case R.id.prev:
                // When the service plays this list, it moves to the previous track itself;
                // otherwise only the local current index moves and the rows are redrawn, with no
                // playback started.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.indicator_shuffle:
                // The toggle reads the saved preference first, so it flips the mode the user last
                // chose rather than the list's field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            case R.id.indicator_repeat:
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // The switch is on the current repeat mode, so each tap moves to the next one.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 is passed to the
        // base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent = null;
        boolean itemProcessed = false;

        // Every group handled here ends with true, even when nothing was done; only unknown groups
        // reach the base class.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // When the app may not yet change system settings, that grant is asked first,
                    // and onActivityResult then continues with the storage permission.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    String shareText = "";
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            shareText = buildNowPlayingText(audioItem);
                            // An item with neither title nor URI gives empty text, which falls
                            // back to the app label.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleRes));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Shows the progress dialog; onPrepareDialog(3) starts the fetch for pendingItem.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a track and plays it when done. The play PendingIntent carries the index,
            // the playlist id and the manager's action prefix, plus a PendingIntent that can
            // reload this JSON list. Separate request codes from IdGenerator keep the two
            // PendingIntents from being matched as one. The bound cache service is used directly
            // when present; otherwise a DOWNLOAD intent asks AudioCacheService to start it.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio168608_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio168608_PlaylistManager.createLoadIntent(this, "Radio168608_playlist.json");
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                                intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only, with no auto-play; live streams and items not marked downloadable are
            // skipped.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling works only through a bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current one of the list the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // For the current row, playback stops first; either way the cache entry's size is set
            // to 0 and the rows are redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        itemProcessed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        itemProcessed = true;
                    }
                    if (itemProcessed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service when there is one or a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen, restores saved state and starts getting the playlist. Steps run in this
     * order: controls stub inflated, buttons and list wired, saved fields restored, launch extras
     * read, then the playlist built or requested, then ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio168608_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // When the stub cannot inflate, it is hidden so no empty space stays in the layout.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppLabels.getLabelId(this);
        }
        boolean hasText = false;
        boolean autoPlay = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track info fetch was interrupted; the playlist is
            // then loaded with a maximum age of 0.
            if (pendingItem != null) autoPlay = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent activityIntent = getIntent();
        boolean fromNotification;
        if (activityIntent != null) {
            // The explicit track is read only on first creation, so a recreated activity does not
            // start it again.
            if (savedInstanceState == null) autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        if (savedInstanceState != null || fromNotification) hasText = true;
        // Auto-play of track 0 is wanted only on a fresh launch that did not come from the
        // notification.
        autoPlayPending = !hasText;
        // While the manager is already loading, no second request goes out; its broadcast brings
        // the list, and only the spinner is restarted if it is expanding.
        if (!Radio168608_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio168608_track_types, R.array.Radio168608_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A stored list up to 86400000 ms (one day) old is accepted, but one that must be
                // current is asked for with age 0 when the info dialog or a pending fetch was
                // restored.
                loadPlaylist(!showingTrackInfo && !autoPlay ? 86400000L : 0L);
            } else {
                // A list with nothing to expand is built at once from the resource arrays and
                // shown, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio168608/radio_playlist_387867_389039_168608";
                
                expander = expander.addTracks(this, R.array.Radio168608_track_files,
                        R.array.Radio168608_track_titles, R.array.Radio168608_track_descriptions,
                        R.array.Radio168608_track_types);
                        
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio168608_track_types, R.array.Radio168608_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio168608_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The volume keys control media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;
        switch (id) {
            // The info dialog keeps its view in trackInfoView so onPrepareDialog can fill it each
            // time; both OK and cancel clear showingTrackInfo.
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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
                        })
                        .create();
            // The progress dialog for a running fetch; cancelling it stops the task, forgets the
            // item and removes the dialog so it is built fresh next time.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action stays on the toolbar; when disabled, the item is removed from the menu.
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

        // The refresh item exists only for expandable lists; a spinner that was asked for before
        // the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled so its callback does not reach this activity later.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareText;
        Intent shareIntent;
        boolean processed = false;
        switch (item.getItemId()) {
            // The scroll position is saved first so the rebuilt list can return to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The shuffle items leave processed false, so the base class also gets the selection
            // and its result is returned.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(sequentialMode, null);
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            // Share text prefers the service's now-playing text, unless it is the no_track string,
            // followed by the item's URL when it has one. Without a service track it is built from
            // the list's current item. If both give nothing, the app label is used.
            case R.id.share:
                shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                String mayBeShareText = shareText;
                if (mayBeShareText.length() == 0) {
                    mayBeShareText = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleRes));
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", mayBeShareText);
                startActivity(shareIntent);
                processed = true;
                break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The scroll position and playback state are written on each pause.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleView;
        View heading;
        View sep;
        TextView textView;
        // Dialog 2: each of the five sections (artist, album, year, status, description) is shown
        // with its heading and rule only when its text is non-empty, and hidden otherwise. The
        // title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                sep = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                sep = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                sep = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                sep = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                sep = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posting waits until the new text is laid out, so the scroll position
                            // is applied to the final height.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose status failed before goes straight to the dialog with an
                    // empty result instead of being queried again.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallbackImpl onPostExecute = new TrackInfoCallbackImpl(this, item);
                    if (item.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(onPostExecute);
                        infoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A playlist folder is put in front of the asset name, for example
                            // folder "music" and item "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        HttpInfoTask remoteTask = new HttpInfoTask(onPostExecute);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // Request codes 1 to 3 are the sound kinds from requestStoragePermission; a grant sets
        // that sound for the stored position, a refusal does nothing. Whatever the answer, the
        // stored request is cleared afterwards.
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from being stopped, an expandable list is refreshed by the manager status: a list
        // left expanded is expanded again, and a saved one is reloaded if no older than one day.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio168608_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog's scroll view, and only while the
        // dialog is shown.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player mode is read each time the screen becomes visible.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed; the
        // requested flag stops a second bind before onServiceConnected arrives.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
            
            serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered with the local broadcast manager only when its field is
        // null, and onStop unregisters it and sets the field back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.Radio168608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168608.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws from a service reference that survived since the last stop, before the new
        // binding connects.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The current list is written to its JSON file when stopping, unless a save is already
        // running.
        if (playlistExpandable && !Radio168608_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending at stop is unbound too, and both flags are reset so onStart binds
        // again.
        if (serviceConnected || serviceBindRequested) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
        }
        // Stops the once-a-second position updater.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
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
        // Cached views are dropped, so the next use looks them up again and the title is fetched
        // afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch: the control bar keeps its background, but the text color is still
        // applied.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatch);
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
     * Receives SetRingtoneService results (RINGTONE_SET and ERROR); the receiver takes no action
     * on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into screen updates: LOADED and EXPANDED install the new
     * list, NOT_LOADED triggers an expansion, SAVED needs nothing, and ERROR stops the spinner
     * only for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = false;
            if ("com.renlavik.radioetnoromania.Radio168608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list here: true when the service has no list or is on this
                // one.
                isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) ? true : false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio168608_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    return;
                }
                // A loaded list always starts with repeat off and the saved shuffle mode, then
                // goes to the service, the adapter and back to disk in that order.
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                applyPlaylist(playlist);
                refreshPlaylistAdapter();
                savePlaylist();
                if (isPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
                updateNowPlayingUi();
                if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                    return;
                }
                return;
            } else if ("com.renlavik.radioetnoromania.Radio168608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.renlavik.radioetnoromania.Radio168608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED, except the manager already saved the expanded list, and the
                // spinner is stopped on every path.
                isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) ? true : false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio168608_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    stopRefreshSpinner();
                    return;
                }
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                applyPlaylist(playlist);
                refreshPlaylistAdapter();
                if (isPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    stopRefreshSpinner();
                    return;
                }
                stopRefreshSpinner();
                return;
            } else if (!"com.renlavik.radioetnoromania.Radio168608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                PlaylistStatus playlistStatus;
                if ("com.renlavik.radioetnoromania.Radio168608.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String playlistStatusText = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                    if (playlistStatusText != null) {
                        // A status name that is not a PlaylistStatus constant makes valueOf throw.
                        playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                        switch (playlistStatus) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshSpinner();
                                return;
                            default:
                                return;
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

    /**
     * Mirrors service broadcasts on the controls, and ignores all of them unless the service is
     * playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            RecyclerView.Adapter adapter;
            String textTime;
            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);

                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed time before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                        
                    // Stopped clears a shown title but keeps the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && 
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                        
                    case Playing:
                        updateNowPlayingUi();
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
                
                // Rows are redrawn on every state change so their playing and paused marks follow
                // the service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    textTime = TimeFormatter.format(progress);
                    setTimeText(textTime);
                    return;
                }
                int time = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                textTime = TimeFormatter.format(time);
                setTimeText(textTime);
                return;
            } else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The extra holds the new now-playing text; an empty one becomes no_track, and
                // while stopped a real title is cleared instead of shown.
                textTime = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
                if (textTime == null || textTime.length() == 0) {
                    textTime = getString(R.string.no_track);
                } else if (audioService != null && 
                          audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && 
                        !statusText.equals(getString(R.string.no_track))) {
                        textTime = "";
                    }
                }
                setTrackTitle(textTime);
                return;
            }
            
            if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                String error = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that brings each row's cache entry in line with the files on disk and with
     * what the service is playing; it reports whether anything changed so onPostExecute redraws
     * rows only then. It reads the host's fields, and the loops check isCancelled so onStop can
     * end it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio168608 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist currentPlaylist = host.playlist;
            AudioService audioService = host.audioService;

            if (currentPlaylist != null && host.cacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoRemove = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isMatchingPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() stands in, so no row
                    // of this list counts as the current item.
                    AudioItem audioItem = isMatchingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = currentPlaylist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);

                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            boolean isMatchingItem = trackItem.isSameAs(audioItem);

                            if (host.cacheService.isDownloaded(trackUri)) {
                                CacheItem cacheItem = host.cacheService.getItem(trackUri);

                                // An entry flagged as cached keeps the flag only while caching is
                                // enabled and its file exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean shouldPin = (isCacheEnabled && host.isCachedFile(cacheItem.fileName));

                                    if (!shouldPin) {
                                        host.cacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldPin = (isCacheEnabled && host.isCachedFile(cacheItem.fileName));

                                    if (shouldPin) {
                                        host.cacheService.setItemFlag(trackUri, true);
                                    } else {
                                        host.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;

                                // With CacheSettings.isAutoDownloadEnabled, a queued downloadable
                                // non-live track is downloaded now.
                                if (isAutoRemove && currentState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        host.cacheService.downloadItem(trackItem.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    if (!isMatchingPlaylist || !isMatchingItem) {
                                        host.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's row takes the service state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (isMatchingPlaylist && isMatchingItem) {
                                CacheItem.CacheState state;

                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    host.cacheService.setItemStatus(trackUri, state);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    host.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a service only the file checks run; rows whose entries need no
                    // change are skipped with continue, so changed is set only after an actual
                    // update.
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);

                        if (trackItem != null) {
                            String trackUri = trackItem.uri;

                            if (host.cacheService.isDownloaded(trackUri)) {
                                CacheItem cacheItem = host.cacheService.getItem(trackUri);

                                if (cacheItem.cached) {
                                    boolean shouldPin = (isCacheEnabled && host.isCachedFile(cacheItem.fileName));

                                    if (!shouldPin) {
                                        host.cacheService.setItemFlag(trackUri, false);
                                    } else {
                                        continue;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldPin = (isCacheEnabled && host.isCachedFile(cacheItem.fileName));

                                    if (shouldPin) {
                                        host.cacheService.setItemFlag(trackUri, true);
                                        
                                    } else {
                                        host.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }

            } else if (host.playlist != null) {
                AudioCacheService cacheService = host.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or a pass with no changes leaves the rows alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Receives the stream metadata result for one item; a result goes to showTrackInfo, and for error
 * codes -3 and -1 the message is stored as lastBadHtml, which isNewHtml compares with stream URIs
 * before the next query.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
	final Radio168608 radio;
	
	final AudioItem item;
	
	TrackInfoResultListener(Radio168608 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		switch(errorCode)
		{
			case -3:
			case -1:
			{
				radio.lastBadHtml = message;
			}
		}
	}
}

/**
 * Shows the info dialog built only from the item's own title and description, used when its file
 * could not be read.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Radio168608 radio;
	
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio168608 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Retrieving info dialog
		radio.removeDialog(3);
		
		// The fetch is marked over before the dialog opens, so a rotation from here on does not
		// start it again.
		radio.releaseRetrievingInfoCallback();
		
		// Removing dialog 2 makes the next showDialog build it fresh and fill it from the fields
		// set below.
		radio.releaseTrackInfoDialog();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.encodeTrackInfo();

		radio.showingTrackInfo = true;

		// Track info dialog
		radio.showDialog(2);
	}
}

/**
 * Removes the progress dialog and tells the user the info could not be got, used when there is no
 * item to look up.
 */
final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Radio168608 radio;
	
	UnableToGetTrackInfoRunnable(Radio168608 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		// Retrieving info dialog
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
