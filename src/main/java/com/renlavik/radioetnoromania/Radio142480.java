/*
 * Shows one radio playlist as a list with play, pause and stop controls, and keeps it in step with
 * a background AudioService that does the actual playback. onCreate gets the playlist in one of
 * two ways: it builds it at once from resource arrays, or it asks the playlist manager service to
 * load or expand a saved JSON file, and that result comes back as a local broadcast that replaces
 * mPlaylist. onStart binds the audio and cache services and registers the receivers, and onStop
 * undoes all of it. The connection callbacks hand mPlaylist to the service and start any playback
 * still pending from the launch intent. Service broadcasts drive the title, time, seek bar and
 * buttons, while onContextItemSelected handles per-row actions such as track info, sharing, sound
 * settings and cache operations.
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
 * This class uses {@link Playlist} and displays it along with audio controls
 * on the screen.
 */
public class Radio142480 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean sConfigEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the activity runs under a theme
     * it recognizes as "material".
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog id does more than show a spinner: onPrepareDialog for it reads
     * mTrackInfoItem and starts the metadata lookup that later replaces it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Request codes used for permissions
    //
    // Set as ringtone / notification sound / alarm tone.
    private static final int REQUEST_CODE_EDIT_RINGTONE = 1;
    /**
     * These codes go to requestPermissions and come back in onRequestPermissionsResult, which maps
     * each one to a RingtoneManager type. They are also kept in mRequestedPermission while the
     * WRITE_SETTINGS screen is open.
     */
    private static final int REQUEST_CODE_EDIT_NOTIFICATION = 2;
    private static final int REQUEST_CODE_EDIT_ALARM = 3;

    // Context menu groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * The group id of every playlist context menu item is one of these, and onContextItemSelected
     * switches on it. The item id carries the row position instead.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Intent extra with a track index to start playing on a fresh launch. It is read only when
     * there is no saved state, and -1 means no track.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * In the shown code this is the interval at which the ap runnable reposts itself while the
     * service is playing. So the seek bar and time text refresh once per second.
     */
    private static final int BLINK_DELAY_MILLISECS = 1000;

    /**
     * Keys in the activity's own preferences file from getPreferences. That file is separate from
     * the shared file that getPrefs uses for shuffle and repeat modes.
     */
    private static final String PREF_STORE_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    // Toolbar swatch color used as background of the controls
    private int mSwatchColor;

    // Current track title
    private String mTrackTitle;

    // Currently active background audio service
    private AudioService mService;

    // Broadcast receivers for background services
    private AudioServiceReceiver mAudioReceiver;

    // Whether the cache service has been bound or not
    private boolean mIsCacheBound;
    /**
     * Set just before bindService in onStart and cleared only in onStop. Together with
     * mIsCacheBound it stops a second bind and tells onStop whether unbindService is needed.
     */
    private boolean mIsCacheBinding;

    // Currently active background cache service
    private AudioCacheService mCacheService;

    /**
     * Both receivers are registered with the local broadcast manager in onStart, then unregistered
     * and set to null in onStop, so null means not registered.
     */
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;

    // Local broadcast manager used to receive broadcasts from other components.
    private LocalBroadcastManager mBroadcastManager;

    /**
     * A new task starts each time the cache service connects. onStop cancels it, and onPostExecute
     * then skips the redraw.
     */
    private CacheSyncTask mCacheSyncTask;

    // View to display track info
    private View mTrackInfoView;

    // Holds track info
    int mTrackInfoScrollY;
    /**
     * These strings fill the track info dialog in onPrepareDialog and are written in
     * onSaveInstanceState, so a recreated activity can rebuild the same dialog content.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;

    // Item whose details are to be loaded
    AudioItem mTrackInfoItem;

    // Task for getting the details about the selected item
    TrackInfoTask mTrackInfoTask;

    /**
     * Holds the uri of the last live stream whose metadata lookup returned AudioResult.empty().
     * isNewHtml compares against it to skip a new fetch for that uri. It survives recreation under
     * the "LastBad7Html" key.
     */
    volatile String mLastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager service has to expand. It
     * decides whether onStop saves the list and whether onRestart reloads or expands it.
     */
    private boolean mPlaylistIsExpandable;

    // Indicates the need to start playback at the first track
    private boolean mShouldPlay;

    // Indicates that the activity state has been retained.
    private boolean mIsRetained;

    /**
     * Assigned in onCreate before onStart binds any service. The receivers, playTrack and the
     * connection callback call getAdapter on it afterwards.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    // Menu item for refresh operation used with progress indicator
    private MenuItem mRefreshMenuItem;

    // Indicates whether the refresh progress should be shown once the
    // refresh action is available.
    private boolean mStartProgressWhenActionReady;

    // Indicates whether the refresh menu option is needed.
    private boolean mNeedRefreshAction;

    // Indicates whether track info dialog is to be shown.
    boolean mShowingTrackInfo;

    // The playlist
    private Playlist mPlaylist;

    private CacheLoader mCacheLoader;

    /**
     * This may be null. It is looked up only in the Stopped branch of the state receiver and is
     * reset in onStop, so every time update has a second branch that works without a seek bar.
     */
    private SeekBar mSeekBar;

    // Current player position displayed beside the seek bar
    private TextView mCurrentTimeView;

    /**
     * Found lazily by setTrackTitle. refreshPlaybackUi takes the title from the service only while
     * this is null, which is why playTrack and onStop reset it.
     */
    private TextView mTrackTitleText;

    // Play, pause and stop buttons
    private ImageButton mPlayButton;
    /**
     * Looked up in onCreate and lazily again in updatePlayPauseButtons, which makes one of play
     * and pause visible and hides the other.
     */
    private ImageButton mPauseButton;
    private ImageButton mStopButton;

    // Used for sharing when no track info is available
    int mAppLabelId = -1;

    // Requested permission
    private int mRequestedPermission = -1;

    // Last selected track index in list
    private int mTrackIndex = -1;

    private PlayerType mPlaybackMode = PlayerType.STREAM;

    /**
     * Reused by showToast, so quick successive mode changes replace the text of one toast instead
     * of queueing several.
     */
    private Toast mToast = null;

    // Interface colors
    private int mControlColor = -536870913;
    /**
     * setToolbarColor derives this from the toolbar theme's tint of mControlColor. When no toolbar
     * theme resource is found, it equals mControlColor.
     */
    private int mSecondaryColor = -536870913;

    // Whether the service has been bound or not
    private boolean mIsBound = false;
    /**
     * Set before bindService in onStart and playTrack. onStop unbinds when either this flag or
     * mIsBound is set, so a bind that has not connected yet is released too.
     */
    private boolean mIsBinding = false;

    // Context menu options
    private boolean mRingtoneEnabled = false;
    private boolean mNotificationSoundEnabled = false;
    private boolean mAlarmSoundEnabled = false;
    private boolean mShareTrackEnabled = true;
    /**
     * onCreateOptionsMenu reads this to keep the share item as an always-shown toolbar action, or
     * to remove it from the menu.
     */
    private boolean mShareActionEnabled = true;

    /**
     * Each blink tick applies the current value and then flips it, so successive ticks alternate
     * between visible and invisible.
     */
    private boolean mBlinkVisible = false;

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables run on that thread's looper. showTrackInfo and onPrepareDialog post dialog changes
     * through it.
     */
    private final Handler mHandler = new Handler();

    private int mDisplayRotation = -1;

    /**
     * Track index from the AUTO_PLAY_TRACK extra, or -1 for none. Whichever of onServiceConnected
     * and refreshList first has both a playlist and a service consumes it and resets it to -1.
     */
    private int mTrackToPlay = -1;

    /**
     * Used for binding in onStart and playTrack. On connect it reaches the service through the
     * binder's reference, refreshes the controls, reconciles the two playlists, and then starts
     * any pending playback.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            mService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            mIsBound = true;
            refreshPlaybackUi();
            // A paused service found on connect gets the same blinking time text that the Paused
            // broadcast starts in the receiver.
            if (mService != null && isPlayingCurrentPlaylist() && mService.getState() == AudioService.PlaybackState.Paused) {
                if (mBlinker != null) mBlinker.start();
            }
            if (mPlaylist != null && mService != null) {
                // If the service holds a non-empty playlist that isSameAs this one, the activity
                // adopts the service's instance, so both share its current index and state. If the
                // service list is null or empty, the activity's list is handed over. A different
                // non-empty service list is left alone.
                Playlist playlist = mService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (mPlaylist.isSameAs(playlist)) {
                        mPlaylist = playlist;
                        mService.playerType = 3;
                        mService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    mService.setPlaylist(mPlaylist);
                    mService.playerType = 3;
                    mService.setAutoPlay(false);
                }
                // A track requested by the launch intent takes precedence over the plain
                // auto-start. Both flags are cleared so that refreshList does not start playback a
                // second time.
                if (mTrackToPlay >= 0) {
                    playTrack(mTrackToPlay);
                    mTrackToPlay = -1;
                    mShouldPlay = false;
                    return;
                }
                if (mShouldPlay) {
                    // playlist here is the service's list read before any setPlaylist above. Track
                    // 0 starts only if the service is stopped, or is paused on another list. For
                    // example, a service paused on this same list is not restarted.
                    if (mService.isStopped() || (mService.isPaused() && !mPlaylist.isSameAs(playlist))) {
                        playTrack(0);
                    }
                    mShouldPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here. mService keeps its last reference until onDestroy
            // clears it.
            mIsBound = false;
        }
    };

    /**
     * Bound in onStart. On connect it selects the cache file, requests this screen's cache list,
     * and starts a CacheSyncTask to align row states.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            mIsCacheBound = true;
            // switchCache is called before requestLoad, and the sync task is created only after
            // both calls return.
            mCacheService.switchCache("audio_cache.dat");
            mCacheService.requestLoad("Radio142480_cache.dat");
            // Bring the rows' cache states in line with the cache.
            mCacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, services and helpers through this reference rather than
            // through execute parameters.
            mCacheSyncTask.activity = Radio142480.this;
            mCacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            mIsCacheBound = false;
            mCacheLoader = null;
        }
    };

    // Blinks the current time text while playback is paused
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily by setCurrentTimeText and may not exist yet when the
            // timer fires.
            if (mCurrentTimeView != null) {
                mCurrentTimeView.setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    // Updates the seek bar and current time while playing
    private Runnable ap = new Runnable() {
        @Override
        public void run() {
            // Moves the seek bar and time text to the service position, with -1 shown as 0:00. It
            // reposts itself only while the service reports playing, so the loop ends by itself on
            // pause or stop.
            if (mService != null) {
                if (mSeekBar != null) {
                    final int currentPosition = mService.getPosition();
                    if (currentPosition != -1) {
                        mSeekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        mSeekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (mService.isPlaying()) {
                        // refreshPlaybackUi removes pending copies of ap before posting it again,
                        // so repeated refreshes keep a single ticker running.
                        mSeekBar.postDelayed(ap, BLINK_DELAY_MILLISECS);
                    }
                } else {
                    final int currentPosition = mService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (mService.isPlaying()) {
                        mCurrentTimeView.postDelayed(ap, BLINK_DELAY_MILLISECS);
                    }
                }
            }
        }
    };

    /**
     * A receiver for {@link SetRingtoneService} intents
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A receiver for {@link AudioService} intents
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so this screen mirrors only the
            // playback of its own list.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
                final String newValue = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws when the STATE extra is missing or is not a
                // constant name, so every STATE_CHANGED sender must include a valid state.
                switch (AudioService.PlaybackState.valueOf(newValue)) {
                case Preparing:
                    // Preparing counts as playing for the buttons, so pause shows while the track
                    // buffers. Blinking stops and the time resets to zero.
                    if (mService != null) setTrackTitle(mService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if (mBlinker != null && mCurrentTimeView != null) {
                        mBlinker.stop();
                        mCurrentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (mSeekBar != null) mSeekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // The seek bar is looked up again because onStop sets the field to null.
                    if (mSeekBar == null) {
                        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (mSeekBar != null) mSeekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (mBlinker != null && mCurrentTimeView != null) {
                        mBlinker.stop();
                        mCurrentTimeView.setVisibility(View.VISIBLE);
                    }
                    // A stopped title is blanked unless it already shows the no-track string.
                    if (mTrackTitle != null) {
                        if (!mTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                case Playing:
                    // refreshPlaybackUi also restarts the ap ticker, which stopped reposting when
                    // playback last stopped or paused.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (mBlinker != null && mCurrentTimeView != null) {
                        mBlinker.stop();
                        mCurrentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // The paused state is marked only by blinking the time text. Playing,
                    // Preparing and Stopped stop the blinker again.
                    if (mBlinker != null) mBlinker.start();
                    break;
                default:
                    break;
                }
                // Every handled state change redraws all rows, so row indicators follow the
                // service state.
                final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // A missing extra counts as position 0. The value goes through
                    // TimeFormatter.format just like getPosition does in ap.
                    final int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track string. A real text is blanked
                // while the service is stopped, unless the current title is already the no-track
                // string, which matches the Stopped branch above.
                String text = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (mService != null && mService.getState() == AudioService.PlaybackState.Stopped) {
                        if (mTrackTitle != null) {
                            if (!mTrackTitle.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title. If the message is missing, the title
                // stays as it was.
                final String newValue = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                if (newValue != null) {
                    setTrackTitle(newValue);
                }
            }
        }
    }

    /**
     * A receiver for {@link AudioCacheService} intents
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A receiver for {@link Radio142480_PlaylistManager} intents
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Load operation finished
                //
                boolean wasPlaying = false;
                // wasPlaying is true when the service has no playlist or holds one that isSameAs
                // the old mPlaylist. It is computed before mPlaylist is replaced, so the
                // comparison uses the list that was on screen.
                if (mService != null) {
                    final Playlist servicePlaylist = mService.getPlaylist();
                    wasPlaying = (servicePlaylist == null || servicePlaylist.isSameAs(mPlaylist));
                }

                // Every load resets repeat to OFF, while shuffle comes from the saved preference
                // through getPlaylistMode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode mode = getPlaylistMode();

                // The prepared playlist is provided statically, not as an
                // intent parameter
                Playlist playlist = Radio142480_PlaylistManager.getCurrentPlaylist();
                // The manager passes its result through a static slot. When that slot is null, the
                // screen, the service and the saved file all stay unchanged.
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = mode;

                    // syncServicePlaylist runs before refreshList, so the current index taken over
                    // from the service is in place when the adapter redraws.
                    syncServicePlaylist(mPlaylist);

                    refreshList();

                    savePlaylist();

                    // wasPlaying can only be true when mService was non-null above, so this
                    // dereference is reached only with a bound service.
                    if (wasPlaying) {
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (mService != null && isPlayingCurrentPlaylist()) {
                        if (mService.getState() == AudioService.PlaybackState.Paused) {
                            if (mBlinker != null) mBlinker.start();
                        }
                    }
                }
            } else if ("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so it is built from the resource arrays
                // instead. That answer comes back later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expand operation finished
                //
                boolean wasPlaying = false;
                if (mService != null) {
                    final Playlist servicePlaylist = mService.getPlaylist();
                    wasPlaying = (servicePlaylist == null || servicePlaylist.isSameAs(mPlaylist));
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist playlist = Radio142480_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = mode;

                    syncServicePlaylist(mPlaylist);

                    refreshList();

                    if (wasPlaying) {
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = 3;
                    }
                }
                // The refresh spinner started by expandPlaylist is hidden whether or not a
                // playlist came back.
                hideRefreshProgress();
            } else if ("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving a playlist.
            } else if ("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // an expansion error stops the refresh spinner, because expansion is the step
                    // that shows it.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Synchronizes the cache state of the playlist items with the cache service
    final class CacheSyncTask extends AsyncTask {
        /**
         * The caller sets this before execute. doInBackground reads fields through it, and
         * onPostExecute redraws its list on the main thread.
         */
        Radio142480 activity;

        @Override
        protected final Object doInBackground(Object[] parameter) {
            // Walks the playlist and brings each downloaded item's cached flag and state in line
            // with the files on disk and with what the service is doing. It returns whether
            // anything changed, so only then is the list redrawn. The loop stops early once the
            // task is cancelled.
            boolean dataSetChanged = false;
            final Playlist playlist = activity.mPlaylist;
            final AudioService service = activity.mService;

            if (playlist != null && activity.mCacheService != null) {
                // When optimizeStorage is off, no downloaded file counts as cached: flagged items
                // lose the flag and DOWNLOADED items go back to NONE.
                final boolean optimizeStorage = CacheSettings.isCacheEnabled();
                final boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();

                if (service != null) {
                    // The service's current item counts as active only when the service holds this
                    // same playlist. Otherwise every row is compared with AudioItem.empty().
                    final boolean wasPlaying = playlist.isSameAs(service.getPlaylist());
                    AudioItem nowPlayingItem = (wasPlaying ? service.getCurrentItem() : AudioItem.empty());
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        final String key = item.uri;
                        final boolean isActiveCacheItem = item.isSameAs(nowPlayingItem);

                        // For a downloaded key there are two cases. If it is flagged cached but
                        // its file is missing or optimizeStorage is off, the flag is cleared. If
                        // it is unflagged in state DOWNLOADED, the flag is set when the file
                        // exists, otherwise the state resets to NONE. Example: flagged cached,
                        // file deleted → setItemFlag(key, false) and dataSetChanged becomes true.
                        if (activity.mCacheService.isDownloaded(key)) {
                            CacheItem cacheItem = activity.mCacheService.getItem(key);
                            if (cacheItem.cached) {
                                if (!(optimizeStorage && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.mCacheService.setItemFlag(key, false);
                                    dataSetChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (optimizeStorage && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.mCacheService.setItemFlag(key, true);
                                } else {
                                    activity.mCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                dataSetChanged = true;
                            }

                            // A QUEUED item starts downloading when auto download is on and the
                            // item is a downloadable, non-live track. A PLAYING or STREAMING row
                            // that is not the service's active item is set to STOPPED.
                            final CacheItem.CacheState state = cacheItem.state;
                            if (downloadQueuedItems && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.mCacheService.downloadItem(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!wasPlaying || !isActiveCacheItem)) {
                                activity.mCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                dataSetChanged = true;
                            }
                        }

                        // This runs for every row, downloaded or not. The active row gets
                        // STREAMING, PLAYING or PAUSED from the service, and a stopped service
                        // leaves that row's state untouched.
                        if (wasPlaying && isActiveCacheItem) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    activity.mCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.mCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                dataSetChanged = true;
                            } else if (service.isPaused()) {
                                activity.mCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                dataSetChanged = true;
                            }
                        }
                    }
                } else {
                    // With no bound audio service, only the cached flags are corrected and no row
                    // is given a playing state.
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        final String key = item.uri;

                        if (activity.mCacheService.isDownloaded(key)) {
                            CacheItem cacheItem = activity.mCacheService.getItem(key);
                            // Rows that are already consistent continue without setting
                            // dataSetChanged, so they cause no redraw.
                            if (cacheItem.cached) {
                                if (optimizeStorage && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.mCacheService.setItemFlag(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (optimizeStorage && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.mCacheService.setItemFlag(key, true);
                                } else {
                                    activity.mCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            dataSetChanged = true;
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService cacheService = activity.mCacheService;
            }
            // The raw AsyncTask type returns Object, so the flag is boxed here and unboxed by
            // onPostExecute.
            return new Boolean(dataSetChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataSetChanged = (Boolean) result;
            // Nothing is redrawn after cancellation, which onStop requests.
            if (!this.isCancelled() && dataSetChanged && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // Checks whether the cached file exists
    private boolean cacheFileExists(String fileName) {
        // Returns false when the cache service is missing or the name is null or empty. Otherwise
        // it checks the file at the path the cache service builds for that name.
        return mCacheService != null && fileName != null && fileName.length() > 0
                && new File(mCacheService.getItemPath(fileName)).exists();
    }

    // Brings the service playlist in line with the new one, keeping the
    // currently playing item as current track when present in both.
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing without a bound service or a playlist. When the service holds a list, the
        // new one takes over its current index and playback state. The new list is then set on the
        // service, except when the early return below applies.
        if (mService != null && playlist != null) {
            final Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service list matches mPlaylist, the index copy is skipped. Otherwise
                // the service list must be isSameAs the new one, or the method returns and the
                // service keeps its own list.
                if (!servicePlaylist.matches(mPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The search starts from the service's own index. If that index is -1 or does
                    // not point at the item the service reports as current, the new list is
                    // searched by item and then by uri. Example: service index 4, but the current
                    // item now sits at 2 in the new list → indexOf returns 2.
                    int servicePlaylistTrack = servicePlaylist.getCurrentIndex();

                    // Check if new playlist has the same currently playing
                    // item as the one in the service's playlist. If so, set it
                    // to be the current track in the current playlist.
                    if (servicePlaylistTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrack), mService.getCurrentItem())) {
                        AudioItem currentItemInfo = mService.getCurrentItem();
                        if (currentItemInfo != null) {
                            servicePlaylistTrack = playlist.indexOf(currentItemInfo);
                            if (servicePlaylistTrack == -1) {
                                servicePlaylistTrack = playlist.indexOfUri(currentItemInfo.uri);
                            }
                        } else {
                            servicePlaylistTrack = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1 from a failed search,
                    // leaves the list's own current index unchanged.
                    if (playlist.isValidIndex(servicePlaylistTrack)) {
                        playlist.setCurrentIndex(servicePlaylistTrack);
                    }
                }

                // The new playlist needs the player state synced to
                // the previous one.
                playlist.playbackState = mService.getState();
            }

            // The service receives the list and player type together here, the same pair set
            // everywhere else a list is handed to it.
            mService.setPlaylist(playlist);
            mService.playerType = 3;
        }
    }

    // Creates and starts expanding the playlist
    private void expandPlaylist() {
        // Builds a playlist with the screen's name, modes and id, and publishes it through the
        // manager's static slot. It then asks the manager service to fill it from the four
        // resource arrays and save it. The result arrives as PLAYLIST_EXPANDED or ERROR.
        final Intent intent = new Intent("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio142480_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio142480/radio_playlist_387867_389039_142480";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager reads this static playlist rather than an intent extra, so it has to be set
        // before startService.
        Radio142480_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass references to XML resources with playlist item list
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio142480_track_files);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio142480_track_titles);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio142480_track_descriptions);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio142480_track_types);

        // Save the resulting playlist
        final String filename = "Radio142480_playlist.json";
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", filename);
        // The file name is the same one that loadPlaylist and savePlaylist pass,
        // "Radio142480_playlist.json".
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress while expanding
        updateRefreshAction();
    }

    // Creates an intent for loading playlist and uses it for triggering
    // the load method of the playlist manager service
    private void loadPlaylist(long loadExpireTimespan) {
        // Asks the manager service to read the saved JSON file, passing loadExpireTimespan as the
        // maximum age in milliseconds. The answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
        // or ERROR.
        final Intent loadPlaylistIntent = new Intent("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.action.LOAD",
                null, this, Radio142480_PlaylistManager.class);
        final String filename = "Radio142480_playlist.json";
        loadPlaylistIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", filename);
        loadPlaylistIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", loadExpireTimespan);
        startService(loadPlaylistIntent);
    }

    // Button handlers
    @Override
    public void onClick(View view) {
        // Play, pause and stop reach the service only through intents. Prev and next go to the
        // service only while it holds this list, and otherwise just move the local current index.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (mService != null) {
                    // Play always hands this list to the service first, so pressing play moves the
                    // service away from any other playlist it held.
                    mService.setPlaylist(mPlaylist);
                    mService.playerType = 3;
                    final Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                    // With no playlist the PLAY intent carries index 0.
                    int trackIndex = (mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (mService != null) {
                    final Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (mService != null) {
                    final Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds another list or none, prev and next only change the
                // highlighted row and redraw. They do not start playback.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(mService.getPreviousAction(), null, this, mService.getClass());
                    startService(intent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(mService.getNextAction(), null, this, mService.getClass());
                    startService(intent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between the two shuffle modes. The current mode comes from
                // the saved preference first, through getPlaylistMode.
                final Playlist.ShuffleMode shuffle = getPlaylistMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the
                // mode counts as OFF, so the first press selects ONE_TRACK.
                final Playlist.RepeatMode repeat = (mPlaylist != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF);
                switch (repeat) {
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

    // Requests permission to access files, when needed
    private void handleRingtonePermission(int permission, int index) {
        // The request and row are stored first, because the dialog callbacks,
        // onRequestPermissionsResult and onActivityResult read them later. Every path that ends
        // the request resets both to -1.
        mRequestedPermission = permission;
        mTrackIndex = index;

        // If storage writing is already granted, the sound is set at once. Otherwise the system
        // decides whether the rationale dialog comes before the permission request.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // An explanation is displayed first.
                // After user confirms it, permission is requested.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code sent is the stored mRequestedPermission,
                                    // and onRequestPermissionsResult maps it back to a sound type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Now request permission
                                        ActivityCompat.requestPermissions(Radio142480.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mRequestedPermission);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, and any other button value, drops the pending
                                        // request.
                                        mRequestedPermission = -1;
                                        mTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                mRequestedPermission = -1;
                                mTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: we request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permission);
            }
        } else {
            // The permission was already granted
            switch (mRequestedPermission) {
                case REQUEST_CODE_EDIT_RINGTONE:
                    setAsSound(mTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_EDIT_NOTIFICATION:
                    setAsSound(mTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_EDIT_ALARM:
                    setAsSound(mTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            mRequestedPermission = -1;
            mTrackIndex = -1;
        }
    }

    // Requests WRITE_SETTINGS permission, when needed
    private void requestWriteSettingsPermission(int permission, int index) {
        // WRITE_SETTINGS is granted on a system settings page, not by a runtime dialog. The page
        // opens for this package, and onActivityResult checks the outcome under request code 50.
        mRequestedPermission = permission;
        mTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                                startActivityForResult(intent, 50);
                                // The result will be processed in
                                // Activity#onActivityResult.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mRequestedPermission = -1;
                                mTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        mRequestedPermission = -1;
                        mTrackIndex = -1;
                    }
                });
    }

    // Shows a dialog with OK and Cancel buttons
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Dismissing by back or an outside touch goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Checks if WRITE_SETTINGS permission is currently granted (Android 6.0
    // or newer), which is needed for setting a ringtone.
    private boolean canWriteSettings() {
        // Below API 23 (Android 6.0) there is no such check and the result stays true.
        boolean canWrite = true;

        // If running Android 6.0 check if this app is allowed to write
        // to settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    // Returns false only when the device has no phone
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
        // returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the service that sets the track as ringtone, notification or alarm sound
    private void setAsSound(int index, int type) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a phone present. Each failure shows a toast and returns. Only
        // when all pass is SetRingtoneService started with the item, the playlist folder and the
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (mPlaylist != null) {
                AudioItem audioItem;
                if (mPlaylist.isValidIndex(index)) {
                    audioItem = mPlaylist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams have no file to copy, so every sound type is refused for them.
                    // The type name is inserted into the message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused on a device without a phone, although notification and
                    // alarm sounds are still allowed there.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                    intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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

    private String getSoundTypeName(int type) {
        int nameId;
        // Maps the three RingtoneManager types to label strings. Any other type throws
        // IllegalArgumentException, so callers must pass one of them.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    // Receives the result from WRITE_SETTINGS permission request dialog
    // on Android 6.0 or newer
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 50 is the one requestWriteSettingsPermission uses. If the right was
        // granted, a stored request continues into the storage permission step; otherwise it is
        // dropped. All codes still reach the superclass afterwards.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // User granted permission
                    if (mRequestedPermission != -1 && mTrackIndex != -1) {
                        handleRingtonePermission(mRequestedPermission, mTrackIndex);
                    }
                } else {
                    mRequestedPermission = -1;
                    mTrackIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound's REQUEST_CODE. grantResults can be empty when the request
        // is interrupted, hence the length check. The stored request is cleared afterwards in
        // every branch.
        switch (requestCode) {
            case REQUEST_CODE_EDIT_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_EDIT_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_EDIT_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mRequestedPermission = -1;
        mTrackIndex = -1;
    }

    // Context menu item handlers
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items added for the playlist have an item id different than -1
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id of an added menu item carries the requested action.
        final int type = item.getGroupId();
        // Every group case below ends with true, even when nothing was done. Only unknown groups
        // go to the superclass.
        switch (type) {
            case MENU_GROUP_SET_RINGTONE:
                // Setting a sound needs WRITE_SETTINGS first and storage access second.
                // canWriteSettings decides which of the two steps starts now.
                if (mRingtoneEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(REQUEST_CODE_EDIT_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_EDIT_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (mNotificationSoundEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(REQUEST_CODE_EDIT_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_EDIT_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM_SOUND:
                if (mAlarmSoundEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(REQUEST_CODE_EDIT_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_EDIT_ALARM, index);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (mShareTrackEnabled) {
                    Intent shareIntent = null;
                    String newTitle = "";
                    AudioItem audioItem = null;
                    // id holds the failure message: no playlist, or no item at that row. The share
                    // intent stays null in both cases.
                    int id = R.string.error_could_not_get_selected_item;
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(index);
                        if (audioItem != null) {
                            // describeItem returns an empty string for an item with neither title
                            // nor uri, and then the app label is shared instead.
                            newTitle = describeItem(audioItem);
                            if (newTitle.length() == 0) {
                                newTitle = getString(R.string.listening_to, AppLabels.getLabel(this, mAppLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, newTitle);
                        }
                    } else {
                        id = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Storing the item and showing the progress dialog is all that is needed
                        // here: onPrepareDialog reads mTrackInfoItem and starts the lookup.
                        mTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // For a downloadable, non-live item this builds a PLAY intent for this row and
            // playlist, including a pending intent that loads the playlist file. It then asks the
            // cache to download the item and fire that play intent. The cache is called directly
            // when bound, otherwise through a DOWNLOAD intent.
            case 11:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Otherwise one with an equal intent and the same code would be
                            // returned instead of a new one.
                            final int requestId = IdGenerator.next();
                            Playlist playlist = mPlaylist;
                            String displayName = audioItem.title;
                            Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio142480_PlaylistManager.getPrefix());
                            if (displayName != null && !displayName.isEmpty()) {
                                playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", displayName);
                            }
                            Intent loadIntent = Radio142480_PlaylistManager.createLoadIntent(this, "Radio142480_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                if (mCacheService != null) {
                                    mCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Downloads only: with the cache service bound it is called directly, otherwise a
            // DOWNLOAD intent with AUTOPLAY false is sent.
            case 12:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (mCacheService != null) {
                                mCacheService.downloadItem(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            // Cancels a download, which needs the bound cache service. Without it the case just
            // returns true.
            case 13:
                if (mPlaylist != null && mCacheService != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        mCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the row exactly as a row click does.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause is sent only when the service holds this list and the chosen row is its
            // current track.
            case 16:
                if (mService != null && mPlaylist != null) {
                    boolean togglePlaying = mPlaylist.isSameAs(mService.getPlaylist()) && mPlaylist.isCurrentIndex(index);
                    if (togglePlaying) {
                        mService.playerType = 3;
                        mService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            // Uses the same conditions as the pause case, but sends the stop action.
            case 17:
                if (mService != null && mPlaylist != null) {
                    boolean togglePlaying = mPlaylist.isSameAs(mService.getPlaylist()) && mPlaylist.isCurrentIndex(index);
                    if (togglePlaying) {
                        mService.playerType = 3;
                        mService.setAutoPlay(false);
                        Intent stopIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // For the current row of a playing list, playback stops directly. In both branches the
            // cache size for the row's uri is then set to 0 when the cache service is bound, and
            // the rows are redrawn.
            case 18:
                if (mService != null && mPlaylist != null) {
                    boolean changed = false;
                    boolean togglePlaying = mPlaylist.isSameAs(mService.getPlaylist()) && mPlaylist.isCurrentIndex(index);
                    if (togglePlaying) {
                        mService.playerType = 3;
                        mService.setAutoPlay(false);
                        mService.stopPlayback();

                        if (mCacheService != null) {
                            mCacheService.setItemSize(mPlaylist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (mCacheService != null) {
                        mCacheService.setItemSize(mPlaylist.getItemUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy of the row, through the bound cache service or else through
            // a DELETE intent.
            case 19:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (mCacheService != null) {
                            mCacheService.deleteItem(audioItem.uri);
                            return true;
                        } else {
                            Intent deleteIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String getAnalyticsEventName()
    {
        // Lowercases "Radio", so the result is "radio_event".
        final String device = "Radio".toLowerCase();
        return device + "_event";
    }

    /**
     * The activity title to be used for analytics.
     * @return A string customized for current activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio142480_activity_title);
    }

    /**
     * The activity type for analytics. It's used for creating an event name.
     *
     * @return A string customized for current activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void setTrackTitle(String newValue) {
        // The title is stored even when no view exists yet, so onSaveInstanceState can keep it and
        // onCreate can show it again.
        mTrackTitle = newValue;
        if (mTrackTitleText == null) {
            mTrackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleText != null) {
            mTrackTitleText.setText(newValue);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio142480_activity_title);

        // The controls layout is inflated into the stub. If inflate yields null, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout. The play, pause and
            // stop buttons are found in it by id right after.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        if (mStopButton == null) {
            mStopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (mStopButton != null) {
            mStopButton.setOnClickListener(this);
        }

        // Prepare playlist
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mAppLabelId == -1) {
            mAppLabelId = AppLabels.getLabelId(this);
        }

        // Restore the activity state
        boolean showingTrackInfo;
        // Restores the dialog fields, the status text and the refresh flags. A saved
        // mTrackInfoItem means a lookup was under way, and that also counts as showing track info
        // when the load age is chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = showingTrackInfo;
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            mTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mTrackTitle = savedInstanceState.getString("StatusText");
            if (mTrackTitle != null) {
                setTrackTitle(mTrackTitle);
            }
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        // Retrieve the track to play from intent extras
        boolean fromNotification = false;
        Intent actIntent = getIntent();
        if (actIntent != null) {
            // The auto-play index is read only on a fresh start. After recreation it is -1, so a
            // recreated activity does not start the track again.
            mTrackToPlay = savedInstanceState == null ? actIntent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = actIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start of track 0 is wanted only on a fresh launch that did not come from the
        // notification.
        mShouldPlay = savedInstanceState == null && !fromNotification;

        // While the manager is busy its result will arrive by broadcast, so no new load starts.
        // Otherwise an expandable list is loaded from the file, and a plain list is built at once
        // from the resource arrays.
        if (!Radio142480_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Radio142480_track_types, R.array.Radio142480_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // The maximum age is 86400000 ms (24 hours), or 0 when track info was being shown
                // or fetched before recreation.
                loadPlaylist(!mShowingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // Display a playlist with all the track files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio142480/radio_playlist_387867_389039_142480";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio142480_track_files,
                        R.array.Radio142480_track_titles,
                        R.array.Radio142480_track_descriptions,
                        R.array.Radio142480_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                // This list is built synchronously, so refreshList can show it right away. If the
                // service is not yet bound, onServiceConnected handles any pending start later.
                mPlaylist = tracks.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are already restored, so they are only computed
            // here on a fresh start.
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio142480_track_types, R.array.Radio142480_track_files);
            }
            // An expansion still running shows the refresh spinner again.
            if (Radio142480_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup display ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }

        // -1 asks setToolbarColor to take the control color from the toolbar theme.
        setToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is set to always show and given the share icon. When sharing is disabled
        // it is removed.
        if (mShareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only when the list needs a refresh action, and it is stored so
        // the spinner can be shown on it. A spinner requested before the menu existed is started
        // now.
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                updateRefreshAction();
            }
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Shows the refresh progress on the refresh menu item, or remembers to
    // show it once the menu item is available
    private void updateRefreshAction() {
        // Progress is shown by expanding the refresh item's action view. If the item does not
        // exist yet, the request is remembered in mStartProgressWhenActionReady for
        // onCreateOptionsMenu.
        boolean shouldStart = true;
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
            shouldStart = false;
        }
        mStartProgressWhenActionReady = shouldStart;
    }

    // Stops the refresh progress on the refresh menu item
    private void hideRefreshProgress() {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        // Also clears a deferred start, so a menu created later shows no spinner.
        mStartProgressWhenActionReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This option only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState(); // Save playlist position first
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists. The shuffle choices
                // below are applied but leave handled false, so they still reach the superclass.
                if (mPlaylist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                String newTitle = "";
                // The share text prefers the service's now-playing text plus the item url while
                // the service has a track. Otherwise it uses the playlist's current item, and
                // otherwise the app label. Example: now playing "X" with url U → listening_to
                // formatted with "X", then a space, then U.
                if (mService != null && mService.hasTrack()) {
                    String nowPlayingText = mService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        newTitle = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem nowPlayingInfo = mService.getCurrentItem();
                    if (nowPlayingInfo != null && nowPlayingInfo.hasUrl()) {
                        if (newTitle.length() > 0) {
                            newTitle += " ";
                        }
                        newTitle += nowPlayingInfo.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    // Empty when the current item has neither title nor uri, and then the app
                    // label fallback below applies.
                    newTitle = describeItem(mPlaylist.getCurrentItem());
                }
                if (newTitle.length() == 0) {
                    newTitle = getString(R.string.listening_to, AppLabels.getLabel(this, mAppLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, newTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (mService != null) {
                    final Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            else return false;
        } else return true;
    }

    /**
     * Builds a share text from the title and the album, artist and year
     * when available, or from the item's uri otherwise
     * @param item The item with tag info
     * @return The share text
     */
    private String describeItem(AudioItem item) {

        // Example: title "Song", album "A", no artist, year "1999", hasUrl true with uri u → "Song
        // (A, 1999) u", wrapped by listening_to. An untitled item with a non-empty uri gives the
        // uri alone. With neither, the result is "".
        String newTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only hasUrl decides whether a titled item gets its uri appended. An untitled
                // item uses its uri whenever that uri is non-empty.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                newTitle = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                newTitle = item.uri;
            }
        }
        return newTitle.length() > 0 ? getString(R.string.listening_to, newTitle) : "";
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (mPlaylist != null) {
            // The mode goes to both the local and the service playlist, and it is stored under
            // PLAYLIST_MODE, which getPlaylistMode reads before anything else.
            mPlaylist.shuffleMode = shuffle;
        }
        Playlist currentPlaylist = null;
        if (mService != null) {
            currentPlaylist = mService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffle;
        }
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // The service gets the repeat mode through its own setter, while shuffle is written
        // straight onto the service's playlist.
        if (mService != null) {
            mService.setRepeatMode(repeat);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeat;
        }
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Checks the saved preference first, then the local playlist, then the service, then
        // SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
        final String savedShuffle = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffle = savedShuffle != null ? Playlist.ShuffleMode.valueOf(savedShuffle) : null;
        if (shuffle != null) return shuffle;

        if (mPlaylist != null) {
            return mPlaylist.shuffleMode;
        } else if (mService != null) {
            return mService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    private SharedPreferences getPrefs() {
        // A named shared file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
        // getPreferences file used for the list position.
        return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
    }

    // Shows the track info dialog for the given item
    private void showTrackInfo(final AudioItem audioItem, final AudioResult trackInfo) {
        // The pending lookup is cleared before posting, so onSaveInstanceState no longer records a
        // lookup in progress.
        mTrackInfoTask = null;
        mTrackInfoItem = null;
        final Runnable updateTrackInfo = new Runnable() {
            @Override
            public void run() {
                Radio142480.this.removeDialog(DIALOG_PROGRESS);
                String status;
                // A result other than the empty one fills the status lines, each on its own line:
                // online or offline, current and unique listeners, peak, maximum and bitrate. A
                // non-empty stream song title goes below the item title after a blank line.
                if (trackInfo != null && trackInfo != AudioResult.empty()) {
                    final String lineSeparator = System.getProperty("line.separator");
                    if (trackInfo.getSongTitle().length() > 0) {
                        mTrackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                    } else {
                        mTrackInfoTitle = audioItem.title;
                    }
                    status = getString(trackInfo.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                } else {
                    mTrackInfoTitle = audioItem.title;
                    status = "";
                }
                mTrackInfoShoutcast = status;
                // Stream results carry no artist, album or year, so those rows are hidden when the
                // dialog is prepared.
                mTrackInfoArtist = "";
                mTrackInfoAlbum = "";
                mTrackInfoYear = "";
                mTrackInfoDescription = audioItem.description;
                mTrackInfoScrollY = 0;
                mShowingTrackInfo = true;
                Radio142480.this.showDialog(DIALOG_TRACK_INFO);
                Radio142480.this.isNewHtml(audioItem.uri);
            }
        };

        if (mHandler != null) {
            mHandler.post(updateTrackInfo);
        }
    }

    /** The lookup is over: a rotation from now on does not start it again. */
    void resetTrackInfoState() {
        mTrackInfoTask = null;
        mTrackInfoItem = null;
    }

    /** New track info is shown from its top. */
    void applyTrackInfoFields() {
        mTrackInfoScrollY = 0;
    }

    /** Drops the info dialog, so that it is built again from the new fields. */
    void stopTrackInfoProgress() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private void showToast(String newText) {
        if (newText != null && newText.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(newText);
                mToast.show();
            }
        }
    }

    private boolean isNewHtml(String html) {
        // True for any non-null uri other than the last one that failed. A null uri is never
        // treated as new.
        return (html != null && !html.equals(mLastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity creates each dialog id once and keeps it until removeDialog.
        // onPrepareDialog refills it every time it is shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll position.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so the saved
                                // state no longer marks it as shown.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner also cancels a running lookup and forgets the
                        // item. With no task running, the dialog simply closes.
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mTrackInfoItem = null;
                            Radio142480.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int fontColor) {
        // -1 means no swatch, and the controls keep their background. The font color is applied in
        // any case, where -1 again means the theme's color.
        if (swatch != -1) {
            mSwatchColor = swatch;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(mSwatchColor);
            }
        }
        setToolbarColor(fontColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Applies the toolbar text color to the playback controls
    private void setToolbarColor(int fontColor) {
        // If fontColor is -1 and no toolbar theme resource exists, mControlColor keeps its
        // previous value.
        if (fontColor == -1) {
            final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                fontColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                mControlColor = fontColor;
            }
        } else {
            mControlColor = fontColor;
        }
        // The secondary color starts equal to the control color and is replaced by the theme's
        // tint of it when a toolbar theme resource exists.
        mSecondaryColor = mControlColor;
        final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            mSecondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), mControlColor);
        }

        // SRC_IN keeps each icon's shape and paints it entirely in the control color.
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(mControlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(mControlColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(mControlColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(mControlColor);
        }

        final ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(mControlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // True only when the helper matches the current theme against "material".
        return themeHelper.check(this, "material");

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns the names of the parent classes of this activity.
     *
     * @return An array with class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onTrackClick(final int index) {
        // Negative positions are ignored, so no playlist index is changed for them.
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void setCurrentTimeText(String newValue) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(newValue);
        }
    }

    // Hands the playlist to the service and starts playing the given track
    private void playTrack(final int index) {
        // The current index is set even when playback cannot start. The item comes from the
        // adapter, and without an adapter, an item or a service, nothing is sent.
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && mService != null) {
            // The service gets this playlist before the PLAY intent, so the index in the intent
            // refers to this list.
            mService.setPlaylist(mPlaylist);
            mService.playerType = 3;
            mService.setAutoPlay(false);

            final Intent intent = new Intent(mService.getPlayAction(), null, this,
                    mService.getClass());
            intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the new title from the
            // service.
            mTrackTitleText = null;
            // When not yet bound, the same intent is used to bind. onServiceConnected then
            // refreshes the controls, so the refresh below is skipped.
            if (!mIsBound) {
                mIsBinding = true;
                this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    // Menu creation call
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce an empty menu. Each item stores the row in its id and the
        // action in its group, which onContextItemSelected reads back.
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            final AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, the same check setAsSound makes.
            if (mRingtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (mNotificationSoundEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (mAlarmSoundEnabled) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (mShareTrackEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The dialog is refilled from the mTrackInfo fields on each show. Artist, album, year,
            // stream status and description each show their heading, divider and text only when
            // non-empty, and are hidden otherwise.
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView detailsTitle = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (detailsTitle != null) {
                    // An empty or missing title shows the no-title string instead.
                    String detailsTitleContent = (
                            mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ?
                                    mTrackInfoTitle :
                                    getString(R.string.track_has_no_title));
                    detailsTitle.setText(detailsTitleContent);
                }

                View artistLabel = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(mTrackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumLabel = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(mTrackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearLabel = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(mTrackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(mTrackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(mTrackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog content has been laid
                            // out. mTrackInfoScrollY is read when the runnable runs, not when it
                            // is posted.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_PROGRESS:
            // Three routes start a lookup. Live streams use MetadataFetchTask, or go straight to
            // the empty result for a uri that failed before. Asset files use AssetFetchTask on a
            // file descriptor. All other items use HttpInfoTask. Each task is stored in
            // mTrackInfoTask so it can be cancelled.
            final AudioItem item = mTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last lookup failed is not fetched again. The dialog opens
                    // with only its title and description.
                    if (isNewHtml(item.uri)) {
                        mTrackInfoItem = item;
                        final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(AudioResult result) {
                                // A stream whose status could not be read is not asked again.
                                if (result == AudioResult.empty()) mLastBadHtml = item.uri;
                                showTrackInfo(item, result);
                            }
                        };
                        MetadataFetchTask infoTask = new MetadataFetchTask(listener);
                        mTrackInfoTask = infoTask;
                        infoTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                    break;
                }
                mTrackInfoItem = item;
                final TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
                // Both the asset and the HTTP task report to TrackInfoLoadedCallback, which fills
                // artist, album and year from the tags.
                if (item.isAsset()) {
                    final AssetFetchTask metadataTask = new AssetFetchTask(listener);
                    mTrackInfoTask = metadataTask;
                    try {
                        String fileUrl = item.uri;
                        String baseDirectory = mPlaylist != null ? mPlaylist.folder : null;
                        // A non-empty playlist folder is prefixed to the uri to form the asset
                        // path. Example: folder "a" and uri "b.mp3" open "a/b.mp3".
                        if (baseDirectory != null && !"".equals(baseDirectory)) {
                            fileUrl = baseDirectory + "/" + fileUrl;
                        }
                        final AssetFileDescriptor descriptor = this.getAssets().openFd(fileUrl);
                        metadataTask.execute(new AssetFileDescriptor[] { descriptor });
                    } catch (IOException e) {
                        e.printStackTrace();
                        mTrackInfoTask = null;
                        mTrackInfoItem = null;
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, AudioResult.empty());
                                }
                            });
                        }
                    }
                    break;
                }
                // Every remaining item, one that is neither a live stream nor an asset, has its
                // tags read from its uri.
                final HttpInfoTask metadataTask = new HttpInfoTask(listener);
                mTrackInfoTask = metadataTask;
                metadataTask.execute(new String[] { item.uri });
            } else {
                // With no item there is nothing to fetch, so the spinner is removed on a later
                // handler pass.
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row, player state and current track are stored every time the screen leaves
        // the foreground.
        savePlaybackState();
        mIsRetained = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        // Save some state variable values.
        if (mTrackInfoItem != null) {
            // A saved item tells onCreate that a lookup was in progress.
            outstate.putParcelable("GettingTrackInfo", mTrackInfoItem);
        }
        outstate.putString("LastBad7Html", mLastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The live scroll offset is read from the dialog only while it is shown. Otherwise no
        // TrackInfoScrollY is written, and onCreate falls back to 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", mTrackInfoTitle);
        outstate.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outstate.putString("TrackInfoArtist", mTrackInfoArtist);
        outstate.putString("TrackInfoYear", mTrackInfoYear);
        outstate.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outstate.putString("TrackInfoDescription", mTrackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        outstate.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outstate.putString("StatusText", mTrackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outstate) {
        super.onRestoreInstanceState(outstate);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. An EXPANDED status expands again, and a
        // SAVED status reloads the file with the 24-hour age limit.
        if (mPlaylistIsExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Radio142480_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mIsRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Cancels any pending track info task when finishing activity.
    @Override
    protected void onDestroy() {
        // mService is cleared here rather than in onServiceDisconnected, since unbinding in onStop
        // does not call that callback.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }

        mTrackInfoItem = null;
        mService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Binding and receiver registration pair with onStop. The flags and null checks keep a
        // repeated onStart from binding or registering twice.
        super.onStart();

        // Load the preferred playback mode
        mPlaybackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service if not already bound
        if (!mIsBound && !mIsBinding) {
            mIsBinding = true;
            // Binding only creates the service and does not deliver this intent to onStartCommand.
            // The action and extra travel with the bind call.
            final Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mIsCacheBound && !mIsCacheBinding) {
            mIsCacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (mAudioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioReceiver, filter);
            }
        }

        if (mRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
            }
        }

        if (mPlaylistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
            }
        }

        // Refreshes from any service already connected. On a fresh bind, onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager reports that it is saving or
        // expanding at that moment.
        if (mPlaylistIsExpandable && !Radio142480_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // A bind still pending is released as well as a completed one, and both flags reset so the
        // next onStart binds again.
        if (mIsBound || mIsBinding) {
            unbindService(mConnection);
            mIsBound = false;
            mIsBinding = false;
        }
        if (mIsCacheBound || mIsCacheBinding) {
            unbindService(mCacheConnection);
            mIsCacheBound = false;
            mIsCacheBinding = false;
        }

        if (mAudioReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }
        if (mRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }
        if (mPlaylistReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }

        // The cached views are dropped, and their lookups run again on next use.
        mTrackTitleText = null;
        mSeekBar = null;

        hideRefreshProgress();
    }

    // Saves the list scroll position and the playback state
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is fully visible. When there is a
        // playlist, it also stores the playback state name and the current index. refreshList
        // reads the row back to restore the scroll.
        if (mLayoutManager != null) {
            // Get the most up to date scroll position
            int pos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_STORE_LIST_INDEX, pos);
                    if (mPlaylist != null) {
                        editor.putString(PREF_PLAYER_STATE, mPlaylist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Checks whether the service is using the current playlist
    private boolean isPlayingCurrentPlaylist() {
        // True when a service is bound and holds a playlist that isSameAs this one, whatever its
        // playback state.
        return (mService != null && mPlaylist != null
                && mPlaylist.isSameAs(mService.getPlaylist()));
    }

    // Updates the track title, the current time and the play/pause buttons
    private void refreshPlaybackUi() {
        // Does nothing unless the service holds this playlist. Without a track, only the time
        // resets to 0:00.
        if (mService != null && isPlayingCurrentPlaylist()) {
            if (mService.hasTrack()) {
                // The title is taken from the service only when no title view is cached, which is
                // the case after playTrack or onStop cleared it.
                if (mTrackTitleText == null) {
                    setTrackTitle(mService.getNowPlayingText());
                }

                final int position = mService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (mService.isPlaying()) {
                    if (mCurrentTimeView != null) {
                        // Any pending tick is removed before posting, so repeated refreshes keep a
                        // single ticker.
                        mCurrentTimeView.removeCallbacks(ap);
                        mCurrentTimeView.postDelayed(ap, BLINK_DELAY_MILLISECS);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(mService.isPlaying());
        }
    }

    // Shows either the play or the pause button
    private void updatePlayPauseButtons(boolean mediaIsPlaying) {
        // Pause shows only when playing and the service holds this list. In every other case play
        // shows.
        if (mediaIsPlaying && isPlayingCurrentPlaylist()) {
            // Show pause button
            if (mPlayButton == null) {
                mPlayButton = (ImageButton) findViewById(R.id.play);
            }
            if (mPlayButton != null) {
                mPlayButton.setVisibility(View.GONE);
            }

            if (mPauseButton == null) {
                mPauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (mPauseButton != null) {
                mPauseButton.setVisibility(View.VISIBLE);
            }

        } else {
            // Show play button
            if (mPlayButton == null) {
                mPlayButton = (ImageButton) findViewById(R.id.play);
            }
            if (mPlayButton != null) {
                mPlayButton.setVisibility(View.VISIBLE);
            }

            if (mPauseButton == null) {
                mPauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (mPauseButton != null) {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Shows the playlist in the list and starts a pending playback
    private void refreshList() {
        // The first call creates the adapter, and later calls swap in the new playlist. It then
        // restores the saved scroll row and, once both service and playlist exist, handles the
        // pending start.
        if (mRecyclerView == null) return;

        if (mRecyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
                    this, mPlaylist,
                    R.layout.audio_list_row_radio142480);
            mRecyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        // Restore the scroll position
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt(PREF_STORE_LIST_INDEX, 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(pos);
            }
        }

        // The pending track, or else auto-start of track 0, starts only if the service is stopped
        // or paused on a different list, the same rule onServiceConnected uses.
        if (mPlaylist != null && mService != null) {

            if (mTrackToPlay >= 0) {
                final boolean isActive = mPlaylist.isSameAs(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !isActive)) {
                    playTrack(mTrackToPlay);
                }

                // The requested track is consumed even when it was not started, for example
                // because the service was already playing.
                mTrackToPlay = -1;
            } else if (mShouldPlay) {
                final boolean isActive = mPlaylist.isSameAs(mService.getPlaylist());
                if (mService.isStopped()
                        || (mService.isPaused() && !isActive)) {
                    playTrack(0);
                }
            }
            // Cleared whenever a service is present, so later list refreshes do not try the
            // auto-start again.
            mShouldPlay = false;
        }
    }

    // Lets the playlist manager service save the playlist.
    private void savePlaylist() {
        // Publishes mPlaylist through the manager's static slot before starting the SAVE action,
        // the same hand-off expandPlaylist uses. Completion is reported as PLAYLIST_SAVED or
        // ERROR.
        final Intent intent = new Intent("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.action.SAVE",
                null, this, Radio142480_PlaylistManager.class);
        final String filename = "Radio142480_playlist.json";
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", filename);

        Radio142480_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable(Radio142480 instance) { outer = instance; }
	@Override public final void run()
	{
		// unsuccessful retrieval of track info
		outer.removeDialog(DIALOG_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	private final Radio142480 outer;
}

/**
 * Receives the tag lookup result for asset and HTTP items. It fills the dialog fields from the
 * tags, or with empty strings when no tags came back, and then shows the info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	TrackInfoLoadedCallback(Radio142480 instance, AudioItem item) {
		outer = instance;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The order matters here. resetTrackInfoState clears the pending item so it is no longer
		// saved as a running lookup. stopTrackInfoProgress removes the cached info dialog, so
		// showDialog builds it fresh with these fields.
		outer.removeDialog(DIALOG_PROGRESS);
		outer.resetTrackInfoState();
		outer.mTrackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.mTrackInfoArtist = trackInfo.artist;
			outer.mTrackInfoAlbum  = trackInfo.album;
			outer.mTrackInfoYear   = trackInfo.year;
		}
		else {
			outer.mTrackInfoArtist = "";
			outer.mTrackInfoAlbum  = "";
			outer.mTrackInfoYear   = "";
		}
		outer.mTrackInfoShoutcast = "";
		// The description always comes from the playlist item, and stream status is cleared
		// because tag lookups return none.
		outer.mTrackInfoDescription = item.description;
		outer.applyTrackInfoFields();
		outer.mShowingTrackInfo = true;
		outer.stopTrackInfoProgress();
		outer.showDialog(DIALOG_TRACK_INFO);
	}
	private final Radio142480 outer;
	private final AudioItem item;
}

final class TrackResultListener implements MetadataFetchTask.ResultListener
{
	TrackResultListener(Radio142480 instance, AudioItem item) {
		outer = instance;
		this.item = item;
	}
	@Override public final void onResult(AudioResult trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}
	@Override public final void onError(String reason, int errCode) {
		switch (errCode)
		{
			case -3 :
			case -1 :
				outer.mLastBadHtml = reason;
				break;
			default :
		}
	}
	private final Radio142480 outer;
	private final AudioItem item;
}
}
