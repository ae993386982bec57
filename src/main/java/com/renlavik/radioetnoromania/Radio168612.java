/*
 * Runs a screen that lists a playlist's audio items in a RecyclerView, plays them through a bound
 * AudioService, tracks their downloads through a bound AudioCacheService, and mirrors playback
 * back into a control bar. The playlist is built on the spot from resource arrays, or it comes
 * from Radio168612_PlaylistManager, which loads, expands and saves a JSON file and answers with
 * local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * local receivers, and onStop undoes all of it, so both service fields can be null between those
 * points. An auto-play request from the launch intent waits until the playlist and the service
 * both exist, and whichever of onServiceConnected or refreshPlaylistView sees both first consumes
 * it. Per-row actions come from a context menu and lead to track-info dialogs, a permission chain
 * for setting sounds, sharing, and cache downloads.
 */
package com.renlavik.radioetnoromania;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Serves as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so PlaylistAdapter reports row positions back through onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Radio168612 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity; in this class it is only asked by
     * isParentReachable, with the "material" key.
     */
    private static AndromoActivity.ThemeChecker sharedState = new AndromoActivity.ThemeChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Null until playerConnection connects and set to null again in onDestroy, so every use either
     * checks it or follows a check.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding marks a bindService call that has not connected yet, so onStart does not bind
     * twice; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect, brings the control bar up to date, reconciles the activity's playlist with the
     * service's, then consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // audioService is checked for null below, because the code does not rely on
            // serviceRef.get() returning the service.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Shows the title, the time and the play or pause button for whatever the service is
            // already doing, before any new broadcast arrives.
            updateNowPlayingUi();
            // A paused track of this playlist shows its time blinking, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if (audioService != null && isServicePlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // There are three cases: a non-empty service list that isSameAs ours, which the
                // activity adopts so both share one cursor; a non-empty list that differs, which
                // is left untouched; or no list or an empty one, which gets our playlist.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // our playlist is the same as the service playlist; use the service's version
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must point at the adopted object too, or its rows would keep
                        // reading the old copy's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // service has no playlist; give it our current version
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play never interrupts the user: it is allowed when the service is stopped,
                // or paused on a different playlist. Example: the service is paused on this same
                // playlist, so mayAutoPlay is false and the paused track stays as it is.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index from the launch intent takes precedence over the generic
                // first-track auto-play. Both flags are cleared here so refreshPlaylistView does
                // not start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // Only a fresh launch that did not come from the notification sets this flag, so
                // the first track starts once the service is available, unless it is playing.
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until the next
            // connect or onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheLoader;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // Same binder pattern as the player connection; the cache service is used directly
            // from here on until onStop unbinds it.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The cache file is switched before this activity's item list is requested, and the
            // sync task starts after both calls.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio168612_cache.dat");
            // Bring the rows' cache states in line with the cache.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so it is given this
            // instance before execute.
            cacheSyncTask.activity = Radio168612.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheLoader is dropped together with the binding.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and it is compared with R.string.no_track when playback stops.
     */
    private String statusText;
    /**
     * Set while a sound request waits on a permission dialog or on the write-settings screen; -1
     * in both means nothing is pending. pendingRequestCode holds 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingRingtoneType holds the track index, not a RingtoneManager
     * type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The text and scroll offset of dialog 2. showTrackInfo or the track-info callbacks fill them
     * before calling showDialog(2), and they are kept in the saved state so a recreated dialog
     * shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3 is up. onPrepareDialog(3) reads it, and
     * every completion or cancel path clears it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by MetadataResultListener.onError and read by isNewHtml; volatile makes a write from
     * any thread visible to later reads.
     */
    volatile String lastFetchedHtml;
    /**
     * True when the playlist is managed through Radio168612_PlaylistManager and its file rather
     * than built from resources; onRestart and onStop only load or save in that case.
     */
    private boolean playlistExpandable;

    /**
     * Cleared by whichever of onServiceConnected and refreshPlaylistView first has both a playlist
     * and the service.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is handed over, and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * refreshNeeded keeps the refresh item in the options menu. refreshSpinning records that the
     * spinner was requested before the menu item existed, so onCreateOptionsMenu starts it once
     * the item is found.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * True from the moment info is ready until dialog 2 is dismissed or cancelled; it gates
     * onPrepareDialog(2) and is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not yet set. onCreate fills it from AppLabels.getLabelId, and the share fallback
     * passes it to AppLabels.getLabel.
     */
    int accentColor = -1;

    /**
     * Looked up lazily with findViewById. trackTitleView and seekBar are dropped in onStop, and
     * trackTitleView also in playTrack, so they are found again and the title is refreshed.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each tick flips the time view between visible and invisible, so a paused track's time
     * blinks; stopTimeBlink always leaves it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reused by showToast, so each mode message updates the same toast.
     */
    private Toast toast = null;
    /**
     * defaultToolbarColor is the color put on the control icons and texts; toolbarColor is a tint
     * worked out from it in applyToolbarColor, and toolbarSwatchColor is the background set by
     * onToolbarSwatchReady.
     */
    private int defaultToolbarColor = -536870913;
    private int toolbarColor = -536870913;
    private int toolbarSwatchColor;

    /**
     * Decide which sound and share actions the row context menu offers; onContextItemSelected
     * checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share action is shown in the toolbar or removed from the options menu.
     */
    private boolean shareMenuVisible = true;
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted to it may touch dialogs and
     * views.
     */
    private final Handler handler = new Handler();
    /**
     * Default display rotation, read once in onCreate; -1 until then or when no display is found.
     */
    private int rotation = -1;
    /**
     * -1 means no request; taken from the launch intent's AutoPlayTrack extra only on a fresh
     * create.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Polls the service position once a second while it plays, reposting itself on the seek bar,
     * or on the time view when there is no seek bar. When the service is no longer playing it
     * stops reposting, and updateNowPlayingUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has none: the bar is given -1 and the
                    // text reads 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // SeekBar is not available; show only the current position
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Answers the storage prompt raised by requestRingtonePermission. The request code picks the
     * sound kind, mapped as 1 to RingtoneManager.TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
     * TYPE_ALARM, which is 4, and the track index comes from pendingRingtoneType. A denied or
     * cancelled prompt only clears the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // all of these request codes are now consumed
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Second step of a sound request, reached once write-settings access is confirmed. It stores
     * the pair so asynchronous answers can find it, then either explains and prompts, prompts at
     * once, or calls setAsRingtone directly when storage access is already granted. Every path
     * ends by clearing the pair: in onRequestPermissionsResult, in the dialog listeners, or at the
     * end of this method.
     */
    private void requestRingtonePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code travels with the system prompt,
                                        // so onRequestPermissionsResult can map it back to the
                                        // sound kind.
                                        ActivityCompat.requestPermissions(Radio168612.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The callback method gets the result of the request.
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Same mapping as onRequestPermissionsResult: request code 3 becomes type 4, the
                // alarm type.
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
                default:
            }
            // all of these request codes are now consumed
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Starts Radio168612_PlaylistManager with the LOAD action for this activity's JSON file,
     * passing maxAgeMillis as an extra. The answers this activity handles come back as local
     * broadcasts to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.renlavik.radioetnoromania.Radio168612.PlaylistManager.action.LOAD", null,
                this, Radio168612_PlaylistManager.class);
        loadIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168612_playlist.json");
        loadIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        // play the clicked track
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position, which is how onContextItemSelected gets both back. An invalid
     * position gives no entries; a row whose item is null still gets the generic title and the
     * sound and share entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone radio, matching the check in setAsRingtone.
        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168612_activity_title);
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
        return sharedState.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen opened with request code 50. If access is now granted
     * and a request is still pending, the sound flow resumes at the storage step; otherwise the
     * pending pair is dropped. Every result is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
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
     * Handles the control bar: play, pause and stop go to the service as start intents, prev and
     * next drive the service or only move the local cursor, and the shuffle and repeat indicators
     * cycle modes. Play, pause and stop do nothing before the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist first, so the TRACK_INDEX extra, the playlist's
                // current index or 0 without a playlist, refers to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioServiceIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                audioServiceIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                startService(audioServiceIntent);
                getEventPrefix();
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
            // When the service is on another playlist or none, only the highlighted row moves and
            // nothing plays.
            if (isServicePlayingThisPlaylist()) {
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
            if (isServicePlayingThisPlaylist()) {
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
            // Any mode other than SEQUENTIAL counts as on, so a press from such a mode switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat cycle starts from the playlist's current mode, or from OFF without one.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced by a
            // toast.
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateTrackContextMenu; -1 means the item did not come from a row. Cases that break out of
     * the switch reach the final return true, so the item counts as handled even when the action
     * was not allowed or the row had no item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent intent;
        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog(3)
                        // reads pendingTrackItem to start the fetch.
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            case 1: // ringtone
                // First step of the sound flow: where settings cannot be written yet,
                // requestWriteSettingsPermission opens the system screen and onActivityResult
                // resumes at requestRingtonePermission. Request code 1 later maps to the ringtone
                // type; cases 2 and 3 follow the same path for notification and alarm.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4: { // share
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // An item with neither title nor uri gives empty text, so the share
                            // falls back to listening_to with the app label.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(Radio168612.this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            }
            // Download, then play: a play request for this row is wrapped in a PendingIntent and
            // handed to the cache service together with the download, with the autoplay flag set.
            case 11: { // download, then play
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(position);
                // Only downloadable items that are not live streams qualify; anything else ends at
                // the final return true.
                if (audioItem == null || audioItem.isDownloadable() == false || audioItem.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets a fresh request code; with an equal intent and an equal
                // code, Android would hand back an earlier PendingIntent that still carries its
                // old extras.
                final int downloadIntentId = IdGenerator.next();
                final Playlist currentPlaylist = playlist;
                final String trackTitle = audioItem.title;
                intent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY",
                        null, this, AudioService.class);
                intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", position);
                intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio168612_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                    intent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", trackTitle);
                }
                // A second PendingIntent, again with its own request code, lets whoever runs the
                // play request start a load of this activity's playlist file.
                final Intent loadIntent = Radio168612_PlaylistManager.createLoadIntent(this, "Radio168612_playlist.json");
                intent.putExtra(
                        "com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                );

                final PendingIntent autoPlayIntent = PendingIntent.getService(
                        this,
                        downloadIntentId,
                        intent,
                        0);
                if (autoPlayIntent == null) {
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG)
                            .show();
                    return true;
                }
                // With the cache service bound the download is requested directly; otherwise a
                // DOWNLOAD start intent carries the same uri, the autoplay flag and the
                // PendingIntent.
                if (audioCacheService != null) {
                    audioCacheService.download(
                            audioItem.uri,
                            false,
                            true,
                            autoPlayIntent
                    );
                } else {
                    Intent autoPlayIntentDownload = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    autoPlayIntentDownload.putExtra(
                            "com.renlavik.radioetnoromania.extra.FROM_URI",
                            audioItem.uri
                    );
                    autoPlayIntentDownload.putExtra(
                            "com.renlavik.radioetnoromania.extra.AUTOPLAY",
                            true
                    );
                    autoPlayIntentDownload.putExtra(
                            "com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT",
                            autoPlayIntent
                    );
                    startService(autoPlayIntentDownload);
                }
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            }
            case 12: // download
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(position);
                if (audioItem == null || audioItem.isDownloadable() == false || audioItem.type.isLiveStream()) {
                    break;
                }
                // Same as case 11 without a play request: the start-intent path sets AUTOPLAY to
                // false.
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(audioItem.uri);
                    return true;
                }
                intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(
                        "com.renlavik.radioetnoromania.extra.FROM_URI",
                        audioItem.uri
                );
                intent.putExtra(
                        "com.renlavik.radioetnoromania.extra.AUTOPLAY",
                        false
                );
                startService(intent);
                return true;
            case 13: // cancel download
                // Cancelling needs the bound cache service; there is no start-intent path for it.
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                audioCacheService.cancelDownload(audioItem.uri);
                return true;
            case 14:
            // Groups 14 and 15 both play the row.
            case 15: // play
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause and stop act only when the row is the current one of the playlist the
                // service is on, so the menu of another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18: { // delete
                // A row playing in the service is stopped first. In both branches its cached size
                // becomes 0 when the cache service is bound, and the list is redrawn; without the
                // cache service a row that is not playing is left unchanged.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: // delete download
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                // Deleting a download goes through the bound service when there is one, and
                // otherwise through a DELETE start intent with the same uri.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(audioItem.uri);
                    return true;
                }
                intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(
                        "com.renlavik.radioetnoromania.extra.FROM_URI",
                        audioItem.uri
                );
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: the controls and the RecyclerView are set up before any playlist is built,
     * because refreshPlaylistView needs recyclerView, and the saved state is read before the
     * auto-play flags and the playlist load, which depend on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the UI
        this.setToolbarTitle(R.string.Radio168612_activity_title);

        // Inflates the control bar layout into the music_controls stub; setInflatedId(View.NO_ID)
        // lets the inflated layout keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button gets this activity as click listener; a layout without one of them
        // is tolerated.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first create fills the accent value; later code reads the same field.
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }
        // true when the track info dialog is showing or being fetched
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when dialog 2 was showing or dialog 3 was fetching, and
        // it forces a max age of 0 for the load below.
        if (savedInstanceState != null) {
            // restore state
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
                // The title is restored through setTrackTitle, which also finds the title view.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh create; a recreated activity gets the
            // same intent again and would otherwise restart that track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding, nothing new is started and the list
        // arrives later through PlaylistManagerReceiver.
        if (!Radio168612_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio168612_track_types,
                    R.array.Radio168612_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 while track
                // info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // shuffle mode from getPlaylistMode, repeat OFF, and the class name as id, then
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio168612/radio_playlist_387867_389039_168612";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio168612_track_files,
                        R.array.Radio168612_track_titles,
                        R.array.Radio168612_track_descriptions,
                        R.array.Radio168612_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh create recomputes them.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio168612_track_types,
                        R.array.Radio168612_track_files);
            }
            // An expand already running shows the spinner, or records it for when the menu is
            // built.
            if (Radio168612_PlaylistManager.isExpanding(this)) {
                updateRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, parent);

        // Find default screen rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation stays -1 when no default display is returned.
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    } // onCreate(Bundle)

    /**
     * Dialog 2 shows the fetched track info and dialog 3 is the indeterminate progress during the
     * fetch. Both are filled or started in onPrepareDialog, which Android calls every time
     * showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both ways of closing clear showingTrackInfo, so the dialog is not
                            // restored after recreation.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(Radio168612.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress stops the fetch and removes dialog 3 so the next
                // showDialog(3) builds it anew; with no task running, the dialog is simply closed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share and refresh items are kept or removed by flags; the refresh item is remembered so
     * the spinner can be shown on it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // show/hide share action
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshSpinning means a spinner was requested before this item existed.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshAnimation();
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
        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, parent);
    }

    /**
     * Cancelling the fetch here keeps its callback from opening dialogs on a destroyed activity;
     * the binding itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * result tells whether this activity handled the item; when it did not, super gets it. The two
     * shuffle items leave result false, so after switching the mode they are passed to super as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position and cursor are saved before the expand, so
                // refreshPlaylistView can scroll back to listIndex when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    // A null message means menu choices change the mode without a toast.
                    applyRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.share:
                String text = "";
                // Text priority: the service's now-playing text plus the current item's uri, then
                // the text built from the playlist's current item, then listening_to with the app
                // label. The no_track placeholder is never shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                // do nothing
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and cursor each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the stored fields into the views, hiding
     * each heading, line and text group whose value is empty; for dialog 3 it starts the fetch
     * that suits the item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the info is not meant to be showing or the view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title shows the track_has_no_title text instead.
                String text = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text = trackInfoTitle;
                }
                titleTextView.setText(text);
            }

            // Artist, album, year, listener figures and description follow one pattern: heading,
            // divider line and text are shown together, or all three are set to GONE.
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out and its
                    // height is known.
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Without an item there is nothing to fetch; the removal and the toast are posted so
            // they run after this prepare call returns.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio168612.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            // For a live stream, a uri that differs from lastFetchedHtml starts a
            // MetadataFetchTask; an equal uri opens the info at once with AudioResult.empty(),
            // which shows no listener figures.
            if (audioItem.type.isLiveStream()) {
                if (isNewHtml(audioItem.uri)) {
                    pendingTrackItem = audioItem;
                    MetadataResultListener trackInfoCallback = new MetadataResultListener(this, audioItem);
                    final MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoCallback);
                    this.trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{audioItem.uri});
                } else {
                    showTrackInfo(audioItem, AudioResult.empty());
                }
            } else {
                pendingTrackItem = audioItem;
                TrackInfoLoadedCallback trackInfoCallback = new TrackInfoLoadedCallback(this, audioItem);
                // Decide whether to use the asset fetcher or the web fetcher
                if (audioItem.isAsset()) {
                    AssetFetchTask assetTask = new AssetFetchTask(trackInfoCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        // Asset paths are relative to the playlist's folder when it has one:
                        // folder "music" and uri "a.mp3" give "music/a.mp3".
                        String assetFolder = playlist != null ? playlist.folder : null;
                        String assetPath = uri;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetPath = assetFolder + "/" + uri;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                        // Returning here leaves the HTTP fetch below for items that are not
                        // assets.
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        this.trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio168612.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                HttpInfoTask httpTask = new HttpInfoTask(trackInfoCallback);
                this.trackInfoTask = httpTask;
                httpTask.execute(new String[]{audioItem.uri});
            }
        } // if id == 3
    } // onPrepareDialog(int, Dialog)

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For a file-backed playlist the manager's last status decides: EXPANDED expands again from
     * the resources, SAVED reloads the file with a one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio168612_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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

    /**
     * Records that a non-configuration instance was handed over; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The pending item is only stored while a fetch is
     * pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while dialog 2 is showing; otherwise no offset
        // is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewTemp = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewTemp != null) {
                trackInfoScrollY = scrollViewTemp.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each only when not already
     * done, then refreshes the control bar if the service is already bound. playerType is read
     * from the podcast preferences on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 3 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent serviceIntent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, Radio168612.this, AudioService.class);
            serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers go through LocalBroadcastManager, so only broadcasts sent inside
        // this app through the same manager arrive.
        if (audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Undoes what onStart set up: save, cancel the sync task, unbind both services, unregister the
     * receivers, drop cached views and stop the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A file-backed playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio168612_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, and it checks
        // isCancelled on each row.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending, because bindService was already called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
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

        // Dropped so updateNowPlayingUi sets the title again after the next start and the seek bar
        // is looked up afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color: the controls keep their background, while the body text color is
     * always applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
        if (swatchRgb != -1) {
            toolbarSwatchColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(bodyTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Puts the mode on both the activity's and the service's playlist and stores its name under
     * PLAYLIST_MODE, which getPlaylistMode reads first on later starts; commit writes
     * synchronously. A non-empty message is shown as a toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String command) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (command != null && command.length() > 0) {
            showToast(command);
        }
    }

    /**
     * Tells the service and the activity's playlist about the mode, then stores its name under
     * REPEAT_MODE in the same preferences, with the same toast rule as applyShuffleMode.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String command) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (command != null && command.length() > 0) {
            showToast(command);
        }
    }

    /**
     * Applies the toolbar text color to the player controls; -1 picks the color from the toolbar theme.
     */
    private void applyToolbarColor(int color) {
        // With -1 and no toolbar theme, defaultToolbarColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                defaultToolbarColor = color;
            }
        } else {
            defaultToolbarColor = color;
        }
        toolbarColor = defaultToolbarColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // toolbarColor is a tint derived through the toolbar theme; the controls below are
            // colored with defaultToolbarColor.
            toolbarColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), defaultToolbarColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultToolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultToolbarColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Below Android M the settings permission is granted at install, so the check is true; from M
     * on, Settings.System.canWrite decides.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        int code = Build.VERSION.SDK_INT;
        boolean result = !(code >= Build.VERSION_CODES.M) || Settings.System.canWrite(this);
        return result;
    }

    /**
     * Stores the pair, then explains the need for write-settings access; the positive button opens
     * the system screen, and any other answer clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        // Explain the request first; the positive button opens the system settings screen.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens this app's settings page; the result
                                // comes back to onActivityResult with request code 50.
                                intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String command) {
        if (command != null && command.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(command);
                toast.show();
            }
        }
    }

    /**
     * Set the audio file as a ringtone, alarm sound, or notification sound
     *
     * @param trackIndex   The index of the item in the playlist to be used
     * @param ringtoneType The type of sound to be set. The value is one of
     *                     {@link android.media.RingtoneManager#TYPE_RINGTONE} or
     *                     {@link android.media.RingtoneManager#TYPE_NOTIFICATION} or
     *                     {@link android.media.RingtoneManager#TYPE_ALARM}
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // External storage is checked first; the toast names the sound kind through
        // getRingtoneTypeName.
        String devStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(devStorageState)) {
            // can't access external storage
            Toast.makeText(Radio168612.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist != null) {
            // A playlist with an invalid index leaves audioItem null and ends in the error toast
            // below.
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(Radio168612.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                // streaming audio
                Toast.makeText(Radio168612.this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // A ringtone needs a phone radio; notification and alarm sounds do not.
            if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                // can't set ringtones on a device without telephony
                Toast.makeText(Radio168612.this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // SetRingtoneService does the work with the item, the playlist folder and the type;
            // its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
            Intent intent = new Intent(Radio168612.this, SetRingtoneService.class);
            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(Radio168612.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use and writes to it only when the layout has one.
     */
    private void setTimeText(String command) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(command);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved in
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor first, reads the item from the adapter, and sends the play intent
     * only when both the item and the service exist. Without a binding it binds again and the
     * control bar is updated once connected; with one it is updated at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
            startService(audioServiceIntent);
            // Clearing the view makes updateNowPlayingUi, which sets the title only when this view
            // is null, show the new track's text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE start, so it
     * is in place when the service handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168612.PlaylistManager.action.SAVE", null,
                this, Radio168612_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168612_playlist.json");
        Radio168612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The playlist set here carries only name, source, modes and id; the track data goes as
     * resource ids, and SAVE_AFTER_EXPANDING asks the manager to save the result. Completion comes
     * back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168612.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio168612_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio168612/radio_playlist_387867_389039_168612";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = Radio168612.this.getClass().getName();
        Radio168612_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168612_track_files);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168612_track_titles);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168612_track_descriptions);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168612_track_types);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168612_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as both listeners; later calls only
     * swap the playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Initialize the playlist display
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Radio168612.this, Radio168612.this, playlist, R.layout.audio_list_row_radio168612));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The row offset comes from savePlaybackState, 0 when none was stored.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play is consumed here only when the service is already bound; otherwise
        // onServiceConnected does it. Example: launched with AutoPlayTrack 2 and the service
        // stopped, track 2 plays and both flags are cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    } // refreshPlaylistView()

    // region Utils
    private SharedPreferences getPrefs() {
        // Holds PLAYLIST_MODE and REPEAT_MODE for the app's audio screens; listIndex and the
        // cursor go to this activity's own getPreferences file instead.
        return this.getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode saved by applyShuffleMode comes first; without one, the playlist's, then the
     * service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index; refreshPlaylistView scrolls back to the stored row.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // -1 when no row is fully visible, as with an empty list, so 0 is stored.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and its list isSameAs the activity's; receivers and
     * controls use it to ignore other playlists.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having a phone; otherwise PHONE_TYPE_NONE
        // means no phone.
        return tm == null ? true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only with the cache service bound, a non-empty file name, and a file present at the
     * cache service's item path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Both callers set the playlist field to newPlaylist just before calling, so this
                // compares the service's list with the new one. When they match, no index is
                // worked out; when they differ and are not isSameAs, the service keeps its list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is on; otherwise that item is looked up in the new list, by item and
                    // then by uri. Example: index 3 no longer names the current item, which sits
                    // at 5 in the new list, so the new cursor becomes 5.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before the service is given
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Leaves the time visible, since the blink could have stopped on its invisible phase.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks up the seek bar if it was dropped, then shows position 0 and 0:00.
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
     * Without a menu item yet, only the request is recorded; onCreateOptionsMenu shows the spinner
     * once the item exists.
     */
    private void updateRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears the request, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Acts only while the service is on this playlist, so another playlist's playback leaves the
     * bar alone.
     */
    private void updateNowPlayingUi() {
        if (audioService == null) {
            return;
        }
        if (isServicePlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // The title is set only when the cached view is null, which happens after
                    // onStop or playTrack; between those, broadcasts keep it current.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // start a timer to update the progress
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }
                // Starts the once-a-second progressUpdater for a playing track.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    } // updateNowPlayingUi()

    /**
     * The pause button shows only when playing is reported and the service is on this playlist;
     * otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean servicePlay = isPlaying && isServicePlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons(boolean)

    /**
     * Example: title "Song" with album "Live" and artist "Band" gives "Song (Live, Band)", then a
     * space and the uri when hasUrl. Without a title the uri alone is used. The result is wrapped
     * in listening_to, or "" when nothing was found.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                trackTitle = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackTitle += artist;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                }
                if (audioItem.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Compares a uri with the text last stored by MetadataResultListener.onError; a null uri never
     * counts as new.
     */
    private boolean isNewHtml(String html) {
        if (html == null) {
            return false;
        }
        return !html.equals(lastFetchedHtml);
    }

    /**
     * One listener serves both buttons; it tells them apart by DialogInterface.BUTTON_POSITIVE and
     * BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The fetch references are cleared at once; the field updates and the switch from dialog 3 to
     * dialog 2 are posted to the handler so they run on the UI thread whichever thread calls this.
     */
    private void showTrackInfo(AudioItem audioItem, AudioResult fetchedTrackInfo) {
        // clear all callback references for dialog instance
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            final AudioItem item = audioItem;
            final AudioResult info = fetchedTrackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // This compares by identity with AudioResult.empty(), so only that exact
                    // instance, or null, skips the listener statistics.
                    if (info == null || info == AudioResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // With a song title, the dialog title reads the item title, a blank line,
                        // then the song title. The statistics block has five lines: status,
                        // current and unique listeners, peak, maximum and bitrate.
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                                item.title;
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    } // showTrackInfo(AudioItem)

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String result = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventPrefix() {
        // the activity type in lower case, used as an analytics event prefix
        String s = "Radio".toLowerCase();
        s += "_event";
        return s;
    }

    //endregion Utils

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's broadcasts; all of them are ignored while the service is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
                // The STATE extra names an AudioService.PlaybackState constant. Preparing already
                // shows the pause button and resets the time to 0:00 before sound starts.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The no_track placeholder stays; any other title is cleared when playback
                        // stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each reflects the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    // no seekbar; display just the current position
                    int progress = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a non-empty text is blanked unless the
                // title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts that carry a message change the title; TRACK_CHANGED
                // brings no change here.
                String errorMessage = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each row's cache entry with the files and the service in the background: cached
     * flags follow file existence and the cache setting, queued rows may start downloading, and
     * play states follow the service's current item. It returns whether anything changed, so
     * onPostExecute knows whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio168612 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The cache and auto-download settings are read once per run.
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentAudioItem = playlistMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on each row, so the cancel in onStop ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentAudioItem);
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A row flagged cached keeps the flag only when caching is on and its
                            // file exists. An unflagged DOWNLOADED row gains the flag when its
                            // file exists and otherwise falls back to NONE.
                            if (cacheItem.cached) {
                                if (!(isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // file doesn't exist
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued rows start downloading when auto-download is on; rows still
                            // marked PLAYING or STREAMING that are not the service's current item
                            // become STOPPED.
                            if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadItem(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatch || !isCurrent)) {
                                // the service isn't playing this item any more
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row follows the service: STREAMING or PLAYING while playing,
                        // PAUSED while paused; when stopped, it is left as it is and changed is
                        // not set.
                        if (playlistMatch && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service, only the cached flags are reconciled.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // file doesn't exist
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean tells onPostExecute whether the rows need a redraw.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task or an unchanged cache skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded list replaces the activity's
     * playlist and is synced with the service, a missing file triggers an expand, and an expand
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow is worked out before the playlist field is replaced: it is true when the
                // service has no list or is on the old one, and the service then gets the new
                // list.
                boolean playNow = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio168612_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    // Loaded lists always start with repeat OFF and the shuffle mode from
                    // getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded list is saved back to the file right away.
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isServicePlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from resources, and that answer
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio168612_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // No save here: the expand request already asked the manager to save
                    // afterwards.
                    refreshPlaylistView();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.renlavik.radioetnoromania.Radio168612.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status name that is no PlaylistStatus constant makes valueOf throw; only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                        } // all modes
                    } // switch
                } // if status is valid
            } // if broadcast is PLAYLIST_ERROR
        } // onReceive
    } // PlaylistManagerReceiver class

    /**
     * Both SetRingtoneService broadcasts are received and leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

/**
 * Receives MetadataFetchTask answers for a live-stream item: a result goes to showTrackInfo, which
 * swaps the progress dialog for the info dialog.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {

    final Radio168612 radio;

    final AudioItem item;

    MetadataResultListener(final Radio168612 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioResult trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    /**
     * For response codes -3 and -1 the fetched text is stored in lastFetchedHtml, which isNewHtml
     * compares against on the next request; other codes store nothing.
     */
    @Override
    public final void onError(final String fetchedHtml, final int responseCode) {
        switch(responseCode) {
        case -3:
        case -1:
            radio.lastFetchedHtml = fetchedHtml;
            break;
        }
    }

}

/**
 * Called when TrackInfo is ready: it closes progress dialog 3, fills the dialog fields, with empty
 * artist, album and year when no info came back, and opens dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio168612 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(final Radio168612 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // removeDialog drops dialog 3 entirely, so the next request builds it anew and
        // onPrepareDialog starts a new fetch.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }

}

/**
 * Opens dialog 2 with only the item's title and description, after closing dialog 3 and clearing
 * the fetch state.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Radio168612 radio;

    final AudioItem item;

    TrackInfoFallbackRunnable(final Radio168612 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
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
 * Closes dialog 3 and shows a toast that the track info could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Radio168612 radio;

    TrackInfoErrorRunnable(final Radio168612 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
}
