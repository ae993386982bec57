/*
 * Plays a radio playlist on one screen: a RecyclerView of tracks, play, pause and stop buttons, a
 * title and time label, and per-track context actions. Playback runs in AudioService and downloads
 * in AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop releases them again. The `playlist` field is either built from resource arrays or
 * handed over by Radio72272_PlaylistManager through a static slot and a broadcast, then pushed to
 * the service by updateServicePlaylist. Most user actions become Intents sent to a service. Track
 * info runs a background lookup behind dialog 3 and shows its result in dialog 2.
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

public class Radio72272 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Starts as (int) 0xFFFFFFFF, which is -1, so the check in onCreate replaces it with
     * AppLabels.getLabelId. The result is later passed to AppLabels.getLabel for the share-text
     * fallback.
     */
    int defaultColor;
    private int toolbarColor;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) that is waiting on a permission or
     * write-settings round trip. -1 means nothing is pending, and it is reset to -1 after every
     * outcome, including a cancel.
     */
    private int pendingRequestCode;
    /**
     * Track position paired with pendingRequestCode. onRequestPermissionsResult and
     * onActivityResult read it to know which track to use once access is granted.
     */
    private int pendingItemIndex;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state, and the receivers compare
     * it with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private PlayerType playerType;
    /**
     * The screen's own list. It may be a different object from the service's playlist, so isSameAs
     * decides whether the service is playing this list. When the two match, onServiceConnected
     * swaps in the service's instance so both share one current index.
     */
    private Playlist playlist;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track arrays are expanded by the playlist manager. In that case the list is
     * loaded, saved and refreshed through the manager instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * from a configuration-change retain until the next pause.
     */
    private boolean retainedForConfigChange;
    private CacheLoader cacheSession;
    /**
     * audioBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
     * set as soon as bindService is called, so onStop unbinds even when the connection never
     * arrived.
     */
    private boolean audioBound;
    private boolean bindRequested;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    /**
     * This pair mirrors audioBound and bindRequested for the cache service, with the same unbind
     * rule in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * A new task is started on each cache-service connection and cancelled in onStop;
     * onPostExecute checks isCancelled, so a late result does not redraw a stopped screen.
     */
    private PlaybackCacheTask cacheTask;
    /**
     * URI of the last live stream whose metadata lookup failed. isNewHtml rejects it, so a repeat
     * request shows empty info without a network call. Being volatile, a write made on another
     * thread is seen by the UI thread.
     */
    private volatile String lastBadHtml;
    /**
     * The info* fields hold what dialog 2 displays. onPrepareDialog reads them, and they pass
     * through instance state so a recreated dialog can be refilled.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;
    /**
     * Item whose info is being fetched; it is non-null while a lookup is in flight. It is saved as
     * a parcelable, and onCreate treats its presence like an open info dialog when it chooses the
     * playlist max age.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Root of dialog 2's layout. It is inflated in onCreateDialog, filled in onPrepareDialog, and
     * read in onSaveInstanceState for the scroll offset.
     */
    private View infoView;
    /**
     * The refresh menu item. It is null before the menu exists or when refreshNeeded caused the
     * item to be removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before refreshItem exists. onCreateOptionsMenu then expands
     * the item, so a refresh started early still shows its progress view.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * Track position from the launching Intent's AutoPlayTrack extra, or -1. It takes priority
     * over autoPlayPending, which starts track 0.
     */
    private int autoPlayTrack;
    /**
     * True only on a fresh launch that was not opened from a notification. It is consumed once, by
     * updatePlaylistView or by onServiceConnected.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;
    /**
     * Color set by applyThemeColors and used to tint the controls and text. It starts at a fixed
     * value, which stays in place when no toolbar theme is found.
     */
    private int accentColor;
    private int themeColor;

    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    /**
     * Visibility phase of the blinking time label, flipped on each blinker tick.
     */
    private boolean blinkOn;

    /**
     * Drives the blink while playback is paused. onServiceConnected, the Paused broadcast and
     * playlist loads start it; the Stopped, Preparing and Playing cases stop it and force the
     * label visible.
     */
    private BlinkTimer blinker;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity. Lookup results are posted through it before they touch dialogs.
     */
    private final Handler mainHandler;
    /**
     * Reused by showToast, so rapid mode changes update one toast instead of queuing several.
     */
    private Toast toast;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Feature flags for the context menu: the ringtone, notification and alarm entries are off and
     * share is on. Each handler checks its flag again before acting.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * A one-second position refresh that reposts itself; its body decides when the chain ends.
     */
    private Runnable progressUpdater;

    /**
     * Sets the initial values and builds the two service connections and two runnables. No views
     * exist yet, so everything that touches views looks them up later.
     */
    public Radio72272() {
        super();
        defaultColor = (int) 0xFFFFFFFF;
        // -1 in both pending fields means no ringtone request is waiting.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        accentColor = (int) 0xDFFFFFFF;
        themeColor = (int) 0xDFFFFFFF;
        audioBound = false;
        bindRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareVisible = true;
        blinkOn = false;
        mainHandler = new Handler();
        lastRotation = -1;
        // -1 means the launching Intent asked for no auto-play track.
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {
            // Runs on each binding. The UI is synced first, then the screen's and the service's
            // playlists are reconciled: an empty service receives ours, and a matching service
            // list replaces ours so both share one object. Pending auto-play is handled last.
            @Override
            public final void onServiceConnected(ComponentName component, IBinder binder) {
                // The service instance comes from the binder's serviceRef. If that yields null,
                // audioService stays null and the checks below skip their work.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                audioBound = true;
                // Called before the playlists are reconciled; it acts only if the service already
                // plays a list that isSameAs this screen's.
                syncPlaybackUi();
                // A paused session on this playlist restarts the blinking time label, as the
                // Paused broadcast would.
                if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // If the service has no list or an empty one, it receives ours and its
                    // auto-play is turned off.
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the lists match, ours is replaced by the service's instance and the
                        // adapter is pointed at it. Index changes made by either side are then
                        // seen by both.
                        boolean b = playlist.isSameAs(p);
                        if (b) {
                            playlist = p;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                            if (pa != null) {
                                pa.setPlaylist(p);
                            }
                        }
                    }
                    // A pending auto-play is honoured here because playTrack needs audioService.
                    // Both flags are cleared so the track starts only once.
                    // As in updatePlaylistView, auto-play never interrupts playback.
                    boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(p));
                    // Example of idle: a stopped service gives true, and a service paused on a
                    // different list gives true. A playing service, or one paused on this list,
                    // gives false and the request is dropped. With autoPlayTrack 2 and a stopped
                    // service, track 2 plays and then both flags clear.
                    if (autoPlayTrack >= 0) {
                        if (idle) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (idle) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName component) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                audioBound = false;
            }
        };
        cacheBound = false;
        cacheService = null;
        cacheConnection = new ServiceConnection() {
            // Each connection first makes the two cache calls, then runs a fresh
            // PlaybackCacheTask, so the rows reflect the cache as of this bind.
            @Override
            public final void onServiceConnected(ComponentName component, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                cacheService.switchCache("audio_cache.dat");
                cacheService.requestLoad("Radio72272_cache.dat");
                // Bring the rows' cache states in line with the cache.
                cacheTask = new PlaybackCacheTask();
                // The task reads playlist, audioService and cacheService through this reference,
                // so the reference must be set before execute.
                cacheTask.activity = Radio72272.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName component) {
                // cacheSession is dropped along with the binding; cacheService keeps its last
                // reference.
                cacheBound = false;
                cacheSession = null;
            }
        };
        // Toggles the elapsed time text while playback is paused
        blinker = new BlinkTimer(new Runnable() {
            // Each tick shows the label when blinkOn is true and hides it otherwise, then flips
            // the phase, giving one visible and one hidden tick per cycle. Nothing happens before
            // timeView has been looked up.
            @Override
            public final void run() {
                if (timeView != null) {
                    timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
        // Refreshes the position once a second while playing
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Both paths do the same work. With a seek bar, the progress and label are set and
                // the next run is posted on the seek bar; without one, only the label is set and
                // the run is posted on timeView. A position of -1 shows "0:00". The chain reposts
                // only while isPlaying is true, so a pause or stop ends it.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds "radio_event" from a fixed word.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored before playTrack, such as the -1 RecyclerView reports for a
     * row with no adapter position.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        String event = getEventName();
        String param = getActivityTitleForAnalytics();
    }

    /**
     * Menu item ids carry the track position and group ids carry the action, which
     * onContextItemSelected switches on. An invalid position adds nothing. A null item still gets
     * the feature entries but no info entry. The ringtone entry also needs a phone radio, per
     * hasPhoneService.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72272_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Code 50 is the one requestWriteSettingsPermission uses for the system settings page.
     * resultCode is not used; the permission is checked again directly. If access was granted and
     * a request is pending, the flow moves on to the storage permission with the remembered group
     * and track. Otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Buttons map to service actions sent with startService. Play first hands the service this
     * playlist, so the index extra refers to it. Prev and next act on the service only when it
     * plays this list. Otherwise they move the local selection and redraw, without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int i = view.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, the index extra falls back to 0.
                intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                startService(intent);
                String event = getEventName();
                String param = getActivityTitleForAnalytics();
            }
        } else {
            // Pause and stop only send Intents; the buttons are updated by the STATE_CHANGED
            // handler, not here.
            if (i == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else {
                if (i == R.id.stop) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (i == R.id.prev) {
                        if (isPlaylistActive()) {
                            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                        } else {
                            // With no service on this list, only the local selection moves. The
                            // redraw shows it, and a later Play starts from it.
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter a = recyclerView.getAdapter();
                                if (a != null) {
                                    a.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (i == R.id.next) {
                            if (isPlaylistActive()) {
                                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter a = recyclerView.getAdapter();
                                    if (a != null) {
                                        a.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (i == R.id.indicator_shuffle) {
                                // Any mode other than SEQUENTIAL counts as on, so toggling from it
                                // goes to SEQUENTIAL.
                                Playlist.ShuffleMode m = getPlaybackMode();
                                if (m == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                } else {
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            } else {
                                if (i == R.id.indicator_repeat) {
                                    // Each tap moves on from the playlist's current mode.
                                    Playlist.RepeatMode m = playlist != null && playlist.repeatMode != null
                                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                    // Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                                    // again. Each step updates the service, the playlist and the
                                    // saved preference through setRepeatMode.
                                    switch (m) {
                                        default:
                                            break;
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
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id is the track position set by onCreateTrackContextMenu, and the group selects the
     * action. An id of -1 and unknown groups go to super. Every handled group returns true, even
     * when its checks left nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default:
                return super.onContextItemSelected(menuItem);

            // Download only. Downloadable, non-live items go to the bound cache service. If it is
            // not bound, they go to a started AudioCacheService with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(item.uri);
                            break;
                        } else {
                            Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", item.uri);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; this group has no Intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Download then play. A PendingIntent that starts AudioService on this track is built
            // first, then handed to the download as its play target.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two separate IdGenerator codes keep the play and load PendingIntents
                        // distinct. PendingIntents that differ only in their extras are treated as
                        // the same one.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String name = item.title;
                        Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio72272_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            intent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", name);
                        }
                        // The play Intent also carries a PendingIntent that loads
                        // Radio72272_playlist.json through the playlist manager, together with the
                        // playlist id and the manager prefix.
                        Intent loadIntent = Radio72272_PlaylistManager.createLoadIntent(this, "Radio72272_playlist.json");
                        PendingIntent pendingLoad = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // Without a play target, the download is not started and a toast reports
                        // it.
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, playIntent);
                        } else {
                            intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", item.uri);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Both play groups start the track the same way a row tap does.
            case 14:
            case 15:
                playTrack(index);
                String event = getEventName();
                String param = getActivityTitleForAnalytics();
                break;

            // Deleting goes to the bound cache service, or otherwise to a started
            // AudioCacheService with the DELETE action.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                            break;
                        }
                        Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
                break;

            // Pause applies only when the service plays this list and the chosen row is its
            // current index; otherwise nothing happens.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean b = playlist.isSameAs(p);
                    boolean c = playlist.isCurrentIndex(index);
                    if (b && c) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stop uses the same guard as pause.
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean b = playlist.isSameAs(p);
                    boolean c = playlist.isCurrentIndex(index);
                    if (b && c) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Example: if row 3 is the current track of this list, playback stops and its cached
            // size is set to 0. If row 3 is not current and the cache is bound, only the size is
            // reset. The list is redrawn only when one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean b = playlist.isSameAs(p);
                    boolean c = playlist.isCurrentIndex(index);
                    boolean needsUpdate = false;
                    if (b && c) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(index), 0);
                        }
                        needsUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(index), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Ringtone-type groups. With WRITE_SETTINGS access, the flow goes straight to the
            // storage permission; without it, the settings page is opened first. The group number
            // travels as the request code and is mapped to a RingtoneManager type later.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Share builds its text from the chosen track. An empty description falls back to
            // listening_to with the app label.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String nowPlaying = describeTrack(track);
                            if (nowPlaying.length() == 0) {
                                String appName = AppLabels.getLabel(this, defaultColor);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    }
                }
                break;

            // Opens the progress dialog; onPrepareDialog for id 3 then starts the lookup for
            // trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * The order matters. Controls are inflated and wired, the list is set up, saved state is
     * restored and the auto-play flags are read from the Intent. Only then is the playlist built
     * or requested, because updatePlaylistView needs recyclerView and the flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio72272_activity_title);

        // The control bar is inflated from radio_controls into the stub. NO_ID keeps the inflated
        // root's own layout id instead of the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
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
        // setHasFixedSize lets the list skip a relayout when adapter changes do not alter the
        // view's size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True on first creation, because the constructor sets defaultColor to -1.
        if (defaultColor == -1) {
            defaultColor = AppLabels.getLabelId(this);
        }

        // Local flag that is true if the info dialog was showing or a lookup was in flight.
        // Together with the field, it decides the playlist max age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores whether the refresh progress view was pending and whether the menu keeps
            // the refresh item.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // An explicit AutoPlayTrack extra wins over the default of track 0. Opening from a
            // notification or restoring saved state disables the default.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, expandable arrays are loaded from the saved file, and plain
        // arrays are built here at once. While the manager is busy, nothing is requested, because
        // its broadcast will deliver the list.
        if (!Radio72272_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72272_track_types, R.array.Radio72272_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 0;
                // Example: a fresh start with no info dialog passes 86400000, which is 24 hours in
                // milliseconds. A restore with the dialog open or a lookup pending passes 0.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // The expander gets the same name, source and id as in refreshPlaylist. Repeat is
                // forced to OFF and shuffle comes from getPlaybackMode.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                String file = "Radio72272/radio_playlist_387867_389039_72272";
                pe.name = file;
                pe = pe.addTracks(this, R.array.Radio72272_track_files, R.array.Radio72272_track_titles, R.array.Radio72272_track_descriptions, R.array.Radio72272_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode mode = getPlaybackMode();
                pe.shuffleMode = mode;
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                pe.repeatMode = repeat;
                String cls = getClass().getName();
                pe.id = cls;
                playlist = pe.build();
                updatePlaylistView();
            }
        } else  {
            // On a fresh create the flags are recomputed here; on a restore they came from the
            // bundle. If an expand is in progress, the progress view is shown now.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio72272_track_types, R.array.Radio72272_track_files);
            }
            if (Radio72272_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Object service = getSystemService(Context.WINDOW_SERVICE);
        WindowManager windowManager = (WindowManager)service;
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to use the toolbar theme's primary color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info. Dialog 3 is an indeterminate progress dialog shown while the
     * lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            default:
                return super.onCreateDialog(i);

            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the saved state stops asking for
                // the dialog once it is dismissed.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds a fresh one. If no task is running, a cancel does none of this.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }
    }

    /**
     * Share is pinned to the toolbar when shareVisible is set, and removed otherwise. Refresh
     * stays only when refreshNeeded is set. If a refresh started before this menu existed,
     * progressPending replays its progress view now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the item and service references before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items set result, and the rest go to super. The shuffle entries change the mode
     * without a toast and leave result false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                String empty = null;
                setShuffleMode(shuffle, empty);
                break;

            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                empty = null;
                setShuffleMode(shuffle, empty);
                break;

            // The repeat entries need a playlist. Without one, result stays false and super
            // handles the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    empty = null;
                    setRepeatMode(repeat, empty);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    empty = null;
                    setRepeatMode(repeat, empty);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    empty = null;
                    setRepeatMode(repeat, empty);
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // The scroll position is saved before expanding, so updatePlaylistView can scroll back
            // when the new list arrives.
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                String event = getEventName();
                String param = getActivityTitleForAnalytics();
                result = true;
                break;

            // The share text is the service's now-playing text wrapped in listening_to, unless it
            // is empty or the no_track string, followed by the current item's URI when it has one.
            // Example: "Song" with URI "u" gives listening_to("Song") plus " u". Without a service
            // track, the local current item is described. An empty result falls back to the app
            // label.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null) {
                        if (nowPlaying.length() > 0) {
                            if (!nowPlaying.equals(getString(R.string.no_track))) {
                                nowPlaying = getString(R.string.listening_to, nowPlaying);
                            } else {
                                nowPlaying = "";
                            }
                        } else {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = "";
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeTrack(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String appName = AppLabels.getLabel(this, defaultColor);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                result = true;
                break;

        }

        if (!result) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll row and track state on every pause. retainedForConfigChange is reset so it
     * reflects only a retain that follows this pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    /**
     * Dialog 2 is filled from the info* fields; dialog 3 starts the lookup that will fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are applied only while showingTrackInfo is set and the layout has been
            // inflated.
            if (showingTrackInfo && infoView != null) {
                TextView infoTV;
                View headerView;
                View capView;
                String content;

                // The title falls back to track_has_no_title when it is empty.
                infoTV = (TextView) infoView.findViewById(R.id.title_text);
                if (infoTV != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        content = infoTitle;
                    } else {
                        content = getString(R.string.track_has_no_title);
                    }
                    infoTV.setText(content);
                }

                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, rule and text only when its value is non-empty. Otherwise all three
                // are set to GONE, so no empty heading remains.
                headerView = infoView.findViewById(R.id.artist_heading);
                capView = infoView.findViewById(R.id.artist_line);
                infoTV = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (capView != null) {
                        capView.setVisibility(View.VISIBLE);
                    }
                    if (infoTV != null) {
                        infoTV.setText(infoArtist);
                        infoTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (capView != null) {
                        capView.setVisibility(View.GONE);
                    }
                    if (infoTV != null) {
                        infoTV.setVisibility(View.GONE);
                    }
                }

                headerView = infoView.findViewById(R.id.album_heading);
                capView = infoView.findViewById(R.id.album_line);
                infoTV = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (capView != null) {
                        capView.setVisibility(View.VISIBLE);
                    }
                    if (infoTV != null) {
                        infoTV.setText(infoAlbum);
                        infoTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (capView != null) {
                        capView.setVisibility(View.GONE);
                    }
                    if (infoTV != null) {
                        infoTV.setVisibility(View.GONE);
                    }
                }

                headerView = infoView.findViewById(R.id.year_heading);
                capView = infoView.findViewById(R.id.year_line);
                infoTV = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (capView != null) {
                        capView.setVisibility(View.VISIBLE);
                    }
                    if (infoTV != null) {
                        infoTV.setText(infoYear);
                        infoTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (capView != null) {
                        capView.setVisibility(View.GONE);
                    }
                    if (infoTV != null) {
                        infoTV.setVisibility(View.GONE);
                    }
                }

                headerView = infoView.findViewById(R.id.shoutcast_heading);
                capView = infoView.findViewById(R.id.shoutcast_line);
                infoTV = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (capView != null) {
                        capView.setVisibility(View.VISIBLE);
                    }
                    if (infoTV != null) {
                        infoTV.setText(infoShoutcast);
                        infoTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (capView != null) {
                        capView.setVisibility(View.GONE);
                    }
                    if (infoTV != null) {
                        infoTV.setVisibility(View.GONE);
                    }
                }

                headerView = infoView.findViewById(R.id.description_heading);
                capView = infoView.findViewById(R.id.description_line);
                infoTV = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (capView != null) {
                        capView.setVisibility(View.VISIBLE);
                    }
                    if (infoTV != null) {
                        infoTV.setText(infoDescription);
                        infoTV.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted Runnable, because the ScrollView
                        // has no content height until the new text is laid out.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (capView != null) {
                        capView.setVisibility(View.GONE);
                    }
                    if (infoTV != null) {
                        infoTV.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // There are three lookup paths. Live streams query stream metadata unless the URI is
            // the last failure. Assets are read through their file descriptor. Anything else is
            // fetched over HTTP. Each path ends in showTrackInfo or shows dialog 2 directly.
            final AudioItem track = trackInfoItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // Example: if lastBadHtml equals this URI, the dialog shows the title and
                    // description at once, with empty stream details.
                    if (isNewHtml(track.uri)) {
                        trackInfoItem = track;
                        MetadataFetchTask.ResultListener streamListener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(AudioResult metadata) {
                                // A null or empty (failed) result marks the URI as bad, so later
                                // requests skip the network.
                                if (metadata == null || metadata == AudioResult.empty()) {
                                    lastBadHtml = track.uri;
                                    metadata = AudioResult.empty();
                                }
                                showTrackInfo(track, metadata);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[] { track.uri });
                        return;
                    }
                    showTrackInfo(track, AudioResult.empty());
                    return;
                }
                trackInfoItem = track;
                // The dialog work is posted to mainHandler, which keeps it on the UI thread
                // whichever thread delivers the tags. The title falls back to the playlist title
                // when the tags have none, and the description comes from the playlist item.
                TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        infoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    infoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : track.title;
                                    infoAlbum = tags != null ? tags.album : "";
                                    infoArtist = tags != null ? tags.artist : "";
                                    infoYear = tags != null ? tags.year : "";
                                    infoShoutcast = "";
                                    infoDescription = track.description;
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (track.isAsset()) {
                    AssetFetchTask assetTask = new AssetFetchTask(tagListener);
                    infoTask = assetTask;
                    try {
                        String path = track.uri;
                        // Assets are opened relative to the playlist folder when one is set. For
                        // example, folder "Radio72272" and URI "a.mp3" open "Radio72272/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException ie) {
                        // A missing asset still ends in the info dialog, showing only the title
                        // and description.
                        ie.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(track, AudioResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are neither live streams nor assets go to HttpInfoTask with their
                // URI, using the same tag callback.
                HttpInfoTask httpTask = new HttpInfoTask(tagListener);
                infoTask = httpTask;
                httpTask.execute(new String[] { track.uri });
                return;
            }
            // With no item to look up, the progress dialog is removed and an error toast is shown.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Radio72272.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the context-menu groups, mapped to the RingtoneManager
     * ringtone, notification and alarm types. The pending pair is cleared afterwards for every
     * code, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * After a restart, an expandable list is refreshed according to the manager's last status.
     * EXPANDED expands the arrays again, and SAVED reloads the file with a 24-hour max age. Any
     * other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        AdManager.resume();
        if (playlistExpandable) {
            PlaylistStatus status = Radio72272_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view at save time. The other info fields are
     * saved as they stand, even when no dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View sv = infoView.findViewById(R.id.scrollview);
            if (sv != null) {
                infoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The flag pairs stop a second bind or registration if onStart runs again before onStop.
     * syncPlaybackUi does nothing while audioService is null, and onServiceConnected syncs again
     * once the service is bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    /**
     * Teardown mirrors onStart. The list is saved only when it is expandable and the manager is
     * not already saving or expanding. View references are dropped so they are looked up again,
     * and the refresh view is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio72272_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means no swatch, and the control bar background then stays unchanged. The vibrant swatch
     * goes to applyThemeColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int vibrantSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantSwatch);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Before API level M, no WRITE_SETTINGS grant is needed, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Otherwise PHONE_TYPE_NONE, as on a
     * device with no cellular radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        int type = tm.getPhoneType();
        if (type != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Accepts the RingtoneManager type values 1, 2 and 4 (ringtone, notification, alarm); anything
     * else throws. Callers must therefore map menu groups first, as requestRingtonePermission does
     * when it turns group 3 into 4.
     */
    private String getRingtoneTypeLabel(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Starts the manager's LOAD action for the saved JSON, with maxage as the maximum-age extra.
     * The outcome arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which the
     * receiver answers with refreshPlaylist.
     */
    private void loadPlaylist(long maxage) {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72272.PlaylistManager.action.LOAD", null, this, Radio72272_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72272_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }

    /**
     * A bare playlist with this screen's name, id and modes is placed in the manager's static slot
     * before the EXPAND Intent starts. The Intent carries the four resource array ids and asks for
     * a save afterwards. The progress view stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72272.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72272_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio72272/radio_playlist_387867_389039_72272";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio72272_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72272_track_files);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72272_track_titles);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72272_track_descriptions);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72272_track_types);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72272_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter, scrolls to the row saved by savePlaybackState, then handles
     * auto-play once the service is bound. With no service, no flag is consumed, so
     * onServiceConnected can still act on them.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72272);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // The scroll position defaults to row 0 when nothing was saved.
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean same = playlist.isSameAs(p);
                // Example: with the service stopped and autoPlayTrack 4, track 4 plays. With the
                // service playing, nothing plays, but autoPlayTrack still drops to -1.
                // autoPlayPending is cleared on both branches.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist p = audioService.getPlaylist();
                boolean same = playlist.isSameAs(p);
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands a reloaded playlist to the service, keeping the track it is playing selected
    private void updateServicePlaylist(Playlist updatedPlaylist) {
        // If the service already has a list, the update is handed over only when the service is on
        // the screen's list or on the same list as the update; otherwise the method returns early.
        // A service with no list receives the update directly.
        if (audioService != null && updatedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(updatedPlaylist)) {
                        return;
                    }
                    // The current index is kept if its item is still what the service plays.
                    // Otherwise the service's item is found in the update, first by identity and
                    // then by URI. Example: if the service plays URI "u", now at position 5, the
                    // current index becomes 5. A miss leaves the update's own index.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = updatedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = updatedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(index)) {
                        updatedPlaylist.setCurrentIndex(index);
                    }
                }
                // The update takes the service's playback state, which savePlaybackState later
                // writes out.
                updatedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Example: with lastBadHtml "u", isNewHtml("u") is false and isNewHtml("v") is true. A null
     * URI is never new.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            if (html.equals(lastBadHtml)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the lookup fields at once, then builds dialog 2 on the main thread. A non-empty
     * stream result adds the song title after two line separators, plus a block of status,
     * listener and bitrate lines. An empty result leaves only the title and description.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult info) {
        infoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shout;
                    // AudioResult.empty() is compared by identity, so only that shared instance
                    // counts as the empty result.
                    if (info != null && info != AudioResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        String extra = info.getSongTitle();
                        if (extra.length() > 0) {
                            infoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // A nonzero status is shown as online.
                        boolean online = info.status != 0;
                        int id = R.string.metadata_status_offline;
                        if (online) {
                            id = R.string.metadata_status_online;
                        }
                        // One line each for status, current and unique listeners, peak, maximum
                        // and bitrate, joined with the platform line separator.
                        shout = getString(id) + nl
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                        shout = "";
                    }
                    infoShoutcast = shout;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. A back-press
     * cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener confirmHandler, DialogInterface.OnCancelListener
            dialogIntr) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, confirmHandler).setNegativeButton(android.R.string.cancel, confirmHandler).setOnCancelListener(dialogIntr).create().show();
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio for the ringtone type only. Each failed check shows its own toast.
     * When all pass, SetRingtoneService does the work with the item, folder and type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem playlistItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    playlistItem = playlist.getItem(trackIndex);
                }
                if (playlistItem != null) {
                    // Live streams cannot be set; the toast names the requested type through
                    // getRingtoneTypeLabel.
                    if (playlistItem.type.isLiveStream()) {
                        String ringtoneFile = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, ringtoneFile, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without a phone radio; only type 1
                    // needs one.
                    if (hasPhoneService() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String ringtoneFile = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
        Toast.makeText(this, ringtoneFile, Toast.LENGTH_LONG).show();
    }

    /**
     * Records the request first. If not granted and a rationale is due, a confirm dialog appears
     * whose OK asks the system. If not granted otherwise, the system is asked directly. If
     * granted, group 1, 2 or 3 maps to type 1, 2 or 4 for setRingtone. The ask paths leave the
     * pair pending for onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String confirmMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative one,
                        // matching DialogInterface's button constants.
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case -1:
                                String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                ActivityCompat.requestPermissions(Radio72272.this, new String[] { permission }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(confirmMessage, confirmHandler, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            String[] permissions = { permission };
            ActivityCompat.requestPermissions(this, permissions, requestCode);
            return;
        }
        int type = 0;
        switch (requestCode) {
            case 1:
                type = 1;
                setRingtone(itemIndex, type);
                break;
            case 2:
                type = 2;
                setRingtone(itemIndex, type);
                break;
            case 3:
                type = 4;
                setRingtone(itemIndex, type);
                break;
        }
        // The direct path clears the pair itself, because no callback follows.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * This screen's store for PLAYLIST_MODE and REPEAT_MODE. It is separate from getPreferences,
     * which holds the list position and track state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences sp = getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
        return sp;
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        // The saved choice comes first, then the screen's playlist, then the service.
        SharedPreferences prefs = getPrefs();
        // A stored value must be a ShuffleMode constant name, since valueOf is applied to it.
        // setShuffleMode writes mode.name(), so the values it stores read back.
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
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
     * Example: if the first fully visible row is 7 and the current track is 2, listIndex 7 and
     * currentTrack 2 are committed. A row of -1, when none is fully visible, becomes 0. Nothing is
     * written before layoutManager exists.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", listIndex);
                    // playerState and currentTrack are written only when a playlist exists.
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        spe.putString("playerState", state.name());
                        listIndex = playlist.getCurrentIndex();
                        spe.putInt("currentTrack", listIndex);
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * The gate for most service-driven UI: it is true only when both objects exist and the
     * service's list isSameAs this screen's.
     */
    private boolean isPlaylistActive() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            if (playlist.isSameAs(p)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Pause is shown only while this screen's list is playing; otherwise play is shown, so play
     * returns whenever another list is active.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both the screen's and the service's playlist objects are updated, since they may differ, and
     * the mode is saved. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than a field write, and the name is
     * saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The single Toast is created once, and later calls replace its text.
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
     * Records the pending pair, then asks for confirmation. OK opens the system write-settings
     * page for this package with request code 50, and onActivityResult resumes the flow from
     * there. Negative or cancel clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String confirmMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(confirmMessage, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records
     * progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean mustSetPending = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            mustSetPending = true;
        }
        progressPending = mustSetPending;
    }

    /**
     * Collapses the item if present and clears the pending flag in either case.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Acts only while the service plays this screen's list. The title is refreshed only when
     * titleView is null, as it is after playTrack or onStop. Any running updater is removed before
     * reposting, so only one chain runs at a time.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int ms = audioService.getPosition();
                if (ms != -1) {
                    String timeText = TimeFormatter.format(ms);
                    setTimeText(timeText);
                } else {
                    setTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * The text is remembered for instance state even before the view has been found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        String formatted = timeText;
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(formatted);
        }
    }

    /**
     * The local index moves first, so the service receives a list already on the chosen track. The
     * item check goes through the adapter, so nothing plays before an adapter exists. titleView is
     * nulled so syncPlaybackUi loads the new title. An unbound service is bound with the same play
     * Intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem player = adapter != null ? adapter.getItem(index) : null;
        if (player != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * The list is placed in the manager's static slot before the SAVE Intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72272.PlaylistManager.action.SAVE", null, this, Radio72272_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72272_playlist.json");
        Radio72272_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds share text. Example: title "Song", artist "A", year "1999" and a shareable URI "u"
     * give "Song (A, 1999) u", wrapped in listening_to. Without a title, the URI alone is used;
     * without either, the text is empty.
     */
    private String describeTrack(AudioItem track) {
        String name = "";
        StringBuilder b;

        if (track != null) {
            String relativePath;
            relativePath = track.title;
            if (relativePath != null && relativePath.length() > 0) {
                String title, artistTitle, albumTitle, yearTitle;

                title = relativePath;
                artistTitle = track.artist;
                albumTitle = track.album;
                yearTitle = track.year;

                boolean hasArtist = artistTitle != null && artistTitle.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = yearTitle != null && yearTitle.length() > 0;

                // With none of artist, album or year present, the plain title is kept.
                if ((!hasArtist && !hasAlbum && !hasYear)) {
                    // Nothing to do
                } else {
                    b = new StringBuilder();
                    b.append(title);
                    b.append(" (");
                    boolean first = true;
                    if (hasArtist) {
                        b.append(artistTitle);
                        first = false;
                    }
                    if (hasAlbum) {
                        if (!first) {
                            b.append(", ");
                        }
                        b.append(albumTitle);
                        first = false;
                    }
                    if (hasYear) {
                        if (!first) {
                            b.append(", ");
                        }
                        b.append(yearTitle);
                    }
                    b.append(")");
                    title = b.toString();
                }
                // The URI is appended only when hasUrl is true, after a single space.
                if (track.hasUrl()) {
                    b = new StringBuilder();
                    if (title.length() > 0) {
                        b.append(title);
                        b.append(" ");
                    }
                    relativePath = track.uri;
                    b.append(relativePath);
                    title = b.toString();
                }
                name = title;
            } else {
                relativePath = track.uri;
                if (relativePath != null && relativePath.length() > 0) {
                    relativePath = track.uri;
                    name = relativePath;
                }
            }
        }
        // The empty string is returned unwrapped, so callers can test its length for their own
        // fallback.
        return name.length() > 0 ? getString(R.string.listening_to, name) : "";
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
     * Every broadcast is ignored unless the service plays this screen's list. A state change
     * updates the buttons, blink and title, then redraws the rows. A position broadcast updates
     * the time and seek bar, a text broadcast sets the title, and an ERROR shows its message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String stateString;
            int position;
            AudioService.PlaybackState state;
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(intentAction)) {
                stateString = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name, since valueOf is applied
                // to it.
                state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeText = "0:00";
                        setTimeText(timeText);
                        break;

                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The seek bar is updated only after an earlier Stopped state has looked it up;
                // otherwise only the time label changes.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeCodeText = TimeFormatter.format(position);
                    setTimeText(timeCodeText);
                } else {
                    position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    String timeCodeText = TimeFormatter.format(position);
                    setTimeText(timeCodeText);
                }
            } else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped is blanked, unless the title already shows no_track.
                String nowPlaying = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.renlavik.radioetnoromania.broadcast.ERROR".equals(intentAction)) {
                // The error message replaces the title; a TRACK_CHANGED broadcast takes no action
                // here.
                String errorInfo = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                if (errorInfo != null) {
                    setTrackTitle(errorInfo);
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
     * Applies the manager's results. A loaded or expanded list replaces the screen's list, with
     * repeat OFF and the saved shuffle mode, is handed to the service and is redrawn. A failed
     * load falls back to expanding the arrays. Among the error statuses, only ERROR_EXPANDING
     * collapses the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replacePlaylistImmediately = false;
                // Checked before `playlist` is replaced: the service adopts the new list directly
                // only if it has none or was on the old screen list.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        replacePlaylistImmediately = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist updated = Radio72272_PlaylistManager.getLoadedPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updatePlaylistView();
                    // The loaded list is saved again once it carries these modes.
                    savePlaylist();
                    if (replacePlaylistImmediately) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            } else if ("com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
                return;
            } else if ("com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylistImmediately = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        replacePlaylistImmediately = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist updatedPlaylist = Radio72272_PlaylistManager.getLoadedPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updatePlaylistView();
                    // There is no save here, because refreshPlaylist asked the manager to save
                    // after expanding.
                    if (replacePlaylistImmediately) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            } else if (!"com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renlavik.radioetnoromania.Radio72272.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, since valueOf is
                // applied to it.
                String status = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Example: -1 takes the toolbar theme's primary color, while a swatch value is used as given.
     * Without a toolbar theme, -1 keeps the previous accentColor. The same color tints play,
     * pause, stop, the title and the time label.
     */
    private void applyThemeColors(int newColor) {
        ImageView btn;
        if (newColor == -1) {
            int b = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (b != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, b));
                accentColor = newColor;
            }
        } else {
            accentColor = newColor;
        }
        themeColor = accentColor;
        int b = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (b != 0) {
            themeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, b), accentColor);
        }
        btn = (ImageView)findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        btn = (ImageView)findViewById(R.id.stop);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class PlaybackCacheTask extends AsyncTask {
        /**
         * Set by the creator before execute. The task reads the activity's playlist and services
         * from its background thread.
         */
        Radio72272 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Each track with a downloaded entry is reconciled with its file: a cached flag
            // without an existing file is cleared, and a DOWNLOADED entry either gets the flag or
            // is reset to NONE. With a player, queued items may start downloading, stale PLAYING
            // or STREAMING marks become STOPPED, and the current track is marked. The result
            // reports whether anything changed.
            boolean updatedStatus = false;
            Playlist taskPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            if (taskPlaylist != null && activity.cacheService != null) {
                // With offline caching off, no file counts as present, so every cached flag met
                // below is cleared.
                boolean offlineEnabled = CacheSettings.isCacheEnabled();
                boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    boolean playlistCurrent = taskPlaylist.isSameAs(player.getPlaylist());
                    AudioItem currentItem = playlistCurrent ? player.getCurrentItem() : AudioItem.empty();
                    int length = taskPlaylist.size();
                    // The loop checks isCancelled on every track, so the cancel in onStop ends it
                    // early.
                    for (int index = 0; index < length && !isCancelled(); ++index) {
                        AudioItem track = taskPlaylist.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            boolean playing = track.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                if (item.cached) {
                                    boolean fileExists = false;
                                    if (offlineEnabled && activity.cacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0
                                                && new File(activity.cacheService.getItemPath(item.fileName)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updatedStatus = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (offlineEnabled && activity.cacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0
                                                && new File(activity.cacheService.getItemPath(item.fileName)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updatedStatus = true;
                                }
                                CacheItem.CacheState itemState = item.state;
                                // Queued entries are downloaded only when auto-download is on, and
                                // only for downloadable, non-live tracks.
                                if (preloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(track.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing becomes STOPPED.
                                    if (!playlistCurrent || !playing) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updatedStatus = true;
                                    }
                                }
                            }
                            // The current track's mark follows the player. Playing gives STREAMING
                            // or PLAYING depending on isStreaming, and paused gives PAUSED; any
                            // other state leaves the mark alone.
                            if (playlistCurrent && playing) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        updatedStatus = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        updatedStatus = true;
                                    }
                                } else if (player.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updatedStatus = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file checks run.
                    int length = taskPlaylist.size();
                    for (int index = 0; index < length && !isCancelled(); ++index) {
                        AudioItem currentItem = taskPlaylist.getItem(index);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                if (item.cached) {
                                    boolean fileExists = false;
                                    if (offlineEnabled && activity.cacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0
                                                && new File(activity.cacheService.getItemPath(item.fileName)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updatedStatus = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (offlineEnabled && activity.cacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0
                                                && new File(activity.cacheService.getItemPath(item.fileName)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updatedStatus = true;
                                }
                            }
                        }
                    }
                }
            } else if (taskPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            Boolean result = new Boolean(updatedStatus);
            return result;
        }

        @Override
        protected final void onPostExecute(Object updated) {
            // The rows are redrawn only when something changed, the task was not cancelled and the
            // list still exists.
            boolean updatedStatus = ((Boolean) updated).booleanValue();
            if (!isCancelled() && updatedStatus && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

/**
 * Forwards a stream metadata result to showTrackInfo. On an error, codes -1 and -3 record the URL
 * in lastBadHtml so isNewHtml skips it next time; the other codes are ignored.
 */
final class TrackFetchListener implements MetadataFetchTask.ResultListener {
    @Override
    public final void onResult(AudioResult pResult) {
        radio.showTrackInfo(item, pResult);
    }

    TrackFetchListener(Radio72272 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    final Radio72272 radio;
    final AudioItem item;

    @Override
    public final void onError(String pHtml, int pCode) {
        switch (pCode) {
        default:
            break;

        case -2:
        case -4:
        case -5:
            break;

        case -3:
        case -1:
            radio.lastBadHtml = pHtml;
            break;
        }
    }
}

/**
 * Closes the progress dialog and shows dialog 2 with only the item's title and description,
 * clearing the lookup fields first.
 */
final class TrackInfoFallback implements Runnable {

    final Radio72272 radio;
    final AudioItem item;

    TrackInfoFallback(Radio72272 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        // The lookup is let go here before the fields are set. Only the scroll position is reset
        // after they are assigned.
        radio.trackInfoItem = null;
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.infoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
}
