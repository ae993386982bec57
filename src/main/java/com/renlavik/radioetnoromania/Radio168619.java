/*
 * Drives a radio station screen. It lists the station's tracks in a RecyclerView and binds to
 * AudioService for playback, mirroring the service's state in the play, pause, time and title
 * views. It also lets the user share a track, view its info, or set it as a ringtone, notification
 * or alarm sound. The playlist is built straight from resource arrays, or, when it is expandable,
 * loaded or expanded by Radio168619_PlaylistManager, which reports back through local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist and hands to the service.
 * AudioServiceReceiver applies playback broadcasts only while the service is playing this
 * activity's playlist. onStart binds the service and registers the three receivers, and onStop
 * undoes both; permission flows keep the chosen action and track in pending fields until the
 * system answers.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio168619 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent is available.
     */
    private static ThemeChecker parentChecker = new ThemeChecker();

    /**
     * Stays -1 until onCreate resolves it through AppLabels; both share paths use it to build the
     * fallback text from the station label.
     */
    int stationId = -1;

    /**
     * A track url for which live metadata is not fetched again: onPrepareDialog compares against
     * it through isDifferentFromLastHtml and shows empty info instead. It survives recreation
     * under the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for a track as "title (artist, album, year)", leaving out empty parts
     * and the parentheses when all three are empty. The url is appended when the track asks for
     * it, and the url alone is used when there is no title. For example, title "Song", no artist,
     * album "LP", year "1999" gives "Song (LP, 1999)", while title "Song" with only artist "A"
     * gives "Song (A)". A non-empty result is wrapped by the listening_to format string; a null
     * track, or one with neither title nor url, gives "".
     */
    private String getNowPlayingText(AudioItem track) {
        String text = "";
        // A null track yields "", so callers never receive null.
        if (track == null) {
            return text;
        }
        if (track.title != null && track.title.length() > 0) {
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // With no artist, album and year are joined by ", ". With an artist, each present part
            // follows it after ", ", so artist "A" and year "1999" with no album give "A, 1999".
            if (hasArtist || hasAlbum || hasYear) {
                text = text + track.title + " (";
                if (!hasArtist) {
                    if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                } else {
                    text = text + artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                }
                text = text + ")";
            } else {
                text = text + track.title;
            }
            // The url is separated from the title part by one space, and only when the title part
            // is non-empty.
            if (track.hasUrl()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                return getString(R.string.listening_to, text + track.uri);
            }
            return getString(R.string.listening_to, text);
        } else if (track.uri != null && track.uri.length() > 0) {
            text = track.uri;
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private static boolean flag = true;
    /**
     * -1 in both fields means no permission request is pending. Otherwise they hold the menu
     * action (1 ringtone, 2 notification, 3 alarm) and the playlist index, to be used once the
     * system answers.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. If the permission is
     * already granted, the action runs at once; otherwise the type doubles as the request code so
     * onRequestPermissionsResult can finish it. The pending fields are stored first, because the
     * positive button and the result callback read them later.
     */
    private void checkStoragePermission(final int type, final int item) {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = item;
        // 0 is PERMISSION_GRANTED, so this branch runs only when storage access is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the user confirms through a dialog
            // before the real request. Declining or cancelling clears the pending pair so a later
            // result cannot act on a stale item.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case -2: // BUTTON_NEGATIVE
                                                Radio168619.this.pendingPermissionType = -1;
                                                Radio168619.this.pendingPermissionItem = -1;
                                                break;
                                            case -1: // BUTTON_POSITIVE
                                                // The pending type is reused as the request code, so
                                                // onRequestPermissionsResult receives 1, 2 or 3 and
                                                // maps it to a ringtone kind.
                                                ActivityCompat.requestPermissions(Radio168619.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio168619.this.pendingPermissionType);
                                                break;
                                            default:
                                                Radio168619.this.pendingPermissionType = -1;
                                                Radio168619.this.pendingPermissionItem = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Radio168619.this.pendingPermissionType = -1;
                                        Radio168619.this.pendingPermissionItem = -1;
                                    }
                                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Menu actions 1, 2 and 3 map to the RingtoneManager kinds 1 (ringtone), 2
            // (notification) and 4 (alarm); an unknown type runs nothing.
            switch (type) {
                case 1:
                    setRingtoneFromTrack(item, 1);
                    break;
                case 2:
                    setRingtoneFromTrack(item, 2);
                    break;
                case 3:
                    setRingtoneFromTrack(item, 4);
                    break;
            }
            // The request has been served synchronously, so nothing remains pending.
            this.pendingPermissionType = -1;
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Last swatch colour from onToolbarSwatchReady, applied as the controls background.
     */
    private int toolbarSwatchColor;

    /**
     * Last text put in the title view. It is saved in the bundle, restored in onCreate, and
     * compared with the no_track string before playback broadcasts clear the title.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * Tracks the player binding. serviceBound turns true only once onServiceConnected runs, while
     * bindRequested marks a bind already in flight so onStart and playTrackAt do not bind twice;
     * onStop resets both.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Every receiver in this class is registered with this local manager, so only in-process
     * broadcasts reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist shown in the list. When the service already holds a matching playlist, this
     * field is replaced by the service's own object so both share the current index and state.
     */
    private Playlist playlist;

    private CacheLoader cacheSyncHelper;
    /**
     * Cancelled and cleared in onStop if set.
     */
    private CacheSyncTask metadataTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Whether the track list comes from the playlist manager, decided by Playlist.isExpandable in
     * onCreate and kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * needRefreshAction keeps the refresh item in the options menu. progressWhenReady records that
     * the refresh animation was requested before that menu item existed, so onCreateOptionsMenu
     * can start it then.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private boolean retainingInstance;

    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; the refresh animation
     * helpers check it before use.
     */
    private MenuItem refreshMenuItem;

    private View trackInfoView;
    /**
     * Content of the track info dialog, kept in fields so onPrepareDialog can rebuild the dialog
     * and onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel listener reset it.
     */
    boolean showingTrackInfo;

    /**
     * The track whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo" so a
     * recreated activity still knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info loader; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it on completion.
     */
    TrackInfoTask trackInfoLoader;

    private int displayRotation = -1;

    /**
     * Created with the activity, so posted runnables such as the one in showTrackInfo run on the
     * thread that built the activity even when a loader calls back from elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshed from PodcastPreferences each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private boolean trackInfoBlinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible, giving the blinking clock shown
     * while playback is paused. stopBlinking always leaves the view visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(trackInfoBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                trackInfoBlinkVisible = !trackInfoBlinkVisible;
            }
        }
    });
    /**
     * Receives the bound AudioService. It refreshes the controls, then either gives an empty
     * service this playlist or adopts the service's playlist when it matches, so list and service
     * share one object. It then serves any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio168619.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio168619.this.serviceBound = true;
            Radio168619.this.refreshPlaybackUi();
            // A paused player is shown with the blinking clock as soon as the connection is made,
            // not only after the next state broadcast.
            if (Radio168619.this.audioService != null && Radio168619.this.isPlayingThisPlaylist() && Radio168619.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio168619.this.startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = Radio168619.this.audioService.getPlaylist();
                // An empty service gets this playlist without starting playback, because
                // setAutoPlay(false) keeps it from playing when ready.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio168619.this.audioService.setPlaylist(Radio168619.this.playlist);
                    Radio168619.this.audioService.playerType = 3;
                    Radio168619.this.audioService.setAutoPlay(false);
                } else if (Radio168619.this.playlist.isSameAs(servicePlaylist)) {
                    Radio168619.this.playlist = servicePlaylist;
                    Radio168619.this.audioService.playerType = 3;
                    Radio168619.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio168619.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index from the launch intent takes priority over plain
                // autostart. Both flags are cleared after one use, so a later reconnect does not
                // restart playback. As in refreshPlaylistView, a track already playing is not
                // interrupted.
                boolean mayAutoPlay = Radio168619.this.audioService.isStopped() || (Radio168619.this.audioService.isPaused() && !Radio168619.this.playlist.isSameAs(Radio168619.this.audioService.getPlaylist()));
                if (Radio168619.this.autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        Radio168619.this.playTrackAt(Radio168619.this.autoPlayTrackIndex);
                    }
                    Radio168619.this.autoPlayTrackIndex = -1;
                    Radio168619.this.autoPlayOnStart = false;
                } else if (Radio168619.this.autoPlayOnStart) {
                    if (mayAutoPlay) {
                        Radio168619.this.playTrackAt(0);
                    }
                    Radio168619.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio168619.this.serviceBound = false;
        }
    };
    /**
     * Once the cache service is connected, it selects the shared cache file and asks for this
     * screen's own cache file to be loaded. Disconnection also drops cacheSyncHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio168619.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio168619.this.cacheBound = true;
            Radio168619.this.audioCacheService.switchCache("audio_cache.dat");
            Radio168619.this.audioCacheService.requestLoad("Radio168619_cache.dat");
            // Bring the rows' cache states in line with the cache.
            Radio168619.this.metadataTask = new CacheSyncTask();
            Radio168619.this.metadataTask.activity = Radio168619.this;
            Radio168619.this.metadataTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio168619.this.cacheSyncHelper = null;
        }
    };
    /**
     * Updates the seek bar and elapsed time from the service's position, then posts itself again
     * one second later for as long as the service reports playing. Each path ends once playback
     * stops, so no extra cancel step is needed when pausing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = Radio168619.this.audioService.getPosition();
                    // -1 means the service has no position; the bar still receives -1 while the
                    // text shows "0:00".
                    if (position != -1) {
                        Radio168619.this.seekBar.setProgress(position);
                        Radio168619.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio168619.this.seekBar.setProgress(position);
                        Radio168619.this.setCurrentTimeText("0:00");
                    }
                    if (Radio168619.this.audioService.isPlaying()) {
                        Radio168619.this.seekBar.postDelayed(Radio168619.this.progressRunnable, 1000L);
                        return;
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                position = Radio168619.this.audioService.getPosition();
                if (position != -1) {
                    Radio168619.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio168619.this.setCurrentTimeText("0:00");
                }
                if (Radio168619.this.audioService.isPlaying()) {
                    Radio168619.this.currentTimeView.postDelayed(Radio168619.this.progressRunnable, 1000L);
                }
            }
        }
    };
    /**
     * Each flag gates both the context-menu entry for its sound kind and the handling of that
     * entry in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * From API 23 on, changing system sounds needs the separate write-settings grant; older
     * releases have no such check, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Kept apart from the permission request codes 1 to 3, so onActivityResult can tell the return
     * from the system settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * First step of setting a sound when the write-settings grant is missing. After confirmation
     * the user is sent to the system screen for this package, and onActivityResult resumes with
     * the pending type and item.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case -2: // BUTTON_NEGATIVE
                                        Radio168619.this.pendingPermissionType = -1;
                                        Radio168619.this.pendingPermissionItem = -1;
                                        break;
                                    case -1: // BUTTON_POSITIVE
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                                        Radio168619.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                        break;
                                    default:
                                        Radio168619.this.pendingPermissionType = -1;
                                        Radio168619.this.pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio168619.this.pendingPermissionType = -1;
                                Radio168619.this.pendingPermissionItem = -1;
                            }
                        });
    }

    /**
     * One Toast object is reused, so quick repeated messages update the same toast rather than
     * stacking new ones.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Placeholder colours that applyToolbarColor replaces from the theme or a sampled colour.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * -1 means no sampled colour, so the primary colour of the toolbar_theme attribute is used
     * when that attribute resolves. The chosen colour then tints the play, pause and stop icons
     * and the title and time text.
     */
    private void applyToolbarColor(int toolbarColor) {
        int themeRes;
        if (toolbarColor != -1) {
            this.toolbarThemeColor = toolbarColor;
        } else {
            themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        this.toolbarTextColor = this.toolbarThemeColor;
        themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), this.toolbarThemeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(this.toolbarThemeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.toolbarThemeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed once, by
     * either the service connection or refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;

    @Override // com.renlavik.radioetnoromania.AndromoActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override // com.renlavik.radioetnoromania.AndromoActivity
    protected boolean isDetailActivity() {
        return false;
    }

    @Override // com.renlavik.radioetnoromania.AndromoActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts SetRingtoneService with the track, the playlist folder and the RingtoneManager kind
     * (1, 2 or 4). Each precondition that fails shows a long toast instead: mounted external
     * storage, a playlist, a valid index, a non-live track, and telephony hardware when the kind
     * is ringtone.
     */
    private void setRingtoneFromTrack(int position, int toneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem track;
            Intent intent;
            if (this.playlist != null) {
                track = null;
                if (this.playlist.isValidIndex(position)) {
                    track = this.playlist.getItem(position);
                }
                if (track != null) {
                    // A live stream has no fixed file to copy, so it is refused for every kind.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(toneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || toneType != 1) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", toneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(toneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * True unless the phone type is 0 (PHONE_TYPE_NONE); a missing TelephonyManager is also
     * treated as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Looks the view up lazily because onStop and other code may clear cached view fields; missing
     * layouts are ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the index current, hands this playlist to the service without autoplay, and sends the
     * service's play action with TRACK_INDEX. The track is looked up through the adapter, so
     * nothing is sent before the list has an adapter or when the index yields no item.
     */
    private void playTrackAt(int playlistIndex) {
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(playlistIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", playlistIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi reload the title from the
            // service, because it sets the title only while this field is null.
            trackTitleView = null;
            // Without a binding, the same play intent binds the service, and onServiceConnected
            // refreshes the UI later.
            if (serviceBound) {
                refreshPlaybackUi();
                return;
            }
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the text is kept and saved even
     * when the view is not yet found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps RingtoneManager kinds 1, 2 and 4 to their display names for error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise checks that the
     * service's path for the name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Stopping only happens while the time view is known, and the view is then forced visible so
     * blinking never leaves it hidden.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looked up lazily, and resets the time text to "0:00".
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Carries the current track position of the service's playlist over to the new playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist. With no service playlist,
        // the new one is simply installed.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // The position is transferred only when the service holds a different object that
                // matches the new playlist; otherwise only the playback state is copied.
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int oldIndex = currentPlaylist.getCurrentIndex();
                    // The service playlist's current index is trusted only when its item is the
                    // track the service is actually on. Otherwise the track is searched in the new
                    // playlist, first as an item and then by url, and -1 results when it is
                    // missing.
                    if (oldIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(oldIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            oldIndex = newPlaylist.indexOf(currentTrack);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index that is invalid for the new playlist, such as -1, leaves its
                    // current index untouched.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Copies the service's Playing, Paused or other state onto the new playlist so the
                // list shows the right indicator at once.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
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
            if (!"com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Always evaluates to "radio_event".
     */
    private static String getBroadcastEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Mirrors AudioService broadcasts in the title, time, seek bar and play/pause views. Every
     * action is ignored unless the service's playlist matches this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(actionName)) {
                    String stateName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                    intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a null or unknown state name, so the service must
                    // always send a valid PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            // Preparing resets the clock to "0:00" and shows the pause button
                            // while the stream starts.
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared on stop unless it already shows the no_track
                            // text, so that message survives stopping.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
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
                    // Every state change redraws the whole list so per-row play indicators follow
                    // the new state.
                    RecyclerView.Adapter recyclerAdapter = Radio168619.this.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                    return;
                }

                int position;
                // The position extra defaults to 0 when absent; the seek bar is updated only if it
                // is currently known.
                if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(actionName)) {
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                        return;
                    }
                    position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                    String nowPlayingText = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text is replaced by no_track. A non-empty one arriving
                    // while the service is stopped is blanked instead, unless the title already
                    // shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(actionName)
                        && "com.renlavik.radioetnoromania.broadcast.ERROR".equals(actionName)) {
                    String errorMessage = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies results of the playlist manager. A loaded or expanded playlist replaces the current
     * one and is passed to the service, a missing saved file triggers an expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            boolean syncWithService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            if ("com.renlavik.radioetnoromania.Radio168619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Evaluated before the playlist is replaced, because it must compare the service
                // against the old playlist. If the service had none, or was using the old one, it
                // receives the new one.
                syncWithService = Radio168619.this.audioService != null && (Radio168619.this.audioService.getPlaylist() == null || Radio168619.this.audioService.getPlaylist().isSameAs(Radio168619.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio168619.this.getPlaylistShuffleMode();
                // A null result leaves the current playlist and views untouched.
                newPlaylist = Radio168619_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio168619.this.syncPlaylistWithService(playlist);
                    Radio168619.this.refreshPlaylistView();
                    // A freshly loaded playlist is written back through the manager; expanded ones
                    // are not, because expandPlaylist already asks the manager to save after
                    // expanding.
                    Radio168619.this.savePlaylistFile();
                    if (syncWithService) {
                        Radio168619.this.audioService.setPlaylist(Radio168619.this.playlist);
                        Radio168619.this.audioService.playerType = 3;
                    }
                    Radio168619.this.refreshPlaybackUi();
                    // As in the service connection, a paused player restarts the blinking clock
                    // after the swap.
                    if (Radio168619.this.audioService != null && Radio168619.this.isPlayingThisPlaylist() && Radio168619.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio168619.this.startBlinking();
                    }
                }
            } else if ("com.renlavik.radioetnoromania.Radio168619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // No saved playlist file could be loaded, so the playlist is rebuilt from the
                // resource arrays.
                Radio168619.this.expandPlaylist();
            } else if ("com.renlavik.radioetnoromania.Radio168619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                syncWithService = Radio168619.this.audioService != null && (Radio168619.this.audioService.getPlaylist() == null || Radio168619.this.audioService.getPlaylist().isSameAs(Radio168619.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio168619.this.getPlaylistShuffleMode();
                newPlaylist = Radio168619_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio168619.this.syncPlaylistWithService(playlist);
                    Radio168619.this.refreshPlaylistView();
                    if (syncWithService) {
                        Radio168619.this.audioService.setPlaylist(Radio168619.this.playlist);
                        Radio168619.this.audioService.playerType = 3;
                    }
                }
                // Runs even when getCurrentPlaylist returns null, so the refresh spinner always ends
                // once the expansion finishes.
                Radio168619.this.stopRefreshAnimation();
            } else if (!"com.renlavik.radioetnoromania.Radio168619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)
                    && "com.renlavik.radioetnoromania.Radio168619.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                String statusValue = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    switch (PlaylistStatus.valueOf(statusValue)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio168619.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load "Radio168619_playlist.json"; maxAgeMillis is passed through as
     * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168619.PlaylistManager.action.LOAD", null, this, Radio168619_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168619_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The caller gets
     * an answer through PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168619.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168619_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio168619/radio_playlist_387867_389039_168619";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The skeleton playlist carrying key, source, modes and owner is handed over statically
        // before the service starts, so the manager can fill it from the arrays named in the
        // intent.
        Radio168619_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168619_track_files);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168619_track_titles);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168619_track_descriptions);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168619_track_types);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168619_playlist.json");
        // The manager also writes the expanded result to the same json file, so the next start can
        // load it instead of expanding again.
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to the
     * "listIndex" saved by savePlaylistState and serves a pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio168619));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // This is the activity's own preference file, the same one savePlaylistState writes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay waits for both a playlist and a bound service. Otherwise the flags stay set
            // for onServiceConnected to handle.
            if (playlist != null && audioService != null) {
                boolean sameAsService;
                if (autoPlayTrackIndex >= 0) {
                    sameAsService = playlist.isSameAs(audioService.getPlaylist());
                    // Starts playback only when the service is stopped, or is paused on a
                    // different playlist, so a track already playing is not interrupted. The
                    // request is consumed either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (!autoPlayOnStart) {
                    return;
                } else {
                    sameAsService = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                        playTrackAt(0);
                    }
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * The adapter may report a negative index when no row applies; that is ignored.
     */
    @Override
    public void onTrackClick(int playlistIndex) {
        if (playlistIndex < 0) {
            return;
        }
        playTrackAt(playlistIndex);
        getBroadcastEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each item's id is the playlist index and its group selects the
     * action read back in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. An invalid index yields an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem track = this.playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneFromTrack.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the player buttons, plus the shuffle and repeat indicators when they are wired to
     * this listener. Play, pause and stop go to the service as start-service actions; prev and
     * next only move the local cursor when the service is not playing this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Playback resumes at the playlist's current index, or at 0 when there is no
                // playlist.
                intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                startService(intent);
                getBroadcastEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, it moves to the previous track itself;
            // otherwise only the highlighted row changes.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistShuffleMode
            // returns, and shows a toast naming the new mode.
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeatMode) {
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

    /**
     * Inflates the radio controls, wires the buttons and the list, restores dialog and title state
     * from the bundle, then chooses how to get the playlist. Expandable playlists come from the
     * manager; other playlists are built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio168619_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id set in their own layout.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = AppLabels.getLabelId(this);
        }
        boolean restoringTrackInfo;
        // Track-info data and flags come back under the same keys onSaveInstanceState writes. A
        // pending "GettingTrackInfo" item counts as showing info, for the load age chosen below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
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
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 when the launch intent has no "AutoPlayTrack" extra.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autostart only for a fresh launch; recreation or opening from the notification must not
        // restart playback.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager still has work pending, no new load is started: the pending result
        // will arrive as a broadcast, and only the expandable flags and spinner are restored.
        if (!Radio168619_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio168619_track_types, R.array.Radio168619_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to 86400000 ms (one day) old is accepted on a normal start.
                // When the info dialog was showing or loading, 0 is passed instead.
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the list fills without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio168619/radio_playlist_387867_389039_168619";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio168619_track_files,
                        R.array.Radio168619_track_titles, R.array.Radio168619_track_descriptions, R.array.Radio168619_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags already came from the bundle; only a fresh start computes
            // them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio168619_track_types, R.array.Radio168619_track_files);
            }
            if (Radio168619_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 means there is no sampled colour yet, so theme colours are used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar rather than in the
                // overflow.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested earlier,
        // while the item did not yet exist, is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the playlist index set in onCreateTrackContextMenu, and the group id selects
     * the action. Id -1 and unknown groups go to the base class; every handled group returns true
     * even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int playlistIndex = menuItem.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        AudioItem track;
        int group = menuItem.getGroupId();
        switch (group) {
            case 1:
                // Sound actions first need the write-settings grant, then storage access; a
                // disabled kind does nothing.
                if (!ringtoneEnabled) {
                    break;
                } else if (canWriteSettings()) {
                    checkStoragePermission(1, playlistIndex);
                    break;
                } else {
                    requestWriteSettingsPermission(1, playlistIndex);
                    break;
                }
            case 2:
                if (!notificationEnabled) {
                    break;
                } else if (canWriteSettings()) {
                    checkStoragePermission(2, playlistIndex);
                    break;
                } else {
                    requestWriteSettingsPermission(2, playlistIndex);
                    break;
                }
            case 3:
                if (!alarmEnabled) {
                    break;
                } else if (canWriteSettings()) {
                    checkStoragePermission(3, playlistIndex);
                    break;
                } else {
                    requestWriteSettingsPermission(3, playlistIndex);
                    break;
                }
            // Shares the track's now-playing text, or "listening to" plus the station label when
            // that text is empty. Missing playlist or item shows a toast instead.
            case 4:
                if (shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(playlistIndex);
                        if (currentItem != null) {
                            String trackTitle = getNowPlayingText(currentItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, stationId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            // Stores the track and opens the progress dialog. onPrepareDialog(3) then starts the
            // right loader, and its result opens dialog 2.
            case 6:
                if (this.playlist != null) {
                    track = this.playlist.getItem(playlistIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        this.pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a downloadable, non-live track and plays it when the download ends. The
            // play intent and the playlist reload intent are wrapped as PendingIntents with fresh
            // IdGenerator request codes, so earlier ones are not reused.
            case 11:
                if (this.playlist != null) {
                    track = this.playlist.getItem(playlistIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist playlistCopy = this.playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio168619_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio168619_PlaylistManager.createLoadIntent(this, "Radio168619_playlist.json");
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the same request travels as a DOWNLOAD intent to
                                // AudioCacheService.
                                this.audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getBroadcastEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a download without autoplay, through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    track = this.playlist.getItem(playlistIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(track.uri);
                            break;
                        }
                        intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", track.uri);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                        startService(intent);
                        break;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    track = this.playlist.getItem(playlistIndex);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                        break;
                    }
                }
                break;
            // Both groups simply play the chosen track, like a tap on the row.
            case 14:
            case 15:
                playTrackAt(playlistIndex);
                getBroadcastEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the service plays this playlist and the index
            // is playable.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets playback when the service plays this playlist, and sets the cached size for
            // the track's url to 0 whenever the cache service is bound. Rows are redrawn only if
            // something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(playlistIndex), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getItemUri(playlistIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    track = this.playlist.getItem(playlistIndex);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(track.uri);
                            break;
                        }
                        intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", track.uri);
                        startService(intent);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the first fully visible row as "listIndex" (0 when none is fully visible) together
     * with the playback state name and current index. commit writes synchronously, so values are
     * stored before onPause returns.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        prefEditor.putString("playerState", this.playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Shared file for the shuffle and repeat preferences, separate from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to both the local and the service playlist, which may be different objects,
     * then stores it as "PLAYLIST_MODE". A null or empty message skips the toast, as the
     * options-menu paths do.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String messageText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Tells the service through setRepeatMode, sets it on the local playlist and stores it as
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Both buttons share okHandler, which tells them apart by the which code (-1 positive, -2
     * negative); back or outside touches reach cancelHandler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okHandler).setNegativeButton(android.R.string.cancel, okHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * matches decides identity here, so a new but matching playlist object still counts as playing
     * this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The pause button replaces play only when the service is playing and it is this playlist. For
     * example, a different playlist playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean nowPlaying) {
        boolean showPause = nowPlaying && isPlayingThisPlaylist();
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
     * When the refresh item does not exist yet, progressWhenReady stays true so
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }

    /**
     * Always clears the deferred request, even when there is no menu item to stop.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is pulled only when the
     * cached view was cleared, and the one-second progress loop starts when playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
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
     * Called when a loader finishes. It clears the loader state, then posts to the handler to
     * dismiss the progress dialog, fill the track-info fields and show dialog 2. The artist, album
     * and year fields are always cleared here.
     */
    void showTrackInfo(AudioItem track, AudioResult trackInfo) {
        this.trackInfoLoader = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            final AudioItem audioItem = track;
            final AudioResult metadata = trackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String details;
                    String eol = System.getProperty("line.separator");
                    Radio168619.this.removeDialog(3);
                    // AudioResult.empty() is compared by reference, so only that shared empty value
                    // or null counts as having no stream data.
                    if (metadata == null || metadata == AudioResult.empty()) {
                        Radio168619.this.trackInfoTitle = audioItem.title;
                        details = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            Radio168619.this.trackInfoTitle = audioItem.title + eol + eol + metadata.getSongTitle();
                        } else {
                            Radio168619.this.trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status selects the online label. The listener counts and
                        // bitrate are formatted into lines joined by the platform line separator.
                        details = Radio168619.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + Radio168619.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + eol + Radio168619.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + eol + Radio168619.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + eol + Radio168619.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    }
                    Radio168619.this.trackInfoShoutcast = details;
                    Radio168619.this.trackInfoArtist = "";
                    Radio168619.this.trackInfoAlbum = "";
                    Radio168619.this.trackInfoYear = "";
                    Radio168619.this.trackInfoDescription = audioItem.description;
                    Radio168619.this.trackInfoScrollY = 0;
                    Radio168619.this.showingTrackInfo = true;
                    Radio168619.this.showDialog(2);
                    Radio168619.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null url, and for the url stored in lastBadHtml; every other url may be fetched.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The playlist is set on the manager before the SAVE intent starts, so the manager has it when
     * the intent is handled.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168619.PlaylistManager.action.SAVE", null, this, Radio168619_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168619_playlist.json");
        Radio168619_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while loading.
     * Both are filled or started later, in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override // android.content.DialogInterface.OnClickListener
                            public void onClick(DialogInterface dialog, int which) {
                                Radio168619.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override // android.content.DialogInterface.OnCancelListener
                            public void onCancel(DialogInterface dialog) {
                                Radio168619.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the loader and clears the
                        // pending item, so no info dialog appears afterwards.
                        if (Radio168619.this.trackInfoLoader != null) {
                            Radio168619.this.trackInfoLoader.cancel(true);
                            Radio168619.this.trackInfoLoader = null;
                            Radio168619.this.pendingTrackItem = null;
                            Radio168619.this.removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 it copies the stored fields into the layout and hides each heading, divider and
     * text whose value is empty. For dialog 3 it starts the loader that suits the track: live
     * metadata, asset file or HTTP.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = this.trackInfoTitle;
                    // A missing or empty title shows track_has_no_title instead.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                TextView artistView;
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        // Empty sections take no space in the dialog.
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // An empty description returns early, which also skips the scroll restore below.
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the dialog has laid out its
                        // content; an immediate scrollTo would apply before the text has height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // No pending track posts NoTrackHandler instead of starting a loader.
            AudioItem track = this.pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream is queried for metadata unless its url is the one recorded in
                    // lastBadHtml; in that case the dialog shows with empty info at once.
                    if (isDifferentFromLastHtml(track.uri)) {
                        this.pendingTrackItem = track;
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new LiveMetadataCallback(this, track));
                        this.trackInfoLoader = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, AudioResult.empty());
                    return;
                }
                this.pendingTrackItem = track;
                TrackInfoCallback callback = new TrackInfoCallback(this, track);
                if (track.isAsset()) {
                    AssetFetchTask assetTask = new AssetFetchTask(callback);
                    this.trackInfoLoader = assetTask;
                    try {
                        String url = track.uri;
                        String folder = this.playlist.folder;
                        // Bundled tracks are opened from assets under the playlist folder when one
                        // is set, for example "folder/track.mp3", or by the bare url otherwise.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoLoader = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new AssetErrorHandler(this, track));
                        }
                    }
                    return;
                }
                // Remote non-live tracks are read over HTTP from their url.
                HttpInfoTask httpInfoTask = new HttpInfoTask(callback);
                this.trackInfoLoader = httpInfoTask;
                httpInfoTask.execute(new String[]{track.uri});
            } else if (this.handler != null) {
                this.handler.post(new NoTrackHandler(this));
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168619_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Back from the system write-settings screen: with the grant present the flow continues to the
     * storage permission step; without it the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionItem != -1) {
                    checkStoragePermission(this.pendingPermissionType, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the shuffle, repeat, share, refresh, current-track and stop items. Only items that
     * set handled return true directly; the shuffle items and the repeat items with no playlist
     * fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                Intent shareIntent;
                String shareText = "";
                // With no track in the service, the playlist's current item is described.
                // Otherwise the service title is used, unless it is the no_track text, followed by
                // the url when the track shows it.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                // An empty result falls back to "listening to" plus the station label, so the
                // share text is never empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, stationId)});
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Saves the list position before expanding so the rebuilt list reopens at the same
            // row.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getBroadcastEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermission and map to RingtoneManager kinds 1, 2
     * and 4; a grant (result 0) sets the pending item. The pending pair is cleared whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(this.pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(this.pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(this.pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * On return to an expandable screen the playlist is refreshed by the manager's last status:
     * EXPANDED rebuilds from the arrays, SAVED reloads a file up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio168619_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
     * Stores the track-info dialog and status state under the keys onCreate reads back. The
     * dialog's current scroll position is taken from the live view so it reopens at the same
     * place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player once, guarded by both binding flags, and registers the three local
     * receivers; all of this is undone in onStop. refreshPlaybackUi then updates only if the
     * binding from an earlier start is still live.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
            this.cacheBound = true;
        }
        // Receivers are recreated on every start because onStop unregisters them and sets the
        // fields to null.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.renlavik.radioetnoromania.Radio168619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio168619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio168619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio168619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renlavik.radioetnoromania.Radio168619.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist when the manager is not running, cancels background work,
     * unbinds and unregisters. Cached views are cleared so they are looked up again after the next
     * start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio168619_PlaylistManager.isSavingOrExpanding(this)
                && !Radio168619_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // An established or requested binding is undone; bindRequested is reset as well, so the
        // next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * -1 means no swatch, in which case only the icon and text colours are updated.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int sampledToolbarColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout list = (LinearLayout) findViewById(R.id.music_controls);
            if (list != null) {
                list.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarColor(sampledToolbarColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Cancels an unfinished info loader so it cannot show a dialog on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground and onPostExecute read every value
         * through it.
         */
        Radio168619 activity;

        /**
         * Walks every playlist item known to the cache service and reconciles its status with the
         * files on disk and the player. Checks for cancellation between items, and returns whether
         * any status changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                // With a bound player, playing and streaming states are reconciled as well as
                // availability; without one only availability is checked.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as current,
                    // so no track here is treated as the current one.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached item marked available but without storage or its file
                                // is flagged unavailable.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item not yet available becomes available if its
                                    // file exists, or falls back to NONE if it does not.
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The status read here is the one fetched before the updates
                                // above; QUEUED items are queued again only while downloading is
                                // possible and the track is downloadable and not live.
                                CacheItem.CacheState status = cacheItem.state;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A track still marked PLAYING or STREAMING that is no longer
                                    // the current one is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, or PAUSED when paused. Any other service
                            // state leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only file availability is reconciled, using the same rules
                    // as the branch above.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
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
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Fills the track info fields with the tags of a recorded or bundled file and shows dialog 2 in
     * place of progress dialog 3.
     */
    static final class TrackInfoCallback implements com.renlavik.radioetnoromania.TrackInfoCallback {

        final Radio168619 radio;

        final AudioItem item;

        TrackInfoCallback(final Radio168619 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            radio.removeDialog(3);
            radio.trackInfoLoader = null;
            radio.pendingTrackItem = null;
            radio.trackInfoTitle = item.title;
            // Without tags, the fields are cleared so that an earlier track's do not show.
            radio.trackInfoArtist = info != null ? info.artist : "";
            radio.trackInfoAlbum = info != null ? info.album : "";
            radio.trackInfoYear = info != null ? info.year : "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
}
