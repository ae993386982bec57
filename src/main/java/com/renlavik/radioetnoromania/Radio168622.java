/*
 * Drives a radio screen. It obtains a playlist of stations, lists it in a RecyclerView and
 * controls playback in a bound AudioService, mostly by starting that service with action intents.
 * onStart binds the audio and cache services and registers three local broadcast receivers, and
 * onStop undoes both, so the two must stay paired. An expandable playlist comes from a separate
 * manager service, handed over through a shared static slot and answered by broadcasts. Track info
 * is fetched behind progress dialog 3 and shown in dialog 2. Setting a ringtone first passes a
 * settings grant and a storage permission.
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
import android.os.Message;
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
 * Row taps and row menus arrive through the adapter's listener interfaces, and the play, pause and
 * stop buttons arrive through onClick. Playback is mostly requested by starting AudioService with
 * action intents; direct calls are used only for the playlist hand-off and a few setters.
 */
public class Radio168622  extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance. isParentReachable asks it whether the
     * current theme is the "material" one.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    // View
    private LocalBroadcastManager broadcastManager;
    private CacheLoader cacheLoader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitle;
    private TextView timeCurrent;
    private SeekBar seekBar;
    /**
     * Options-menu refresh item. It is kept only when needRefresh held at menu creation, and is
     * null otherwise. startProgress and stopProgress expand and collapse its action view as the
     * busy indicator.
     */
    private MenuItem refreshItem;
    private View trackInfoView;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. That lets it be
     * saved as StatusText and redisplayed in onCreate. The Stopped and now-playing handlers
     * compare it with the no-track string.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * Label resource id, looked up once in onCreate and -1 until then. Both share paths use it to
     * build fallback text when no track can be described.
     */
    int appLabel = -1;
    /**
     * Context-menu group waiting on the settings screen or the storage permission: 1 ringtone, 2
     * notification, 3 alarm, or -1 when nothing waits. checkPermissionAndSet also passes it as the
     * permission request code, which is how onRequestPermissionsResult knows which sound to set.
     */
    private int pendingType = -1;
    /**
     * Row position paired with pendingType. Both are reset to -1 together on every finish, refusal
     * or cancel path.
     */
    private int pendingPosition = -1;
    private int toolbarColor;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Remembers a busy indicator that was requested before refreshItem existed.
     * onCreateOptionsMenu replays it, and it is saved in the bundle so the request survives
     * recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the menu. It is true when the playlist is built
     * from the resource arrays through the manager's expand path.
     */
    private boolean needRefresh;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them. The ringtone entry also needs isPhone.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Phase of the paused-time blink, flipped by blinkTimer on each tick.
     */
    private boolean timeBlinkOn = false;

    // Data
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Blinks the elapsed-time label while this playlist is paused. Starting from timeBlinkOn
        // false, the first tick hides the label and sets the flag, and the second shows it again.
        // Every place that stops the timer also forces the label visible, so it is not left
        // hidden.
        @Override
        public void run() {
            // The time view is looked up lazily by setTimeText, so ticks before that first lookup
            // do nothing.
            if (timeCurrent != null) {
                timeCurrent.setVisibility((timeBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * The activity's playlist. It can be swapped for the service's own instance when both are the
     * same playlist, or for the manager's shared playlist after a load or expand. Code must not
     * hold an older reference across those events.
     */
    private Playlist playlist;
    /**
     * Overwritten from preferences in onStart. The service itself is given player type 3
     * throughout this code.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // App state
    private boolean playlistExpandable;
    /**
     * serviceBinding is raised when bindService is called and stays raised after connecting.
     * serviceConnected is raised by onServiceConnected and lowered on disconnect. onStart binds
     * only when both are false, and onStop unbinds when either is true and then lowers both.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * True while the track info dialog (id 2) is showing. Its OK and cancel handlers clear it. It
     * is saved as ShowingTrackInfo so the dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Same bind bookkeeping as the player flags, applied to the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Set only on a fresh launch that was not opened from a notification. It asks for track 0 to
     * start once both the service and the playlist exist. Whichever of onServiceConnected or
     * refreshAdapter sees both first consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Raised when the activity retains a non-configuration instance, and lowered again in onPause.
     */
    private boolean retainingInstance;

    // Handlers and receivers
    private final Handler handler = new Handler();
    /**
     * Polls the service once per second while it is playing. It writes the position into the seek
     * bar, when one is held, and into the time label. It reposts itself only while isPlaying is
     * true, so the loop ends on its own after pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int progress;

                if (seekBar != null) {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    // The next tick is posted on the seek bar itself, tying the loop to that view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }

                    // Without a seek bar, the loop runs on the time label instead.
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Services
    private AudioService audioService;
    /**
     * Receives the service's state, now-playing, position, track and error broadcasts. It is held
     * so onStop can unregister it, then set to null so onStart registers a new one.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Bound cache service, or null while unbound. Several menu actions call it directly when it is
     * set and fall back to start-service intents when it is not.
     */
    private AudioCacheService audioCacheService;
    /**
     * Started on each cache connection to bring row cache states into line, and cancelled in
     * onStop.
     */
    private PlaylistCacheTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Display
    private int displayRotation = -1;

    // Other state
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect, the playlist is reconciled with the
     * service's and any pending auto-play runs. On disconnect only the flag drops, so audioService
     * keeps its last value until onDestroy.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service that may already be cleared, which is
            // why audioService is null-checked below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            // The UI is synced from the service first. The sync does nothing unless the service
            // already holds this playlist.
            syncPlaybackUi();

            if (audioService != null) {
                // A paused session on this playlist resumes blinking the elapsed time, so the
                // pause is visible after returning to the screen.
                if (isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused
                        ) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Three outcomes are possible. The service has no playlist and takes ours. It holds
            // the same playlist, and ours is replaced by its instance. Or it holds a different one
            // and is left alone, in which case only the auto-play check below can change it,
            // through playTrack.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Our playlist matches the one loaded in the service
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter may not exist yet if the playlist was still loading when the
                    // service connected; refreshAdapter creates it later.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launch intent wins over the default auto-play of
                // track 0. Both markers are cleared, so auto-play happens at most once per
                // activity instance, even if the service reconnects later. As in refreshAdapter,
                // a session already playing is not interrupted.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
                // starts and both markers clear. If the service were instead paused on this same
                // playlist, nothing would start, but the markers would still clear.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }  else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connected flag drops. serviceBinding stays set, so onStart will not rebind
            // until onStop has unbound.
            serviceConnected = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. Each connection loads the cache data and starts a
     * PlaylistCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared audio cache file is switched in first, then this screen's own cache data
            // file is requested.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio168622_cache.dat");
            // Bring the rows' cache states in line with the cache.
            cacheTask = new PlaylistCacheTask();
            // The task reads the activity's playlist and services through this field, so the field
            // must be set before execute.
            cacheTask.radio = Radio168622.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBinding stays set, so no rebind happens until onStop unbinds and onStart binds
            // again.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Two managed dialogs: 2 is the track info sheet and 3 is the indeterminate progress shown
        // while info is fetched. Any other id goes to the parent.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both dismissal paths clear the flag, so a restored instance does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch with interruption
                        // and forgets its item. removeDialog discards the managed dialog, so the
                        // next showDialog(3) builds a new one and runs onPrepareDialog again,
                        // which starts the next fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return gettingInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
        // fetch whose result will fill those fields.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists. Each
            // section below shows its heading, divider and text only for non-empty text, and uses
            // GONE otherwise so missing tags leave no blank rows. For example, an item with only a
            // description shows just the title and the description section.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title falls back to the no-title string rather than a blank
                    // header.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Stream statistics section. fillTrackInfo builds this text for live-stream
                // results, and every other path sets it to empty, which hides it.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved offset is applied after layout by posting to the scroll view.
                        // It is 0 for freshly fetched info, or the value from onSaveInstanceState
                        // after recreation. This only runs when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no item to fetch for, there is nothing to wait on. The removal is posted to the
            // handler so it happens after this prepare callback returns.
            if (trackInfoItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else if (trackInfoItem.type.isLiveStream()) {
                final AudioItem item = trackInfoItem;
                if (isNewHtml(item.uri)) {
                    trackInfoItem = item;
                    // TrackResultListener hands the result to showTrackInfo and records bad URLs
                    // for isNewHtml.
                    MetadataFetchTask task = new MetadataFetchTask(new TrackResultListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, AudioResult.empty());
                }
            } else {
                final AudioItem item = trackInfoItem;
                trackInfoItem = item;

                // The tags reach TrackInfoLoadedCallback, which fills the dialog fields.
                final TrackInfoCallback infoCallback = new TrackInfoLoadedCallback(this, item);

                // Bundled tracks are read through an asset file descriptor. Anything else is
                // fetched by HttpInfoTask with the same callback.
                if (item.isAsset()) {
                    AssetFetchTask task = new AssetFetchTask(infoCallback);
                    trackInfoTask = task;

                    try {
                        String itemPath = item.uri;
                        // The playlist folder, when set and non-empty, is prefixed to the asset
                        // path. For example, folder music and uri a.mp3 open music/a.mp3.
                        if (playlist.folder != null && !"".equals(playlist.folder)) {
                            itemPath = playlist.folder + "/" + itemPath;
                        }
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, which lands in the catch below.
                        AssetFileDescriptor afd = getAssets().openFd(itemPath);
                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();

                        // On failure, the fetch state is cleared first and the dialog swap is
                        // posted. Dialog 3 is then removed after this prepare call, and the info
                        // sheet opens with only the item's own title and description.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, AudioResult.empty());
                                }
                            });
                        }
                    }
                } else {
                    HttpInfoTask task = new HttpInfoTask(infoCallback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Local broadcasts connect this screen with the audio, ringtone and playlist manager
        // services; the receivers are registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio168622_activity_title);

        // The control bar is inflated from a ViewStub. Passing NO_ID as the inflated id leaves the
        // inflated root with the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are cached so updatePlayButtons can reuse them. Each button's listener is this
        // activity's onClick.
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
        // A fixed size lets RecyclerView skip re-measuring itself when its rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabel == -1) {
            appLabel = AppLabels.getLabelId(this);
        }

        // This local differs from the field. It is also true when a fetch was pending at save
        // time, and it only chooses the maximum playlist age below. The field records only whether
        // the info dialog itself was open.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Last stream URL whose metadata fetch failed, restored so isNewHtml keeps skipping it
            // after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a fetch was pending when the state was saved.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is redisplayed immediately rather than waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean notification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Explicit track to start, or -1 when absent. It is consumed by onServiceConnected or
            // refreshAdapter.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            notification = (intent != null
                    && intent.getBooleanExtra("fromNotification", false));
        }

        // A recreated instance or a notification launch does not request auto-play of track 0;
        // only a fresh normal launch does.
        autoPlayPending = (savedInstanceState == null
                && !notification
                );

        // If the manager is already loading or expanding, its broadcast will deliver the playlist.
        // Otherwise this instance decides now between loading from file and building from
        // resources.
        if (!Radio168622_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether the playlist needs expanding before it can be shown.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio168622_track_types,
                    R.array.Radio168622_track_files);

            // Expandable playlists come from the manager. LOAD is sent, and
            // PlaylistManagerReceiver handles the PLAYLIST_LOADED reply, or PLAYLIST_NOT_LOADED,
            // which triggers an expand.
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. When the info dialog or a fetch was
                // open at save time, the age passed is 0 instead.
                long maxAge = (this.showingTrackInfo || showingTrackInfo)
                                ? 0L
                                : 86400000L;
                startLoadService(maxAge);
            } else {
                // Plain playlists are built synchronously from the resource arrays and shown at
                // once. Repeat starts OFF and shuffle comes from getShuffleMode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio168622/radio_playlist_387867_389039_168622";
                expander = expander.addTracks(this,
                                R.array.Radio168622_track_files,
                                R.array.Radio168622_track_titles,
                                R.array.Radio168622_track_descriptions,
                                R.array.Radio168622_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is this activity's class name, which download-and-play also sends as the
                // PLAYLIST_ID extra.
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // A recreated instance keeps the expandable flag and needRefresh from its bundle; only
            // a fresh one recomputes them.
            if (savedInstanceState == null) {
                // This is a fresh instance, so determine if the playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio168622_track_types,
                        R.array.Radio168622_track_files);
                needRefresh = playlistExpandable;
            }

            // While an expand is running, the busy indicator is requested. If the menu is not
            // built yet, startProgress only sets progressPending.
            if (Radio168622_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded at creation.
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar text color yet, so the theme's primary color is used.
        // onToolbarSwatchReady calls again with the real color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again when the parent signals a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Only a pending fetch is stored. onCreate treats its presence as a sign that info was
        // still being fetched.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only when the dialog is open and inflated. Otherwise the
        // key is absent, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoView != null) {
                trackInfoScrollY = trackInfoView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The pending busy indicator, refresh visibility and expandable flag are saved. A
        // recreated instance can then skip recomputing them while the manager is still busy.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a preference change applies on return.
        PlayerType type = PodcastPreferences.getPlayerType(this);
        playerType = type;

        // Bind to the audio service.
        if (!serviceConnected && !serviceBinding) {
            // The flag goes up before binding, so a second onStart does not issue a duplicate
            // bind.
            serviceBinding = true;
            Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and player type 3, the same type this
            // screen gives the service everywhere else.
            intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while
            // bound.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection starts the cache sync task.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent. onStop unregisters and nulls them, so each start
        // registers one of each.
        if (audioReceiver == null) {
            // Audio service broadcasts cover state, now-playing text, position, track and error.
            // The receiver ignores all of them unless the service holds this playlist.
            IntentFilter audioFilter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.renlavik.radioetnoromania.Radio168622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio168622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio168622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio168622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio168622.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // audioService survives onStop, so the UI can be synced from the old reference before the
        // new connection arrives.
        syncPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists need catching up after the screen was stopped. An EXPANDED
        // status is handled by expanding again and returning. A SAVED status triggers a load with
        // the one-day age. Other statuses do nothing here.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio168622_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startLoadService(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position, playback state and current track go to the activity's preferences
        // on every pause; refreshAdapter restores the scroll from them.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop only if the manager is not loading, saving or expanding it
        // already. A concurrent save could overwrite the manager's result.
        if (playlistExpandable
                && !Radio168622_PlaylistManager.isSavingOrExpanding(this)
                && !Radio168622_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The sync task reads the activity's fields in the background, so it is cancelled while
        // the screen is stopped. isCancelled ends its row loops early, and onPostExecute then
        // skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that is still pending or a service that disconnected, so
        // the binding is released here and requested again on the next onStart.
        if (serviceConnected || serviceBinding) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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

        // Dropping the title view and seek bar makes setTrackTitle and the Stopped handler look
        // them up again. Clearing trackTitle also lets syncPlaybackUi rewrite the title on the
        // next start.
        trackTitle = null;
        seekBar = null;
        // Collapses the refresh indicator and clears progressPending, so a stale request is not
        // replayed.
        stopProgress();
    }

    @Override
    protected void onDestroy() {
        // A fetch still in flight is cancelled, so its callback does not reach a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The binding itself was released in onStop; only the stale reference is dropped here.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Empty and without super, so no extra work happens when the user leaves with Home.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, the share item is forced into the toolbar with its icon; otherwise it is
        // removed from the inflated menu.
        if (shareVisible) {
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

        // The refresh item exists only for expandable playlists. A busy indicator requested before
        // the menu existed is applied now that the item is available.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // There is no current-track navigation here; the item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat items count as handled only when a playlist exists; without one they fall
            // through to the parent.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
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
            // Shuffle changes apply even without a playlist, since they are stored in preferences.
            // handled stays false, so the item is also offered to the parent.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                // Saving first stores the scroll position and playback state in preferences. The
                // expanded playlist will replace the adapter's data, and refreshAdapter rereads
                // the scroll from there.
                savePlaybackState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stop is sent to the service as an intent carrying its stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Share text priority: first the service's now-playing text, unless it is the
                // no-track string, plus the current item's URL. Next, a description of this
                // playlist's current item. Last, the app label. For example, a now-playing text
                // and a URL give listening_to(text) followed by a space and the URL.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null
                            && currentItem.hasUrl()
                            ) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        // Returns true for handled items, and otherwise whatever the parent returns.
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

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case 50: // Return point from WRITE_SETTINGS permission request
                // If the user granted the setting, the held request continues to the storage
                // permission step; otherwise it is dropped.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        checkPermissionAndSet(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
        }

        super.onActivityResult(request, result, data);
    }

    /**
     * Each entry's item id is the row position and its group id is the action;
     * onContextItemSelected decodes both. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneEnabled && isPhone()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry row positions, so -1 means no row and goes to the parent. Inside the
        // switch, a break reaches the return true below, so any listed group is consumed even if
        // its action did not run.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Groups 1 to 3 need the WRITE_SETTINGS grant first. Without it, the
                        // request is parked and the settings screen is offered, and the flow
                        // resumes in onActivityResult.
                        if (canWriteSettings()) {
                            checkPermissionAndSet(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        // Sharing a row uses describeItem, with the app label as fallback text. A
                        // missing playlist or item shows an error toast instead.
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem  != null) {
                                String shareText = describeItem(playlistItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // The item is set before showDialog(3) because onPrepareDialog for
                            // dialog 3 starts the fetch from it.
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Download and play
                    // Download and play starts a cache download with a PendingIntent. When that
                    // intent fires, it plays this row in the audio service.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Fresh request codes keep the two PendingIntents distinct, so one
                            // does not replace the other.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio168622_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", title);
                            }
                            // A LOAD intent for the saved playlist file travels with the play
                            // intent as a PendingIntent extra.
                            Intent loadIntent = Radio168622_PlaylistManager.createLoadIntent(this,
                                    "Radio168622_playlist.json");
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // A null PendingIntent is reported with a toast and still counts as
                            // handled.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly. Otherwise the download is
                            // requested by starting the service with the same URI and autoplay
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }

                            analyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Plain download calls the cache directly when bound, and otherwise
                            // sends a DOWNLOAD intent with autoplay false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(downloadItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound service and has no intent fallback. Without the
                    // service, the case ends in break and still returns true.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                            return true;
                        }
                    }
                    break;
                // Both groups simply play the row.
                case 14:
                case 15:
                    playTrack(position);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: // Pause
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist. The service's auto-play is switched off before the intent is
                    // sent.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18: // Clear playback position
                    // Clears the saved position. When the row is the service's current track,
                    // playback is stopped first. The cache's stored size for the row is set to 0
                    // whenever the cache is bound. Rows are redrawn only when something was
                    // cleared.
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                            }
                            cleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                            cleared = true;
                        }
                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19: // Delete from cache
                    // Deletion uses the bound service when possible and a DELETE intent otherwise.
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(deleteItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", deleteItem.uri);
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

        return super.onContextItemSelected(item);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored, such as RecyclerView.NO_POSITION (-1) for a row that is
        // being removed.
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.prev:
                // When the service holds this playlist, it moves tracks itself. Otherwise only the
                // local current index moves, and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.play:
                // Play hands this playlist to the service and starts from its current index, or
                // from 0 without a playlist. Nothing happens before the service has connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", track);
                    intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The toggle reads the stored mode, so it flips whatever preferences say even if
                // the playlist disagrees.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat cycle is off, then one track, then all tracks, then off again. The
                // starting mode is the playlist's current mode, or OFF without one.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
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
                }
                break;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168622_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is reachable only under the material theme, as judged by the shared
        // checker.
        return themeChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, which leaves the control bar's background unchanged. The text
        // color is applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    public void onRequestPermissionsResult(
            int request,
            String[] permissions,
            int[] results
    ) {
        // Request codes are the menu groups 1 to 3 that checkPermissionAndSet passed. An empty
        // result array, as after an interrupted request, sets nothing. Pending state is cleared
        // afterwards on every path, including codes handled by the parent.
        switch (request) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(request, permissions, results);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    private void playTrack(int position) {
        // The current index is set before the service is given the playlist, so the service sees
        // the chosen track as current.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem anItem = null;
        // The item is taken from the adapter, so nothing plays without an adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            anItem = adapter.getItem(position);
        }

        if (anItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", position);
                // PLAY with TRACK_INDEX starts the chosen row.
                startService(intent);

                // Clearing the title view reference makes syncPlaybackUi write the new now-playing
                // text.
                trackTitle = null;

                // If the connection was lost, the PLAY intent is reused to bind again, and
                // onServiceConnected then syncs the UI.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     * Every audio broadcast handler is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                );
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings is a special grant checked at runtime; earlier
        // versions are treated as granted.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isPhone() {
        // A missing telephony service counts as a phone. Only PHONE_TYPE_NONE, as on devices
        // without a cellular radio, returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Saves the first fully visible row, or 0 when the layout manager reports -1 for none. It also
     * saves the playlist's playback state and current index in this activity's own preferences.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the call
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Lookup order: the stored PLAYLIST_MODE, then the playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored string is not a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // Named preferences, separate from the per-activity getPreferences file that holds scroll
        // and playback state. The shuffle and repeat modes live here.
        return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * object. It then persists the mode so getShuffleMode returns it next time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist aPlaylist = null;
        if (audioService != null) {
            aPlaylist = audioService.getPlaylist();
        }
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The repeat mode goes to the service through its setter, to this playlist, and to preferences
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRingtone(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and for RingtoneManager.TYPE_RINGTONE (1) a device with a phone radio. Each
        // failure shows a toast. Only after all pass does SetRingtoneService receive the item, its
        // folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!isPhone() && type == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, typeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Parks the request before showing the dialog, so onActivityResult can resume it. OK opens the
     * system write-settings screen with request code 50; Cancel or dismissal clears the parked
     * request.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI selects this app's own entry on that settings
                                // screen.
                                intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // Intentional fall-through
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * The request is parked in pendingType and pendingPosition first, because the permission
     * result arrives later in onRequestPermissionsResult. With the permission already granted, the
     * sound is set immediately and the parked request is cleared. Otherwise a rationale dialog or
     * the system prompt appears, with the menu group as request code.
     */
    private void checkPermissionAndSet(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                            Radio168622.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // Intentional fall-through
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        Radio168622.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        } else {
            // Menu groups 1-3 map to ringtone, notification and alarm sounds
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back presses
     * and outside taps go to the cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Gives names for RingtoneManager types 1, 2 and 4 (ringtone, notification, alarm). Any other
     * type throws IllegalArgumentException.
     */
    private String typeName(int type) {
        int stringId;

        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * With textColor -1, the color comes from the toolbar theme's primary color, or stays
     * unchanged when no toolbar theme is set. Otherwise the given color is used. The result tints
     * play, pause and stop and colors the title and time text.
     */
    private void applyToolbarTheme(int textColor) {
        ImageView button = null;

        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context context = ThemeUtils.getThemedContext(this, toolbarThemeId);
                themeColor = ThemeUtils.getPrimaryColor(context);
            }
        } else {
            themeColor = textColor;
        }

        // accentColor starts as themeColor and becomes the theme's tint of it when a toolbar theme
        // exists.
        accentColor = themeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context context = ThemeUtils.getThemedContext(this, toolbarThemeId);
            accentColor = ThemeUtils.getTintColor(context, themeColor);
        }

        button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startLoadService(long maxAge) {
        // LOAD names the playlist file and passes maxAge as the MAX_AGE_MILLISECS extra. The
        // manager's reply arrives at PlaylistManagerReceiver.
        Intent loadIntent = new Intent(
            "com.renlavik.radioetnoromania.Radio168622.PlaylistManager.action.LOAD",
            null,
            this,
            Radio168622_PlaylistManager.class
        );
        loadIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168622_playlist.json");
        loadIntent.putExtra(
            "com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge
        );
        startService(loadIntent);
    }

    private void startProgress() {
        // The indicator is the refresh item's expanded action view. Without the item, the request
        // is remembered in progressPending for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    private void refreshAdapter() {
        // Creates the adapter on the first call and afterwards swaps in the current playlist, then
        // scrolls to the row saved by savePlaybackState. If the service is connected, pending
        // auto-play runs here with the same rule as in onServiceConnected: start only when the
        // service is stopped, or paused on another playlist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio168622));
        } else {
            // If the adapter is defined, update the playlist after a refresh.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)
                        ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)
                        ) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns false for null and for the last URL whose metadata fetch failed, and true for
     * anything else.
     */
    private boolean isNewHtml(String s) {
        if (s == null || s.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /** The fetch is finished: its task and item are forgotten, as showTrackInfo does. */
    private void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The fetch is forgotten at once, while the dialog swap is posted to run after the calling
     * callback returns. The swap removes the progress dialog, fills the fields, resets the scroll
     * to the top and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, AudioResult info) {
        String shoutcastText;

        // AudioResult.empty() is compared by reference, so an empty result is recognized only when
        // it is that same instance.
        if (info != null && info != AudioResult.empty()) {
            String newline = System.getProperty("line.separator");
            // With a song title, the dialog title is the item title, a blank line and the song.
            // For example, item Radio and song Tune give Radio, two line separators, then Tune.
            // Without a song title, it is just the item title.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;
            // Five lines of stream statistics: online when status is non-zero and offline for 0,
            // then current and unique listeners, peak, maximum and bitrate.
            shoutcastText = getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked for these results, so onPrepareDialog hides their
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds listening_to(text), where text is the title, an optional parenthesized list of album,
     * artist and year in that order, and the URL when the item has one. For example, title Jazz
     * with no album, artist Ann and year 1999 gives Jazz (Ann, 1999) followed by the URL. Returns
     * empty for a null item or one with neither title nor URL, so callers can fall back.
     */
    private String describeItem(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean baggage = (album != null && album.length() > 0)
                        || (artist != null && artist.length() > 0)
                        || (year != null && year.length() > 0);
                if (baggage) {
                    trackTitle = title;
                    trackTitle += " (";
                    if (album != null && album.length() > 0) {
                        trackTitle += album;
                        if (artist != null && artist.length() > 0) {
                            trackTitle += ", " + artist;
                        }
                        if (year != null && year.length() > 0) {
                            trackTitle += ", " + year;
                        }
                    } else if (artist != null && artist.length() > 0) {
                        trackTitle += artist;
                        if (year != null && year.length() > 0) {
                            trackTitle += ", " + year;
                        }
                    } else if (year != null && year.length() > 0) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                } else {
                    trackTitle = title;
                }

                if (item.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // With no title, the URL alone is used. With neither, the result is empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Moves the service to newPlaylist, carrying over its playback state and, where the
        // playlists differ, its current track. When the service holds nothing, newPlaylist is
        // simply assigned.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    // Only carry the state over when the service holds the same playlist
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keep the current item if it is unchanged, else look it up in the new playlist
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is kept only while the item at it is still the service's
                    // current item. Otherwise the current item is searched for in newPlaylist,
                    // first as an item and then by its URI. An index of -1 or out of range leaves
                    // newPlaylist's own index unchanged.
                    if (index == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Otherwise try to match the URL
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service held a playlist, even if the
                // tracks could not be matched.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is written only when the
     * title view reference was cleared by onStop or playTrack, so a title set by broadcasts is not
     * overwritten. The polling loop starts only while playing and once the time view has been
     * found.
     */
    private void syncPlaybackUi() {
        int currentTime;

        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitle == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            currentTime = audioService.getPosition();
            if (currentTime != -1) {
                setTimeText(TimeFormatter.format(currentTime));
            } else {
                setTimeText("0:00");
            }

            // setTimeText has just looked up timeCurrent, so this null check fails only when the
            // layout lacks that view.
            if (audioService.isPlaying() && timeCurrent != null) {
                timeCurrent.postDelayed(progressRunnable, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only while playing this playlist, play
        // otherwise.
        boolean display = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (display) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (display) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void expandPlaylist() {
        // EXPAND rebuilds the playlist from the four resource arrays in the manager and asks for
        // it to be saved to the playlist file afterwards. The reply is a PLAYLIST_EXPANDED
        // broadcast.
        Intent expandIntent = new Intent(
            "com.renlavik.radioetnoromania.Radio168622.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio168622_PlaylistManager.class
        );

        // A playlist carrying only its name, source, modes and id is placed in the manager's
        // shared slot before startService, which only queues the request.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio168622/radio_playlist_387867_389039_168622";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio168622_PlaylistManager.setSharedPlaylist(expander.build());

        expandIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio168622_track_files);
        expandIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio168622_track_titles);
        expandIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio168622_track_descriptions);
        expandIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio168622_track_types);
        expandIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                "Radio168622_playlist.json");
        expandIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        // The busy indicator is cleared by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or
        // by onStop.
        startProgress();
    }

    private void savePlaylistToFile() {
        // SAVE writes the shared playlist to the same file that LOAD reads, and this playlist is
        // placed in the shared slot first.
        Intent saveIntent = new Intent(
            "com.renlavik.radioetnoromania.Radio168622.PlaylistManager.action.SAVE",
            null,
            this,
            Radio168622_PlaylistManager.class
        );
        saveIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168622_playlist.json");
        Radio168622_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private static String analyticsEvent() {
        // Returns radio_event: the lowercased word Radio plus _event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Text for the info dialog, where empty or null sections are hidden by onPrepareDialog. Each
     * field is saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only between requesting dialog 3 and the
     * fetch finishing or being cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the info dialog, 0 for newly fetched info.
     */
    int trackInfoScrollY;
    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL reported bad by TrackResultListener. It is read by isNewHtml and saved as
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * Registered between onStart and onStop for the ringtone service's success and error
     * broadcasts.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renlavik.radioetnoromania.Radio168622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. The service follows the loaded
                // playlist only if it holds none, or holds the one being replaced.
                boolean playbackFollowsPlaylist = (audioService != null &&  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio168622_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    // The manager's shared playlist becomes this screen's playlist, with repeat
                    // OFF and the stored shuffle mode.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Next, the service's current track and state are carried over, the rows are
                    // rebuilt, and the playlist is written back to the file.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylistToFile();

                    if (playbackFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused
                                ) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.renlavik.radioetnoromania.Radio168622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.renlavik.radioetnoromania.Radio168622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as a load, but without a separate save, because the expand request
                // itself carried SAVE_AFTER_EXPANDING. The busy indicator stops even when no
                // shared playlist was returned.
                boolean playbackFollowsPlaylist = (audioService != null &&  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio168622_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (playbackFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopProgress();
            } else if ("com.renlavik.radioetnoromania.Radio168622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renlavik.radioetnoromania.Radio168622.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    // Only an expand error stops the busy indicator; load and save errors change
                    // nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        case ERROR_LOADING: // Intentional fall-through
                        case ERROR_SAVING: // Intentional fall-through
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState; valueOf throws for a missing or
                // unknown name. After any state the rows are redrawn.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Paused shows play and blinks the elapsed time. Playing restarts the UI sync
                    // and polling. Preparing shows the new title and resets the time to 0:00.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time and stops the blink. It blanks the
                    // title unless the title is already the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;

                // The position arrives as SEEK_POSITION, or 0 when absent.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playbackText = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. When the service is stopped, any real
                // text is replaced by an empty title, as the Stopped handler does, while the
                // no-track text is kept.
                if (playbackText == null || playbackText.length() == 0) {
                    playbackText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            playbackText = "";
                        }
                    }
                }
                setTrackTitle(playbackText);
            } else if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line.
                String message = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs in the background. For every row it checks cache records against files on disk, and for
     * the service's current row it records the live state. It returns whether any record changed,
     * and onPostExecute redraws the rows only then, and only if not cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio168622 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = radio.playlist;
            boolean changed = false;

            if (playlist != null && radio.audioCacheService != null) {
                // When caching is off, fileExists stays false below. Each record flagged as cached
                // then loses the flag, and each other DOWNLOADED record is reset to NONE.
                boolean offline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem = null;

                if (radio.audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(radio.audioService.getPlaylist());
                    // Rows are compared with the service's current item only when the service
                    // holds this playlist; otherwise an empty item is used instead.
                    currentItem = (samePlaylist)
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        CacheItem.CacheState state = CacheItem.CacheState.NONE;
                        boolean match = item.isSameAs(currentItem);

                        if (radio.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(url);
                            // A record flagged as cached whose file is missing has the flag
                            // cleared.
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (offline && radio.audioCacheService != null) {
                                    String dataPath = cacheItem.fileName;
                                    if (dataPath != null && dataPath.length() > 0) {
                                        dataPath = radio.audioCacheService.getItemPath(dataPath);
                                        File itemFile = new File(dataPath);
                                        fileExists = itemFile.exists();
                                    }
                                }
                                if (!fileExists) {
                                    radio.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (offline && radio.audioCacheService != null) {
                                    String dataPath = cacheItem.fileName;
                                    if (dataPath != null && dataPath.length() > 0) {
                                        dataPath = radio.audioCacheService.getItemPath(dataPath);
                                        File itemFile = new File(dataPath);
                                        fileExists = itemFile.exists();
                                    }
                                }
                                if (fileExists) {
                                    radio.audioCacheService.setItemFlag(url, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Queued rows are handed to the downloader when auto-download is on,
                            // skipping live streams and non-downloadable items. Otherwise, a
                            // PLAYING or STREAMING record left on a row that is not current is
                            // marked STOPPED.
                            state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream()
                                        ) {
                                    radio.audioCacheService.downloadItem(item.uri);
                                }
                            } else {
                                if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING
                                        )
                                        && !(samePlaylist && match)
                                        ) {
                                    radio.audioCacheService.setItemStatus(
                                            url,
                                            CacheItem.CacheState.STOPPED
                                    );
                                    changed = true;
                                }
                            }
                        }

                        // The current row gets STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused. A stopped service leaves the row's record as
                        // it is.
                        if (samePlaylist && match) {
                            state = CacheItem.CacheState.NONE;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (radio.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (state != CacheItem.CacheState.NONE) {
                                radio.audioCacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run and no play states are
                    // touched.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (radio.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (offline && radio.audioCacheService != null) {
                                    String dataPath = cacheItem.fileName;
                                    if (dataPath != null && dataPath.length() > 0) {
                                        dataPath = radio.audioCacheService.getItemPath(dataPath);
                                        File itemFile = new File(dataPath);
                                        fileExists = itemFile.exists();
                                    }
                                }
                                if (!(fileExists)) {
                                    radio.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (offline && radio.audioCacheService != null) {
                                    String dataPath = cacheItem.fileName;
                                    if (dataPath != null && dataPath.length() > 0) {
                                        dataPath = radio.audioCacheService.getItemPath(dataPath);
                                        File itemFile = new File(dataPath);
                                        fileExists = itemFile.exists();
                                    }
                                }

                                if (fileExists) {
                                    radio.audioCacheService.setItemFlag(url, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cache = radio.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object changed) {
            Boolean result = (Boolean) changed;

            // The redraw is also skipped when the activity has no list view.
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

/**
 * Runnable that dismisses the progress dialog and reports that track
 * information could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Radio168622 radio;

	TrackInfoErrorRunnable(Radio168622 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// removeDialog discards the progress dialog, so the next request builds a new one.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}

/**
 * Runnable that shows the track information dialog with only the audio item's
 * own details.
 */
final class TrackInfoFallback implements Runnable {
	private final Radio168622 radio;
	private final AudioItem item;

	TrackInfoFallback(Radio168622 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// The info dialog shows only the item's title and description, with the tag and statistics
		// sections hidden. Playback state is saved before the dialog opens.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.savePlaybackState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoAlbum = "";
		radio.trackInfoArtist = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

/**
 * Callback which displays retrieved track information to the user
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	private final Radio168622 radio;
	private final AudioItem item;

	TrackInfoLoadedCallback(Radio168622 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// The progress dialog is discarded and the fetch state cleared before the fields are
		// filled from the tags. A null result blanks album, artist and year, so their sections
		// hide.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoAlbum = result.album;
			radio.trackInfoArtist = result.artist;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoAlbum = "";
			radio.trackInfoArtist = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Scroll and playback state are saved to preferences before the dialog opens.
		radio.savePlaybackState();
		radio.showDialog(2);
	}
}

/**
 * Listens for metadata results for an audio item and hands them to the activity
 */
final class TrackResultListener implements MetadataFetchTask.ResultListener {
	private final Radio168622 radio;
	private final AudioItem item;

	TrackResultListener(Radio168622 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		// Results go through showTrackInfo, which posts the dialog swap.
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String s, int extra) {
		// Only codes -3 and -1 keep the reported value
		switch (extra) {
			// Storing the URL makes isNewHtml false for it, so the next info request for the same
			// stream opens the dialog without fetching.
			case -3:
			case -1:
				radio.lastBadHtml = s;
		}
	}
}
}
