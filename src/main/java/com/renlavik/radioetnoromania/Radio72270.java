/*
 * Plays a fixed radio playlist through a bound audio service and shows its list, player controls,
 * track info dialogs and per-track context actions. The playlist comes either straight from
 * bundled resource arrays or from a separate playlist manager service that loads, expands and
 * saves it, and the manager's results return as local broadcasts to PlaylistManagerReceiver. Most
 * playback commands go out as action intents started on AudioService, while the bound instance is
 * read for state; its broadcasts reach AudioServiceReceiver, which updates the title, time text,
 * play and pause buttons and the blinking paused display. Both services are bound and all three
 * receivers registered in onStart and released in onStop, so code that touches audioService or
 * audioCacheService checks for null first. A second bound service tracks downloads, and
 * CacheRefreshTask reconciles each row's cache state with the files on disk and with what the
 * audio service is playing.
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
 * Serves as click target for the player buttons and as both the track click listener and the
 * context menu listener of the PlaylistAdapter it creates, which is why refreshPlaylistView passes
 * this activity three times to the adapter constructor.
 */
public class Radio72270 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean initialized = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * check passes for this activity.
     */
    private static AndromoActivity.ThemeChecker featureChecker =
            new AndromoActivity.ThemeChecker();

    /**
     * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
     * them, so service and manager broadcasts only reach this activity between those two calls.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null before the menu is built or when the refresh
     * action was removed; updateRefreshItem expands its action view to show progress and
     * hideRefreshProgress collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position while the dialog is showing.
     */
    private View trackInfoView;

    /**
     * True when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then calls updateRefreshItem, which expands the item and clears this
     * flag. Saved across recreation as StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh action. It is only set from playlistExpandable,
     * so a playlist built directly from resources has no refresh entry.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel; saved
     * so a recreated activity keeps the dialog content and the playlist load uses max age 0.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTrackTitle. It is saved and restored with the activity, and the
     * Stopped and now-playing handlers compare it with the no_track text to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Whether the playlist resources describe an expandable playlist, which routes loading,
     * refreshing, saving in onStop and reloading in onRestart through the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * Armed in onCreate only on a first creation that did not come from a notification; the first
     * of onServiceConnected or refreshPlaylistView that has both a playlist and the service acts
     * on it and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track position from the launching intent's AutoPlayTrack extra; -1 means none. When set it
     * wins over autoPlayPending and is cleared after a single attempt.
     */
    private int autoPlayIndex = -1;
    private boolean retainingInstance;


    // track info (saved state)
    int trackInfoScrollY;
    /**
     * Title shown in the track info dialog; for streams the current song title may follow it after
     * a blank line, as built in fillTrackInfo.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Multi-line summary of stream status, listeners and bitrate built in fillTrackInfo; files set
     * it to an empty string, which hides that dialog section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, non-null while the progress dialog should be up. It is
     * saved as GettingTrackInfo, and a restored value makes onCreate pass max age 0 to the
     * playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * String recorded by MetadataResultListener.onError for trackId -3 or -1. hasNewHtml returns
     * false for a uri equal to it, so that stream's metadata is not fetched again. Volatile, so a
     * write from the callback's thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Fetch started by onPrepareDialog for the progress dialog. It is cancelled when that dialog
     * is cancelled or the activity is destroyed, and cleared when a result is delivered.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Playlist shown in the list. When the audio service already holds the same playlist,
     * onServiceConnected replaces this with the service's object, so index and mode changes made
     * here are then seen by playback too.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * Background sweep started when the cache service connects; onStop cancels it and clears the
     * field.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Service instance read from the binder in onServiceConnected and cleared in onDestroy. It
     * stays null until the first connection, so every read here is guarded.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart uses it to
     * avoid a second bind, and onStop uses it to unbind a connection that may not have connected
     * yet.
     */
    private boolean serviceBindRequested = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Same role as serviceBindRequested, for the cache service connection.
     */
    private boolean cacheBindRequested;

    /**
     * -1 until onCreate fills it from AppLabels.getLabelId; both share fallbacks pass it to
     * AppLabels.getLabel when no track text is available.
     */
    int themeColor = -1;

    /**
     * Ringtone request held across the permission prompts: the context menu group (1 ringtone, 2
     * notification, 3 alarm) and the track position. Both are -1 when nothing is pending and are
     * reset after every grant, denial or cancel.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;

    /**
     * ARGB tint for the player controls and their texts, replaced by applyToolbarTheme; the
     * default is white with alpha 0xDF.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Background color of the music controls, set from onToolbarSwatchReady when a content color
     * is given.
     */
    private int toolbarColor;

    /**
     * The play, pause and stop buttons are looked up by id on first use and cached; they come from
     * the controls layout inflated in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One reused Toast, so a new message replaces one still on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Cached title view. playTrack and onStop set it to null, and syncPlayerUi only writes the
     * service's now-playing text while it is null, so nulling it forces the next sync to refresh
     * the title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Only looked up when a Stopped state arrives and dropped in onStop; the position updates skip
     * the seek bar while it is null.
     */
    private SeekBar seekBar;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds, and
     * onContextItemSelected only acts on a ringtone, notification, alarm or share choice when its
     * flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility that the blinker applies to the time text on its next tick; flipped on every
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on its main thread, so runnables posted to it update dialogs and
     * views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it syncs the controls, takes over or installs the
     * playlist and performs any pending auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef; the steps below check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Fills title, time and buttons right away instead of waiting for the service's next
            // broadcast.
            syncPlayerUi();
            // A paused session of this same playlist resumes the blinking time display.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            // A non-empty service playlist that isSameAs the shown one is adopted so both sides
            // share one object; a different non-empty one is left in the service. With no playlist
            // or an empty one, the shown playlist is handed over.
            if (playlist != null && audioService != null) {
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
                // An explicit track index from the launching intent wins over the plain auto-play
                // flag. Both are cleared so the auto-play happens only once.
                // As in refreshPlaylistView, auto-play never interrupts playback.
                final boolean idle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // idle is true when the service is stopped, or paused on another playlist.
                // Example: paused on this same playlist gives false, so the pause is kept and the
                // auto-play request is only cleared.
                if (autoPlayIndex >= 0) {
                    if (idle) playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (idle) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it switches the service to its cache file, asks
     * it to load this playlist's cache data and then starts CacheRefreshTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio72270_cache.dat");
            // Bring the rows' cache states in line with the cache.
            cacheRefreshTask = new CacheRefreshTask();
            // The task reads the playlist and both services through this field, so it has to be
            // set before execute.
            cacheRefreshTask.activity = Radio72270.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheLoader is cleared along with the flag, while audioCacheService keeps its
            // reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // toggles the current time text while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick and does nothing until timeCurrentView is found. Example:
        // with blinkVisible false the first tick hides the time and sets the flag true, so the
        // next tick shows it again.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the position once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service reports playing, so the chain ends
        // on its own after pause or stop and syncPlayerUi starts it again. A position of -1 means
        // none and shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text changes, and the repost goes through the
                // time view instead.
                final int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72270_activity_title);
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
        // Delegates to the shared featureChecker with the "material" key.
        return featureChecker.check(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    // PlaylistAdapter.TrackClickListener implementation

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions such as RecyclerView.NO_POSITION, which is -1, are ignored; any other
        // tapped row starts playing through playTrack.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Each entry uses its action as the group id and the row position as the item id, which is how
     * onContextItemSelected recovers both. Nothing is added for a position the playlist does not
     * consider valid.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            // Only a real item gets its title as header and the track info entry; a null item at a
            // valid index gets a generic header and no info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching setRingtone's refusal of
            // ringtones without one.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Builds the share text, for example title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)", and album "B" alone gives "Song (B)". A linkable item appends its uri after a space.
     * With no title, the uri is used instead. With neither, the result is "".
     */
    private String getNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses are only added when at least one detail exists; a bare title
                // such as "Song" stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear) details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // title is non-empty on this path, so a linkable item always gets a space before
                // its uri, e.g. title "Song" and uri "u" give "Song u".
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to string; an empty one stays empty so each
        // caller can choose its own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }


    /**
     * Needs the external storage write permission before calling setRingtone. When it is missing,
     * the request is stored in the pending fields and either a rationale dialog or the system
     * prompt follows, with the menu group 1, 2 or 3 as request code so onRequestPermissionsResult
     * can finish it. With the permission, the group is mapped to a RingtoneManager type and the
     * pending fields are cleared.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int itemId) {
        pendingRingtoneType = ringtoneType;
        pendingItemId = itemId;
        // checkSelfPermission returns PERMISSION_GRANTED, which is 0, when the permission is held,
        // so any other value means it is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // On the rationale path only OK goes on to the system prompt, using
            // pendingRingtoneType as request code; the negative button or dismissing the dialog
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio72270.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemId = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    ringtoneType);
            return;
        }
        // Group 3 maps to TYPE_ALARM, whose value is 4, which is why getRingtoneTypeName has a
        // case 4 and no case 3.
        switch (ringtoneType) {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }


    /**
     * Asks Radio72270_PlaylistManager to load the saved playlist file and passes maxAgeMillis
     * along. The outcome arrives later as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast to PlaylistManagerReceiver. Callers pass 86400000 ms, one day, or 0 when a track
     * info dialog is being restored.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72270.PlaylistManager.action.LOAD",
                null, this, Radio72270_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72270_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Called by MetadataResultListener when stream metadata arrives, or from onPrepareDialog with
     * an empty result. It clears the task and pending item at once, then swaps the dialogs through
     * the handler so the swap happens on the main thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds it again the next time it is shown.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    // A freshly shown dialog starts scrolled to the top; only a dialog rebuilt
                    // after recreation uses a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }


    private void fillTrackInfo(final AudioItem item, final AudioResult result) {
        String info;
        // The empty result is recognised by identity with AudioResult.empty(), so it is treated
        // like null and the dialog only shows the item title and description.
        if (result != null && result != AudioResult.empty()) {
            final String separator = System.getProperty("line.separator");
            // A non-empty song title is appended after two line separators, e.g. "Station", a
            // blank line, then the song title.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            // Each status, listener and bitrate figure gets its own line; a status of 0 reads as
            // offline and any other value as online.
            info = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        // Artist, album and year are emptied so the dialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * Applies the shuffle mode to the shown playlist and to the service's playlist, which may be
     * the same object, then stores the mode's enum name under PLAYLIST_MODE, which getPlaylistMode
     * reads back first. A null or empty message shows no toast, which the options menu uses.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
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
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right afterwards already
                // sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Sets the repeat mode on the service and on the shown playlist, stores its enum name under
     * REPEAT_MODE in the audio preferences and shows the message when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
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
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * by back or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this playlist. Example: another playlist playing in the service shows the play button
     * here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingThisPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * False for a null uri or one equal to lastBadHtml, in which case onPrepareDialog skips the
     * metadata fetch and opens the dialog with an empty result.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }


    /**
     * Used when the app may not change system settings. It stores the pending request and, on OK,
     * opens the system write-settings screen for this package with request code 50;
     * onActivityResult checks again and continues with setRingtoneWithPermission. Any other answer
     * drops the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemId) {
        pendingRingtoneType = ringtoneType;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                });
    }


    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service's playlist matches the shown one, the new playlist is installed directly. Otherwise
     * it is installed only when the service's playlist isSameAs the new one, after carrying over
     * the current index; any other service playlist is left untouched. With a service playlist
     * present, the service's playback state is copied onto the new playlist.
     */
    private void updatePlaylistRef(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept when its item is the one the
                    // service is on. Otherwise the service's current item is searched in the new
                    // playlist, first as an item, then by uri. Example: index 2 points elsewhere
                    // and the playing item sits at 5 in the new list, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new playlist does not accept, such as -1 when nothing was
                    // found, leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Ignores null and empty messages; the Toast is created once, lazily, and then only its text
     * changes.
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
     * A color of -1 means use the toolbar theme's primary color; without a toolbar theme the
     * previous primaryColor stays. Any other value is used directly. The play, pause and stop
     * icons are tinted with SRC_IN, which keeps their shape and replaces their color, and the
     * title and time texts take the same color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and becomes the theme's tint for it when a
        // toolbar theme exists.
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Hands the item to SetRingtoneService, which reports back with a RINGTONE_SET or ERROR
     * broadcast. It needs mounted external storage, a playlist and an item at a valid index; live
     * streams are refused, and the ringtone type also needs a phone radio. Each refusal shows a
     * long toast, naming the sound type where it applies.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage
        // takes the final toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // ringtoneType is a RingtoneManager constant here, and 1 is TYPE_RINGTONE;
                    // notification and alarm sounds are allowed without a phone radio.
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }


    /**
     * Finds the time view on first use and caches it; does nothing when the layout has no such
     * view.
     */
    private void setCurrentTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }


    /**
     * Moves the playlist to index and, only when the adapter has an item there and the service is
     * known, hands the playlist to the service and starts its play action with that index. Without
     * a bound connection it binds, and onServiceConnected then syncs the controls; otherwise they
     * are synced at once.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next syncPlayerUi write the new now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // The play intent was already started, so binding with it only restores the
                // connection; serviceBindRequested keeps onStart from binding a second time.
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }


    /**
     * Records the text in statusText even when the view is absent, so it is still saved and
     * restored with the activity.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Takes RingtoneManager type constants: TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4.
     * Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }


    /**
     * Rebuilds the playlist from the bundled resource arrays through the manager. A playlist with
     * this activity's name, id, stored shuffle mode and repeat OFF is set as the manager's current
     * playlist, then the EXPAND request carries the four resource ids and asks for a save after
     * expanding. The result returns as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and
     * both end the refresh progress shown here.
     */
    private void loadExpandedPlaylist() {
        final Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72270.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio72270_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio72270/radio_playlist_387867_389039_72270";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same id onCreate gives to a playlist built directly from
        // resources.
        builder.id = getClass().getName();
        Radio72270_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio72270_track_files);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio72270_track_titles);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio72270_track_descriptions);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio72270_track_types);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72270_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }


    /**
     * Shows the current playlist, scrolls back to the saved position and then performs any pending
     * auto-play. Only the first call creates the adapter; later calls swap its playlist. Returns
     * at once before the list view exists.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio72270));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row stored by savePlaybackState; 0 when nothing
            // was stored.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play waits for both a playlist and the service. Example: autoPlayIndex 3 with the
        // service stopped plays track 3; with the service paused on this same playlist the request
        // is dropped without playing.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }


    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the scroll position and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Precedence: the stored PLAYLIST_MODE, then the shown playlist's mode, then the service's,
     * then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final String savedMode = preferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (mode == null) {
            if (playlist != null) {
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
     * Writes the first fully visible row, with -1 becoming 0 when no row is fully visible, plus
     * the playlist's playback state name and current index. Nothing is written before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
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
     * True only while the service is known and holds a playlist that isSameAs the shown one; most
     * updates driven by the service are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * From API 23 changing system settings needs a separate grant checked with
     * Settings.System.canWrite; older versions have no such runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, a device without
     * a phone radio, counts as none.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Shows refresh progress by expanding the refresh item's action view. Before that item exists
     * it sets progressRunning instead, and onCreateOptionsMenu calls back here once the item is
     * found; after expanding, progressRunning is false so the menu does not expand it again.
     */
    private void updateRefreshItem() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressRunning = startWhenReady;
    }


    /**
     * Collapses the refresh action view when present and clears progressRunning, so a later menu
     * rebuild shows no progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }


    /**
     * Brings title, time and buttons up to date from the service, but only when the service is on
     * this playlist; a service busy with another playlist leaves the controls as they are.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the callback first keeps a single update chain; otherwise each sync
                    // would add another once-a-second repost.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * Publishes the shown playlist as the manager's current playlist before starting SAVE, since
     * the intent itself carries only the file name; the PLAYLIST_SAVED broadcast that follows is
     * ignored.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72270.PlaylistManager.action.SAVE",
                null, this, Radio72270_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72270_playlist.json");
        Radio72270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. When the
     * grant is now present and a request is pending, the storage permission step follows;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemId != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemId);
                }
            } else {
                // didn't get permission
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handles the player buttons. Play, pause and stop go to the service as action intents;
     * previous and next go to the service only when it is on this playlist and otherwise just move
     * the selection in the shown list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this playlist to the service, so pressing play while the
                    // service holds another playlist switches it to this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // With no playlist the index sent is 0.
                    final int currentIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without service playback on this playlist the selection moves locally, and
                    // all rows are redrawn so the highlight follows.
                    if (playlist != null) {
                        playlist.previous();
                        // force refresh
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // force refresh
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                final Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The switch starts from the playlist's current mode and moves to the next one.
                final Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Example: ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast, and
                // ALL_TRACKS returns to OFF.
                switch (currentMode) {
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
    }


    /**
     * Dispatches on the group id of the chosen entry, using the item id as the track position.
     * Groups that break out of the switch still reach the final return true, so only unknown
     * groups and id -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu. -1 means no position and
        // goes to the superclass.
        final int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6: // track info
                    if (playlist != null) {
                        // The item is kept in pendingTrackItem and dialog 3 is shown;
                        // onPrepareDialog then starts the fetch that suits it.
                        final AudioItem menuItem = playlist.getItem(menuItemId);
                        if (menuItem != null) {
                            menuItem.type.isLiveStream();
                            pendingTrackItem = menuItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 1: // ringtone
                    // Ringtone, notification and alarm share one path: without the system-settings
                    // grant the user is first sent to grant it, and with it the storage permission
                    // step follows.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, menuItemId);
                        } else {
                            requestWriteSettingsPermission(1, menuItemId);
                        }
                        return true;
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, menuItemId);
                        } else {
                            requestWriteSettingsPermission(2, menuItemId);
                        }
                        return true;
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, menuItemId);
                        } else {
                            requestWriteSettingsPermission(3, menuItemId);
                        }
                        return true;
                    }
                    break;
                case 4: { // share
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(menuItemId);
                            if (selectedItem != null) {
                                String nowPlayingText = getNowPlayingText(selectedItem);
                                // An item with neither title nor uri gives an empty text.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, themeColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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
                case 11: // download, then play
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuItemId);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the play and reload intents stay distinct from each other and from
                            // earlier ones; with flags 0 an equal earlier PendingIntent would
                            // otherwise be reused with its old extras.
                            final int msgTag = IdGenerator.next();

                            final Playlist playlist_ = playlist;
                            final String title_ = selectedItem.title;

                            // The play intent is handed to the cache service with the download, so
                            // it carries what AudioService needs to find the playlist without this
                            // activity: track index, player type, playlist id, manager prefix,
                            // optional title and a PendingIntent that reloads the playlist file.
                            final Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", menuItemId);
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                            if (playlist_ != null) {
                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID",
                                        playlist_.id);
                            }

                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio72270_PlaylistManager.getPrefix());

                            if (title_ != null && !title_.isEmpty()) {
                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", title_);
                            }

                            final Intent loadIntent = Radio72270_PlaylistManager.createLoadIntent(
                                    this, "Radio72270_playlist.json");
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            final PendingIntent playPendingIntent = PendingIntent.getService(this, msgTag,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent carrying the autoplay flag
                                // and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI",
                                            selectedItem.uri);
                                    downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // A null PendingIntent gets an error toast but still counts as
                            // handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuItemId);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            // Same route as above but with autoplay false and no play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(menuItemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15: // play
                    // Both play groups start the chosen row through playTrack.
                    playTrack(menuItemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: // pause
                    // Pause and stop only act when the chosen row is the service's current track
                    // in this playlist; otherwise they fall through to the final return true.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                        return true;
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                        return true;
                    }
                    break;
                case 18:
                    // For the service's current track in this playlist, playback stops first, then
                    // the item's cached size is reset to 0; other rows only get the size reset,
                    // which needs the bound cache service. The list is redrawn after either.
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(menuItemId), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(menuItemId), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19: // delete downloaded file
                    // Deleting goes straight to a bound cache service, or out as a DELETE intent
                    // carrying the item uri.
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuItemId);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent(
                                        "com.renlavik.radioetnoromania.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }


    /**
     * Builds the controls and list, restores the saved dialog and status fields, decides on
     * auto-play and starts getting the playlist from the manager or directly from the resource
     * arrays. Binding is left to onStart, so the playlist can exist before the service connects
     * and auto-play waits for both.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72270_activity_title);

        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the IDs from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            // The controls layout is inflated into the stub at runtime; the stub is hidden when
            // nothing comes back.
            final View controlsView = controlsStub.inflate();
            if (controlsView == null) {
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Only looked up while still -1.
        if (themeColor == -1) {
            themeColor = AppLabels.getLabelId(this);
        }


        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys match onSaveInstanceState, including the LastBad7Html spelling; a restored
            // pending item records that a fetch was in progress when the activity was torn down.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // The saved title is written to the view at once, before any service connection.
            if (statusText != null) setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Defaults to -1 when the extra is absent, meaning no track was asked for.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is armed only on a first creation, not after recreation and not when opened
        // from the notification, so a rotation or a return from the notification does not
        // auto-play again.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // With the manager idle, the activity decides now how to get its playlist; otherwise a
        // load or expansion already running will report through PlaylistManagerReceiver.
        final boolean isManagerReady = !Radio72270_PlaylistManager.isLoadingOrExpanding(this);
        if (isManagerReady) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72270_track_types,
                    R.array.Radio72270_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while a track info dialog is being restored, else 86400000 ms, one
                // day.
                final long maxAgeMillis = (showingTrackInfo || showTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once, with no manager round trip.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio72270/radio_playlist_387867_389039_72270";
                final Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Radio72270_track_files, R.array.Radio72270_track_titles,
                        R.array.Radio72270_track_descriptions, R.array.Radio72270_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags stand; only a first creation recomputes them from
            // the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio72270_track_types,
                        R.array.Radio72270_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in flight shows refresh progress, deferred until the menu exists.
            if (Radio72270_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Starts with opaque white; onToolbarSwatchReady may apply another color later.
        applyToolbarTheme(0xFFFFFFFF);
    }


    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
     * fetched. Both are managed dialogs: each is built here once until removeDialog discards it,
     * and onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK only clears showingTrackInfo; the dialog closes itself.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                AlertDialog dialog_ = builder.create();
                return dialog_;
            case 3: // fetching track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch with interruption, forgets the pending item and
                // discards the dialog; nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }


    /**
     * Keeps the share action as an always-shown icon when shareMenuVisible is true and removes it
     * otherwise. The refresh item stays only when needRefreshAction is set, and progress requested
     * before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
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


        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        // After the superclass's delayed ad handling, the banner is loaded into the content ad
        // layout again.
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }


    /**
     * Cancels any track info fetch, drops the pending item and clears the service reference; the
     * binding itself was already released in onStop.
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
     * Items that leave success false are passed to the superclass; the two shuffle items set their
     * mode and are passed on as well.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String shareText = "";
                // The share text prefers the service's current track: its now-playing text unless
                // that is the no_track text, then its uri when linkable. Without a track in the
                // service the shown playlist's current item is described, and with nothing at all
                // the text names the app.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasUrl()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem selectedItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(selectedItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.refresh:
                // Saving first lets refreshPlaylistView scroll back once the expanded playlist
                // arrives.
                savePlaybackState();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            default:
                success = false;
                break;
        }
        if (!success) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }


    /**
     * Saves scroll position and playback state each time the screen loses focus, which
     * refreshPlaylistView reads back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }


    /**
     * For dialog 3 it starts the fetch that fits the pending item; for dialog 2 it fills the info
     * view from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    // Streams use a metadata fetch unless their uri equals lastBadHtml, in which
                    // case the info dialog opens with just the title and description.
                    if (trackItem.type.isLiveStream()) {
                        if (hasNewHtml(trackItem.uri)) {
                            this.pendingTrackItem = trackItem;
                            final MetadataResultListener metadataListener = new MetadataResultListener(
                                    this, trackItem);
                            final MetadataFetchTask task = new MetadataFetchTask(metadataListener);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        } else {
                            showTrackInfoDialog(trackItem, AudioResult.empty());
                        }
                    } else {
                        this.pendingTrackItem = trackItem;
                        final TrackInfoLoadedCallback resultListener =
                                new TrackInfoLoadedCallback(this, trackItem);
                        // Bundled assets are opened as a file descriptor, relative to the playlist
                        // folder when one is set. Example: folder "music" and uri "a.mp3" open
                        // "music/a.mp3"; an empty folder opens "a.mp3".
                        if (trackItem.isAsset()) {
                            final AssetFetchTask task = new AssetFetchTask(resultListener);
                            trackInfoTask = task;
                            try {
                                final String uri = trackItem.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                final String fileName = (folder == null || "".equals(folder)) ?
                                        uri : folder + "/" + uri;
                                final AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoDialogRunnable(this, trackItem));
                                }
                            }
                        } else {
                            // Any other file item is fetched by HttpInfoTask from its uri.
                            final HttpInfoTask task = new HttpInfoTask(resultListener);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else {
                    // Without a pending item the progress dialog is removed and an error toast
                    // shown through TrackInfoErrorRunnable.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            case 2:
                // Each section's heading, rule and text are shown together when its field is
                // non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(R.string.track_has_no_title);
                        }
                    }

                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }


                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out,
                                // when the restored offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and mean ringtone, notification
     * and alarm. A grant calls setRingtone with the stored position; a denial or an empty result
     * does nothing. The pending request is cleared after every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }


    /**
     * Coming back from the background, an expandable playlist is fetched again: EXPANDED reruns
     * the expansion, SAVED reloads the file with a one-day max age, and other states change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        AdManager.resume();
        if (playlistExpandable) {
            final PlaylistStatus status = Radio72270_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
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
        // Set when the activity is torn down for a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Stores the pending item, the track info fields and the status and menu flags under the keys
     * onCreate reads. The dialog's scroll position is read from the live view only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds both services, registers the three local receivers and syncs the controls. The
     * bind-requested flags prevent a second bind while a first one is still outstanding.
     */
    @Override
    protected void onStart() {
        super.onStart();


        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3.
            final Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcasts from AudioService; the receiver still ignores each one unless the service is
        // on this playlist.
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.renlavik.radioetnoromania.Radio72270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renlavik.radioetnoromania.Radio72270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renlavik.radioetnoromania.Radio72270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renlavik.radioetnoromania.Radio72270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renlavik.radioetnoromania.Radio72270.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        syncPlayerUi();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sweep and then releases everything onStart took.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) &&
                (!Radio72270_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet; the flags are
        // reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        // The cached title view and seek bar are dropped so they are looked up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }


    @Override
    protected void onToolbarSwatchReady(final int colorForContent, final int colorForToolbar) {
        // A content color of -1 keeps the controls background; a toolbar color of -1 makes
        // applyToolbarTheme take the theme's primary color.
        if (colorForContent != -1) {
            toolbarColor = colorForContent;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(colorForToolbar);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }


    /**
     * Handles results from Radio72270_PlaylistManager. A loaded or expanded playlist replaces the
     * shown one with repeat OFF and the stored shuffle mode, is handed to the service through
     * updatePlaylistRef and then shown; a missing saved playlist starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // PlaylistManagerReceiver implementation

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean needRestart = false;
            if ("com.renlavik.radioetnoromania.Radio72270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needRestart is computed before playlist is replaced, so it compares the
                // service's playlist with the old one: true when the service has none or holds the
                // old one.
                needRestart = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode mode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio72270_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // Runs before refreshPlaylistView, so the auto-play check there compares
                    // against the playlist the service now holds.
                    updatePlaylistRef(playlist);
                    refreshPlaylistView();

                    // A loaded playlist is written back at once; expanded ones were requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    // A paused session of this playlist restarts the blinking time display.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.renlavik.radioetnoromania.Radio72270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand it from the bundled resources
                loadExpandedPlaylist();
            } else if ("com.renlavik.radioetnoromania.Radio72270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                needRestart = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode mode = getPlaylistMode();
                final Playlist expandedPlaylist = Radio72270_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    updatePlaylistRef(playlist);
                    refreshPlaylistView();

                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress ends whether or not an expanded playlist came back.
                hideRefreshProgress();
            } else if ("com.renlavik.radioetnoromania.Radio72270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.renlavik.radioetnoromania.Radio72270.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra(
                        "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name; of the error cases only ERROR_EXPANDING changes the UI,
                    // by ending refresh progress.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Turns AudioService broadcasts into updates of the title, time, seek bar, buttons and rows.
     * Every broadcast is dropped unless the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the STATE extra; an absent extra makes it throw
                // NullPointerException and an unknown name IllegalArgumentException.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Playing:
                        // Playing resyncs, which restarts the once-a-second updater, and ends
                        // blinking with the time left visible.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    // Stopped resets the seek bar and time to zero and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the new title, with time reset
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            final String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so each row's play state follows the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from SEEK_POSITION, 0 when absent, and always updates the
                // time text.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                } else {
                    final int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    final String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra(
                        "com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
                String displayText = null;
                // An empty text shows no_track. A non-empty text while stopped blanks the title
                // unless it already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else {
                    displayText = nowPlayingText;
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            final String noTrack = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(noTrack)) {
                                displayText = "";
                            }
                        }
                    }
                }
                setTrackTitle(displayText);
            } else if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                        "com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }


    /**
     * Background sweep that reconciles each playlist row's cache entry with the files on disk and
     * with what the audio service is doing, then redraws the list if anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {

        Radio72270 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Takes one snapshot of the playlist and the service, so replacing them on the
            // activity does not affect this run.
            final Playlist playlist_ = activity.playlist;
            boolean modified = false;
            if ((playlist_ != null) && (activity.audioCacheService != null)) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                final AudioService service = activity.audioService;
                if (service != null) {
                    final boolean samePlaylist = playlist_.isSameAs(
                            service.getPlaylist());
                    // With the service on another playlist, AudioItem.empty() is compared with
                    // each row, and the current-track updates below are skipped since samePlaylist
                    // is false.
                    final AudioItem currentItem = (samePlaylist) ?
                            service.getCurrentItem() : AudioItem.empty();
                    final int n = playlist_.size();

                    for (int i = 0; i < n; i++) {
                        // Checked for every row so onStop's cancel ends the sweep early.
                        if (isCancelled()) break;
                        final AudioItem listItem = playlist_.getItem(i);
                        if (listItem != null) {
                            final String itemUri = listItem.uri;
                            final boolean isCurrentItem = listItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A row marked cached keeps the flag only while caching is enabled
                                // and its file exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean fileOK = (cacheEnabled) && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))
                                                    .exists());
                                    if (!fileOK) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        modified = true;
                                    }
                                } else {
                                    final CacheItem.CacheState displayStatus = cacheItem.state;
                                    // A DOWNLOADED row without the cached flag gets the flag when
                                    // its file exists, or is reset to NONE when it does not;
                                    // either way the row counts as changed.
                                    if (displayStatus == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileOK = (cacheEnabled) && (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))
                                                        .exists());
                                        if (fileOK) {
                                            activity.audioCacheService.setItemFlag(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                final CacheItem.CacheState displayStatus = cacheItem.state;
                                // QUEUED rows start downloading when auto-download is on and the
                                // item is downloadable and not a live stream; PLAYING or STREAMING
                                // rows that are not the service's current track become STOPPED.
                                if (autoDownload && displayStatus == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(listItem.uri);
                                    }
                                } else if ((displayStatus == CacheItem.CacheState.PLAYING) ||
                                        (displayStatus == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track's state then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged when stopped.
                            if (samePlaylist && (isCurrentItem)) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and play states are left as
                    // they are.
                    final int n = playlist_.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) break;
                        final AudioItem listItem = playlist_.getItem(i);
                        if (listItem != null) {
                            final String itemUri = listItem.uri;
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean fileOK = (cacheEnabled) && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))
                                                    .exists());
                                    if (!fileOK) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        modified = true;
                                    }
                                } else {
                                    final CacheItem.CacheState displayStatus = cacheItem.state;
                                    if (displayStatus == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileOK = (cacheEnabled) && (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))
                                                        .exists());
                                        if (fileOK) {
                                            activity.audioCacheService.setItemFlag(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws the list only when the sweep changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final boolean modified = (Boolean) result;
            if ((!isCancelled()) && (modified)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Delivers a metadata fetch result for one item back to the activity that started it.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Radio72270 radio;
    final AudioItem item;

    MetadataResultListener(Radio72270 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
	radio.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String resultTitleOrError, int trackId) {
	// For trackId -3 or -1 the given string is kept in lastBadHtml, so hasNewHtml blocks further
	// fetches for a uri equal to it; other codes change nothing.
	switch (trackId) {
	    case -3:
	    case -1:
		radio.lastBadHtml = resultTitleOrError;
		break;
	}
    }
}

/**
 * Posted to the activity's handler; removes the progress dialog and shows a long error toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio72270 radio;

    TrackInfoErrorRunnable(Radio72270 radio) {
	this.radio = radio;
    }

    @Override
    final public void run() {
	radio.removeDialog(3);
	Toast.makeText(radio, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
    }
}

/**
 * Receives tag info for a file item, fills the track info fields and swaps the progress dialog for
 * the info dialog. A null trackInfo leaves artist, album and year empty, so those sections are
 * hidden.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio72270 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio72270 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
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
	// The pending item is dropped after the fields are set.
	radio.pendingTrackItem = null;
	// Dialog 2 then reads the fields just set in onPrepareDialog.
	radio.showDialog(2);
    }
}
}
