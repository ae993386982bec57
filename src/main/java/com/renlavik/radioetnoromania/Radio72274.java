/*
 * Drives a radio playlist screen: it lists one playlist's stations in a RecyclerView with play,
 * pause and stop controls, hands that playlist to the bound AudioService to play, and mirrors the
 * service's state back into the controls and rows. The playlist is either built straight from
 * resource arrays or loaded, expanded and saved by Radio72274_PlaylistManager, which answers
 * through local broadcasts handled by PlaylistManagerReceiver; AudioServiceReceiver does the same
 * for playback state and position. onStart binds AudioService and AudioCacheService and registers
 * the receivers, and onStop saves the playlist, unbinds and unregisters, so broadcast-driven
 * updates arrive only while the activity is started. Context menu actions cover a track info
 * dialog, sharing, cache downloads and setting a ringtone, notification or alarm sound through a
 * chain of permission requests.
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
 * Activity for one radio playlist that also serves as click listener for its own controls and as
 * the track tap and context menu listener for its PlaylistAdapter rows.
 */
public class Radio72274 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackMenuListener
{
    /**
     * Options menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set true by showRefreshSpinner when no refresh menu item exists yet, so onCreateOptionsMenu
     * can start the spinner once the item is created; saved and restored across rotation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;      // whether the refresh spinner is active

    /**
     * Other variables.
     */
    private boolean needRefresh;         // whether to show a refresh button in the action bar
    /**
     * True between onServiceConnected and onStop or a service disconnect; play requests go
     * straight to updateNowPlaying only while this is set.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call and cleared only in onStop, so it stays true after
     * connecting; onStart binds only when both this and serviceBound are false, which prevents a
     * second bind.
     */
    private boolean serviceBindPending = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Computed in onCreate from the track types and files, or restored from the saved state;
     * onRestart and onStop do their playlist reload and save work only when it is true.
     */
    private boolean playlistExpandable;  // whether the RecyclerView might change from calls to expandPlaylist()
    /**
     * Cleared once the service has been checked for auto-play, either in the connection callback
     * or in refreshList.
     */
    private boolean autoPlayOnStart;     // whether to automatically play the first track in the playlist
    /**
     * These three flags gate both the context menu entries and the handling in
     * onContextItemSelected, so an item can only act if its flag was set when the menu was built.
     */
    private boolean ringtoneMenuEnabled = false;     // whether the context menu can set the ringtone
    private boolean notificationMenuEnabled = false; // whether the context menu can set the notification sound
    private boolean alarmMenuEnabled = false;        // whether the context menu can set the alarm sound
    /**
     * Also checked again when the share item is selected.
     */
    private boolean shareMenuEnabled = true;         // whether the context menu can be used for sharing
    private boolean shareButtonEnabled = true;       // whether the action bar share button is enabled
    private boolean blinkOn = false;
    private String statusText;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission or settings dialog is
     * pending; the same number doubles as the permission request code.
     */
    private int pendingRingtoneType = -1;  // the type of the pending set ringtone operation; -1 means none
    /**
     * Track position paired with pendingRingtoneType; both are reset together on every completion,
     * refusal or cancel path.
     */
    private int pendingTrackIndex = -1;    // the index of the track pending
    /**
     * Read from the launching intent's "AutoPlayTrack" extra; consumed by the service connection
     * or refreshList, whichever finds the service and playlist first.
     */
    private int autoPlayTrack = -1;        // index of a track to automatically play
    /**
     * Read from the default display once in onCreate.
     */
    private int displayRotation = -1;      // display rotation at creation time

    // posts UI work to the main thread
    private final Handler handler = new Handler();

    /**
     * Member variables related to showing the track info dialog.
     */
    boolean showingTrackInfo;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Restored from saved state and applied to the dialog's ScrollView after layout; showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last stream whose metadata fetch failed; written from the fetch callback, and
     * volatile so that write is seen by later reads on the UI thread. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The running fetch for the dialog; cancelled from the progress dialog's cancel listener and
     * from onDestroy, and set to null by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; non-null means the progress dialog should be showing, and
     * it is saved under "GettingTrackInfo" so a recreated activity still counts the dialog as
     * active.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * These strings are the dialog's content; they are filled by showTrackInfo, saved and restored
     * around recreation, and read by onPrepareDialog, where an empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built from the metadata result, or empty when there is none.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track positions and the SeekBar UI while the music plays or is paused.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * These views are looked up lazily by the helpers that use them; onStop sets trackTitleView
     * and seekBar back to null so they are found again afterwards.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * May stay null when the inflated controls have no seek bar; the progress code then updates
     * only the time text.
     */
    private SeekBar seekBar;

    /**
     * Custom broadcast receivers.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and set back
     * to null in onStop after unregistering, so it is never registered twice.
     */
    private AudioServiceReceiver audioStateReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Playlist and service.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Taken from the binder's service reference on connect and set to null only in onDestroy, so
     * it may still hold the service after onStop unbinds.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Bind flags mirror serviceBound and serviceBindPending, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindPending = false;
    /**
     * Reconciles the rows' cache states in the background; cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheStatus;
    /**
     * Looked up in onCreate; several methods call getAdapter on it without a null check, so it
     * must exist before playback or list updates start.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Theme colors.
     */
    private int textColor = -536870913;
    /**
     * Tint derived from the toolbar theme for textColor in applyToolbarTheme.
     */
    private int toolbarTint = -536870913;
    /**
     * Last toolbar color from onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarColor;
    /**
     * -1 means not fetched yet; onCreate fills it from AppLabels.getLabelId, and the share
     * fallback passes it to AppLabels.getLabel.
     */
    int accentColor = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing a second toast.
     */
    private Toast statusToast = null;

    // flag to indicate whether this activity's parent app is reachable
    private static AndromoActivity.ThemeChecker parentValidator = new AndromoActivity.ThemeChecker();

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Binding callback for AudioService. On connect it refreshes the controls, then reconciles
     * playlists: an empty service list is given this one, while a matching one replaces this
     * activity's copy so both share one object. Last it runs a pending auto-play request once.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // register as a client with the AudioService
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before updateNowPlaying so playTrack, called below, sees the connection as live
            // and refreshes the controls instead of binding again.
            serviceBound = true;

            // update the UI (title, time, progress bar, state)
            updateNowPlaying();

            // update the blinking current time field (Paused state)
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // A connection made while this list is paused starts the blinking time field at
                // once, without waiting for a state broadcast.
                startBlinking();
            }

            // Without a playlist yet, the reconciliation and auto-play are left to the
            // PlaylistManagerReceiver and refreshList path.
            if (playlist == null || audioService == null)
                return;

            // make sure the service playlist is not empty
            Playlist other = audioService.getPlaylist();
            // A null or empty service playlist is replaced by this one; a different non-empty
            // playlist is left alone, so another list's playback keeps going.
            if (other == null || other.size() == 0)
            {
                audioService.setPlaylist(playlist);
                // Player type 3 is the value this class passes to the service everywhere it plays
                // or hands over a playlist.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(other))
            {
                // use the service's copy of our playlist
                playlist = other;
                // The service already has this playlist, so the activity switches to the service's
                // object and later index and state changes are shared.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // restore the adapter
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                // Point the rows at the service's object as well, so the adapter and the activity
                // read the same list.
                if (adapter != null)
                    adapter.setPlaylist(other);
            }

            // start playback once the playlist is loaded if requested
            if (autoPlayTrack >= 0)
            {
                // An explicit AutoPlayTrack index plays unconditionally, even over another
                // playlist; both auto-play requests are then cleared so a later reconnect does not
                // replay them.
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                // Without an explicit index, track 0 plays only if the service is stopped, or
                // paused on some other playlist, since && binds tighter than ||. Example: paused
                // on this same list gives false || (true && false) = false, so the paused track is
                // kept.
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying)
                    playTrack(0);
                // Cleared in both cases so the first-launch auto-play is tried once per
                // connection.
                autoPlayOnStart = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService: it selects the cache file, asks for the activity's
     * own cache to load, then starts CacheSyncTask to bring the rows' cache states in line.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast relies on the cache service returning the same ServiceBinder type as
            // AudioService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switch to the proper cache
            audioCacheService.switchCache("audio_cache.dat");

            // request cache load
            audioCacheService.requestLoad("Radio72274_cache.dat");

            // bring the rows' cache states in line with the cache
            cacheTask = new CacheSyncTask();
            // The task reads the activity through this field, so it must be set before execute.
            cacheTask.activity = Radio72274.this;
            // A new task is created on each connection; onStop cancels the one held here.
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Dropping cacheStatus forgets any cache load state when the service goes away.
            cacheStatus = null;
        }
    };

    // toggles the current time field on and off while paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        // Each blink tick first applies the current blinkOn value, then flips it; starting from
        // false the field goes INVISIBLE, then VISIBLE on the next tick, and so on.
        @Override
        public void run()
        {
            // Ticks before the controls are inflated do nothing, and blinkOn is not flipped for
            // them.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once per second while it plays: reads the position, moves the seek bar and
     * sets the formatted time, and reposts itself. A position of -1 means none is known and shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // With a seek bar the loop posts on the seek bar; without one it uses the time
                // text view.
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // The loop reposts only while playing, so pausing or stopping ends it after
                    // one more tick; updateNowPlaying starts it again.
                    if (audioService.isPlaying())  // update the progress
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");
                    // The fallback path posts on timeCurrentView, which must exist whenever there
                    // is no seek bar.
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Broadcast receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's
         * current playlist with repeat off and the saved shuffle order, sync it to the service and
         * redraw the list; NOT_LOADED triggers an expansion; ERROR only ends the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A saved playlist was read back from the file.
            if ("com.renlavik.radioetnoromania.Radio72274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // the service follows the new playlist if it has none or is using this one
                boolean makeCurrent = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)));
                // Repeat always restarts as OFF here; the saved shuffle order from
                // getPlaybackOrder is reapplied instead.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // The manager passes the new list through a static holder rather than the intent.
                Playlist newList = Radio72274_PlaylistManager.getCurrentPlaylist();
                // A null list leaves the old playlist, the service and the UI untouched.
                if (newList != null)
                {
                    // The field is replaced before syncServicePlaylist runs, and that method
                    // compares against this field.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // keep the service on the track it is playing
                    syncServicePlaylist(playlist);

                    // commit the new playlist to the adapter
                    refreshList();

                    // save the updated playlist to file
                    savePlaylist();

                    // makeCurrent was computed against the old playlist, before the field was
                    // replaced, so the service follows only if it had no list or was playing this
                    // one.
                    if (makeCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // update the UI
                    updateNowPlaying();

                    // update the blinking current time field (Paused state)
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // A list reloaded while paused restarts the blinking time field, as the
                        // service connection does.
                        startBlinking();
                    }
                }
            }
            else if ("com.renlavik.radioetnoromania.Radio72274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // start a new playlist from scratch
                expandPlaylist();
            }
            else if ("com.renlavik.radioetnoromania.Radio72274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // the service follows the new playlist if it has none or is using this one
                boolean makeCurrent = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)));
                // EXPANDED follows the LOADED path but skips savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding, and it does not touch the now
                // playing controls.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // Read through the same static holder as in the LOADED case.
                Playlist newList = Radio72274_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // keep the service on the track it is playing
                    syncServicePlaylist(playlist);

                    // commit the new playlist to the adapter
                    refreshList();

                    // Same rule as the LOADED case: only a service with no list or this list is
                    // switched.
                    if (makeCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();  // if refreshing, turn off the progress wheel
            }
            else if ("com.renlavik.radioetnoromania.Radio72274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // no action required
            }
            else if ("com.renlavik.radioetnoromania.Radio72274.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other text.
                String statusText = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        // Load and save errors leave the current playlist and UI as they are.
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();  // always turn this off
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls: state changes swap play and pause, start
     * or stop blinking and reset progress; position, now playing text and error messages update
     * the time and title. Broadcasts are ignored while the service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The playlist check below runs before any action is matched, so even error messages
            // from another list never reach the title.
            String action = intent.getAction();

            // if this playlist is not in use, ignore it
            if (!isPlayingThisPlaylist())
                return;

            // update the current state. in most cases we update more than one UI element at the same time
            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name an AudioService.PlaybackState constant for valueOf
                // below.
                String stateText = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Preparing shows the loading track's title, shows the pause button and resets
                    // progress to zero before any position arrives.
                    case Preparing:

                        // update the title to the name of the track being loaded
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // swap the play/pause buttons
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // reset the UI
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // On stop, the title is blanked unless it currently shows the no_track text.
                    // Example: "Station A" becomes "", while the no_track text is kept so an empty
                    // list still says so.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing refreshes the title and time and restarts the once-per-second
                    // progress loop through updateNowPlaying.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the last position and blinks the time field instead of polling.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // update the state icons in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every row is redrawn so each track's state icon follows the new playback state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action))
            {
                // POSITION_CHANGED carries the position to show; 0 is used when the extra is
                // missing.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);  // update the seekbar and the text
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows no_track; while stopped, any other text is
                // blanked unless the title already reads no_track, matching the Stopped case
                // above.
                String nowPlayingText = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // if we are stopped, don't show anything
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action))
            {
                // A service error replaces the track title; a missing message leaves the title as
                // it is.
                String errorMessage = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each track's cache entry in line with the
     * files on disk and the service's playback state, returning Boolean true when any entry
     * changed so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute; the task reads the activity's playlist,
         * services and cachedFileExists through it.
         */
        Radio72274 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            // Set whenever an entry's flag or state is changed, so the result tells whether the
            // rows need redrawing.
            boolean changed = false;
            // The playlist and service are read once here, so a later swap of the activity's
            // fields does not affect this pass.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Without a playlist or cache service the task returns false and the rows are not
            // touched.
            if (playlist == null || activity.audioCacheService == null)
                return new Boolean(changed);

            // Both settings are read once per run; saveCache decides whether downloaded files stay
            // cached.
            boolean saveCache = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // With a service the pass also reconciles PLAYING, STREAMING and PAUSED states;
            // without one only the files are checked.
            if (audioService != null)
            {
                // get the current track
                boolean withIsCurrentTrue = playlist.isSameAs(audioService.getPlaylist());
                // When the service plays another list the current track is AudioItem.empty(),
                // which no row should match.
                AudioItem curTrack = withIsCurrentTrue ? audioService.getCurrentItem() : AudioItem.empty();

                // for each track in the playlist...
                int count = playlist.size();
                // isCancelled is checked before each track, so onStop's cancel ends the loop
                // early.
                for (int i = 0; i < count && !isCancelled(); ++i)
                {
                    AudioItem trackInfo = playlist.getItem(i);
                    if (trackInfo == null)
                        continue;
                    String uri = trackInfo.uri;
                    boolean isCurrentTrack = trackInfo.isSameAs(curTrack);

                    // Only tracks the cache service reports as downloaded have their cache entry
                    // checked here.
                    if (activity.audioCacheService.isDownloaded(uri))
                    {
                        CacheItem item = activity.audioCacheService.getItem(uri);
                        // A cached entry is uncached when caching is off or its file is gone.
                        // Example: saveCache false with the file present still uncaches it.
                        if (item.cached)
                        {
                            // if the keep-cache setting is false or the file doesn't exist, uncache the item
                            if (!(saveCache && activity.cachedFileExists(item.fileName)))
                            {
                                activity.audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // A downloaded entry that is not yet flagged is flagged cached when
                            // caching is on and the file exists, otherwise reset to NONE; both
                            // count as a change.
                            if (saveCache && activity.cachedFileExists(item.fileName))
                                activity.audioCacheService.setItemFlag(uri, true);
                            else
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            changed = true;
                        }

                        // The state is taken from the item object fetched above, after the flag
                        // and status updates.
                        CacheItem.CacheState state = item.state;
                        // Queued tracks are only pushed to download when auto-download is on and
                        // the track is downloadable and not a live stream.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED)
                        {
                            // if auto-download is true and the item is queued, make sure its download is active
                            if (trackInfo.isDownloadable() && !trackInfo.type.isLiveStream())
                                activity.audioCacheService.downloadItem(trackInfo.uri);
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                            (!withIsCurrentTrue || !isCurrentTrack))
                        {
                            // stop all items not playing
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            // Any row still marked PLAYING or STREAMING that is not the service's
                            // current track of this list is set to STOPPED.
                            changed = true;
                        }
                    }

                    // The current track gets its state from the service even if it is not
                    // downloaded: STREAMING or PLAYING while playing, PAUSED while paused, and
                    // otherwise unchanged.
                    if (withIsCurrentTrue && isCurrentTrack)
                    {
                        if (audioService.isPlaying())
                        {
                            activity.audioCacheService.setItemStatus(uri, audioService.isStreaming() ?
                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            changed = true;
                        }
                        else if (audioService.isPaused())
                        {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                // no service; only check the persisted files
                int count = playlist.size();
                // Without a service the same file reconciliation runs, but playback states are
                // left alone.
                for (int i = 0; i < count && !isCancelled(); ++i)
                {
                    AudioItem trackInfo = playlist.getItem(i);
                    if (trackInfo == null)
                        continue;
                    String uri = trackInfo.uri;
                    if (!activity.audioCacheService.isDownloaded(uri))
                        continue;

                    CacheItem item = activity.audioCacheService.getItem(uri);
                    // A cached entry whose file is kept and still present is skipped without
                    // counting as a change.
                    if (item.cached)
                    {
                        if (saveCache && activity.cachedFileExists(item.fileName))
                            continue;
                        activity.audioCacheService.setItemFlag(uri, false);
                    }
                    else
                    {
                        // Uncached entries in any state other than DOWNLOADED are skipped.
                        if (item.state != CacheItem.CacheState.DOWNLOADED)
                            continue;
                        if (saveCache && activity.cachedFileExists(item.fileName))
                            activity.audioCacheService.setItemFlag(uri, true);
                        else
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    // Reached only after one of the updates above, since every unchanged case hits
                    // continue.
                    changed = true;
                }
            }
            // The Boolean result goes to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean b = (Boolean) result;
            // A cancelled task leaves the rows alone even if entries changed.
            if (!isCancelled())
            {
                // The list is redrawn only when an entry changed and the RecyclerView exists.
                if (b.booleanValue() && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // called by the adapter when a track is tapped
    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored; other values go straight to playTrack.
        if (position < 0)
            return;

        playTrack(position);
        {
            String eventName = analyticsEventName();
            String eventLabel = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row: a header with the track title and track info when the
     * item exists, then ringtone, notification, alarm and share entries gated by their flags. Each
     * item stores the row position as its item id and its action as its group id, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // An invalid position or a missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);  // always show the track name on top

            // show element for track info
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // only show the ringtone option if the device is a phone
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        // Notification and alarm entries are not tied to telephony, unlike the ringtone entry
        // above.
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        // add the Share choice if enabled
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Title reported to the base activity for analytics, taken from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio72274_activity_title);
    }

    /**
     * Builds the analytics event name from the activity type. Example: "Radio".toLowerCase() gives
     * "radio", so the result is "radio_event".
     */
    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentValidator.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Sets the shuffle order on this activity's playlist and on the service's playlist, stores its
     * name under PLAYLIST_MODE for getPlaybackOrder to read back, and shows the prompt when one is
     * given.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode newOrder, String prompt)
    {
        // update the playlist and the service's playlist
        if (playlist != null)
            playlist.shuffleMode = newOrder;
        // The service's playlist may be another object or another list entirely; it gets the same
        // order either way.
        Playlist newList = audioService != null ? audioService.getPlaylist() : null;
        if (newList != null)
            newList.shuffleMode = newOrder;

        // update prefs
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                // commit writes synchronously, so getPlaybackOrder sees the new mode immediately
                // afterwards.
                editor.commit();
            }
        }

        // show a prompt
        if (prompt != null && prompt.length() > 0)
            showToast(prompt);
    }

    /**
     * Sets the repeat mode on the service and on this playlist, stores its name under REPEAT_MODE
     * in the settings preferences, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        // update the service and the playlist object
        AudioService service = audioService;
        if (service != null)
            service.setRepeatMode(mode);
        // Local copies keep both checks and updates on the same objects within this call.
        Playlist playlist = this.playlist;
        if (playlist != null)
            playlist.repeatMode = mode;

        // update prefs
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // show a prompt
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the maximum age in
     * milliseconds is passed along, and the manager answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxPersistTimeMs)
    {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72274.PlaylistManager.action.LOAD", null, this, Radio72274_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72274_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPersistTimeMs);
        startService(intent);
    }

    /**
     * Called with a fetch result for a track: it forgets the pending fetch, then on the main
     * thread closes the progress dialog, builds the dialog strings and opens the track info
     * dialog. A null or empty result shows only the track's title and description.
     */
    void showTrackInfo(final AudioItem item, final AudioResult info)
    {
        // Clearing these first means the progress dialog's cancel listener finds no task to cancel
        // once the result is in.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            // The result may arrive from a background callback, so the dialog work is posted to
            // the handler created with the activity.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // close the progress dialog
                    removeDialog(3);

                    String shoutcast;
                    // AudioResult.empty() is compared by reference, so the empty result has to be
                    // that shared object.
                    if (info != null && info != AudioResult.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // set the dialog strings
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

                        // Five lines: online when status is non-zero, else offline, then current
                        // and unique listeners, peak, max and bitrate, each from its own string
                        // resource.
                        shoutcast =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        shoutcast = "";

                        // set the dialog strings
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog, since onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Looks up the time view on first use, and sets the text only when the view exists.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Stores the text in statusText before touching the view, so the title survives rotation and
     * the Stopped checks see it even when the view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Shows a short toast for a non-empty message, reusing one Toast object; null and empty
     * messages show nothing.
     */
    private void showToast(String msg)
    {
        if (msg == null)
            msg = "";
        if (msg.length() > 0)
        {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null)
            {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * Cached prefs.
     */
    private SharedPreferences getSettingsPrefs()
    {
        // Settings such as PLAYLIST_MODE and REPEAT_MODE live in this named file, apart from the
        // activity's own preferences that hold the list position.
        return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file; the intent carries
     * only the file name, and the list itself is handed over through setCurrentPlaylist just
     * before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72274.PlaylistManager.action.SAVE", null, this, Radio72274_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72274_playlist.json");
        Radio72274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays: a builder with the
     * playlist's name, id and current shuffle order is placed in the manager's static holder, the
     * resource ids go in the intent, and the manager saves after expanding. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        // The application context is used for this intent, unlike the load and save requests.
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72274.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72274_PlaylistManager.class);
        // No tracks are added to this builder; the manager fills them from the resource ids below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio72274/radio_playlist_387867_389039_72274";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio72274_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72274_track_files);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72274_track_titles);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72274_track_descriptions);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72274_track_types);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72274_playlist.json");
        // Saving after expansion is why the EXPANDED broadcast handler does not save again.
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Attaches a new adapter for the playlist or swaps the list into the existing one, restores
     * the saved scroll position, then handles any pending auto-play once both the playlist and the
     * service exist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as context and as both row
        // listeners.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio72274));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The position saved by saveListPosition; 0 when none was stored.
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItem);
        }

        // Without the service yet, the auto-play requests stay set for the service connection to
        // handle.
        if (playlist == null || audioService == null)
            return;

        // Unlike the service connection, an explicit index plays only when the service is stopped,
        // or paused on another list. Example: paused on this list gives false || (true && false),
        // so nothing new starts.
        if (autoPlayTrack >= 0)
        {
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isPlaying)
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (autoPlayOnStart)
        {
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isPlaying)
                playTrack(0);
        }
        // Cleared only once the service and playlist are present, because of the early return
        // above.
        autoPlayOnStart = false;
    }

    /**
     * Plays the track at pos: marks it current, hands this playlist to the service and starts the
     * service's play action with the index. The controls refresh immediately if the service is
     * bound, otherwise a bind is started and the connection callback refreshes them.
     */
    private void playTrack(int pos)
    {
        if (playlist!=null)
            playlist.setCurrentIndex(pos);
        // The track is taken from the adapter; with no adapter or no item at pos nothing plays,
        // though the playlist's current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter !=null ? adapter.getItem(pos) : null;
        if (track == null||audioService ==null)
            return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        // The play action name comes from the service, and the intent targets the service's
        // runtime class.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", pos);
        startService(intent);
        // Dropping the cached title view makes updateNowPlaying set the title from the service
        // again, since it sets it only when this field is null.
        trackTitleView = null;
        if (!serviceBound)
        {
            serviceBindPending = true;
            // The play intent is reused for binding; serviceBindPending records the bind so
            // onStart and onStop handle it.
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updateNowPlaying();
    }

    /**
     * Shows the refresh progress by expanding the refresh item's action view; when the menu isn't
     * built yet, progressActive records the request and onCreateOptionsMenu calls this again.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The spinner is now showing, so there is no longer a pending request.
            progressActive = false;
        }
        else
            progressActive = true;
    }

    /**
     * Collapses the refresh action view if there is one and always clears any pending spinner
     * request.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    private void startBlinking()
    {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Stops blinking only when the time view exists, and then forces it VISIBLE so a stop during
     * an invisible phase does not leave the time hidden.
     */
    private void stopBlinking()
    {
        if (blinkController != null && timeCurrentView != null)
        {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar to 0 and the time to "0:00", looking up the seek bar first if needed.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    // hands a newly loaded playlist to the service, keeping the service on its current track
    private void syncServicePlaylist(Playlist newList)
    {
        // Nothing to sync without a service or a new list.
        if (audioService == null || newList == null)
            return;

        // With no list in the service the new one is simply installed below.
        Playlist oldList = audioService.getPlaylist();
        if (oldList != null)
        {
            Playlist.prepare();
            // The playlist field already holds newList at both call sites, so a match skips the
            // index search and only the state is copied.
            if (!oldList.matches(playlist))
            {
                // When the service is on a different playlist its list is kept and this method
                // returns without replacing it.
                if (!oldList.isSameAs(newList))
                    return;

                // The old current index is trusted only if its item is still the service's current
                // item; otherwise the item is looked up in the new list.
                int pos = oldList.getCurrentIndex();
                if (pos == -1 || !AudioItem.areSame(oldList.getItem(pos), audioService.getCurrentItem()))
                {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null)
                    {
                        // Item equality is tried first, then the uri. Example: a track whose entry
                        // changed but kept its uri is still found by indexOfUri.
                        pos = newList.indexOf(serviceItem);
                        if (pos == -1)
                            pos = newList.indexOfUri(serviceItem.uri);
                    }
                    else
                        pos = -1;
                }
                // A -1 or out-of-range result leaves the new list's current index as it was.
                if (newList.isValidIndex(pos))
                    newList.setCurrentIndex(pos);
            }
            // The new list carries over the service's playback state so rows show the right state
            // icon.
            newList.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.playerType = 3;
    }

    /**
     * True only when the cache service exists, the name is non-empty and the file at the cache
     * service's path for that name exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies a text color to the play, pause and stop icons and the title and time texts. Passing
     * -1 derives it from the toolbar theme's primary color and its tint; any other value is used
     * as is. toolbarTint is then recomputed from the theme for the chosen color.
     */
    private void applyToolbarTheme(int color)
    {
        // When -1 is passed and the theme attribute is missing, textColor keeps its previous
        // value.
        if (color == -1)
        {
            // adjust text color to toolbar color's brightness
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), color);
            }
        }
        else
        {
            textColor = color;
        }
        // Starts as the text color and stays so unless the theme below yields a tint.
        toolbarTint = textColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), textColor);

        // set the play and pause buttons
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);

        // set the current time text
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);

        // stop button
        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Records the pending type (1 ringtone, 2 notification, 3 alarm) and track, then needs the
     * storage write permission: if it is missing, the permission is requested with the type as
     * request code, possibly after an explanation dialog, and onRequestPermissionsResult finishes
     * the work. With permission it starts the ringtone service right away.
     */
    private void requestSetRingtone(int type, int index)
    {
        // Stored first so the explanation dialog and the permission result can both read them.
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // we might still be lacking storage access
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // show an explanation to the user *asynchronously*; after the user
                // sees the explanation, try again to request the permission.
                String s = getString(R.string.file_save_permission_request);
                showConfirmDialog(s, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is the request code, which
                                // onRequestPermissionsResult maps back to the sound type.
                                ActivityCompat.requestPermissions(Radio72274.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the explanation drops the pending request entirely.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // no explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
            // The pending values are kept here; they are cleared when the permission result
            // arrives.
            return;
        }

        // we have file writing access, so we're good to set the ringtone
        switch (type)
        {
            // The internal type 1, 2 or 3 is translated to the matching RingtoneManager constant;
            // any other value starts nothing.
            case 1:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after the synchronous path as well, so no pending request lingers.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no telephony.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Records the pending request and asks to open the system write settings screen;
     * onActivityResult with code 50 resumes the request if permission was granted there.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The screen opens for this package, so the user grants the permission to
                        // this app.
                        intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                        // 50 is the request code onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and the item at
     * trackIndex exist, that the item is not a live stream, and that a ringtone is set only on a
     * phone, toasting the first failure; then starts SetRingtoneService with the item, playlist
     * folder and RingtoneManager type.
     */
    private void startSetRingtoneService(int trackIndex, int type)
    {
        // first make sure the external storage is available for writing
        String state = Environment.getExternalStorageState();
        // The storage message names the sound type, so the type here must be one of the three
        // RingtoneManager constants.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // pull up the playlist item related to the specified index and start a
        // service to set it using the specified type
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Out-of-range indexes and null items both take the error toast below.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // a live stream can't be set, so show an error toast
        if (item.type.isLiveStream())
        {
            String errMsg = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type));
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            return;
        }

        // if this is a ringtone but the device doesn't have a phone, show the message
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            // Only the ringtone type needs telephony; notification and alarm sounds go ahead
            // without it.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item is passed as an intent extra, so AudioItem must be a Parcelable or
        // Serializable.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Builds the share text for a track: title, then artist, album and year in parentheses, then
     * the url when the item has one. Example: title "Song", artist "A", year "1999" and no album
     * give "Song (A, 1999)". Without a title the uri alone is used.
     */
    private String describeItem(AudioItem audioItem)
    {
        String s = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            // The uri fallback has no details and is not checked with hasUrl.
            if (title == null || title.length() == 0)
            {
                // no title; use the uri
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    s = audioItem.uri;
            }
            else
            {
                s = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Empty parts are skipped so the parentheses never hold leading or doubled commas.
                if (hasArtist || hasAlbum || hasYear)
                {
                    s += " (";
                    if (hasArtist)
                    {
                        s += artist;
                        if (hasAlbum)
                            s += ", " + album;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        s += album;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else if (hasYear)
                        s += year;
                    s += ")";
                }

                // The url is added after a space. Example: "Song (A)" becomes "Song (A) " followed
                // by the uri.
                if (audioItem.hasUrl())
                {
                    if (s.length() > 0)
                        s += " ";
                    s += audioItem.uri;
                }
            }
        }

        // A non-empty result passes through the listening_to format; an empty one stays empty.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Maps a RingtoneManager type to its display label for error messages.
     */
    private String ringtoneTypeLabel(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            // Only the three constants above are valid; any other type throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * True only when both the service and the playlist exist and the service's list is the same
     * playlist as this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns the shuffle order: the saved PLAYLIST_MODE preference wins, then this playlist's
     * mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name must match a ShuffleMode constant; valueOf throws for any other.
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);

        // Only with no saved preference are the playlist and service modes consulted, and either
        // may be returned as is.
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        // Save list position
        int posY = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, so the top position 0 is saved.
        if (posY == -1)
            posY = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Read back by refreshList to scroll to the same row.
                editor.putInt("listIndex", posY);

                // copy the playback state and index in
                if (playlist != null)
                {
                    // The playback state name and current index are stored with the position.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, in onPause as well as before a refresh.
                editor.commit();
            }
        }
    }

    /**
     * Update the UI about the player (current state, title, position) if the service is
     * playing this activity's playlist.
     */
    private void updateNowPlaying()
    {
        // if the same list is playing, update the controls state, seek bar, etc.
        if(audioService!=null && isPlayingThisPlaylist())
        {
            // hasTrack separates a loaded track, whose title and position are shown, from an empty
            // service, which shows "0:00".
            if (audioService.hasTrack())
            {

                // The title is set only when the view is not cached, which is why playTrack and
                // onStop set trackTitleView back to null.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                // -1 means the service has no position yet, so "0:00" is shown.
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // Starts the once-per-second progress loop; it is posted on the time view, so
                // nothing starts before that view is found.
                if (audioService.isPlaying())
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);


            }
            else
            {
                setTimeText("0:00");
            }

            // The buttons are updated whether or not a track is loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when showPause is true and the service is
     * playing this playlist, otherwise play.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        boolean pauseVisible = showPause && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(pauseVisible ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(pauseVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * True when the uri differs from the last failing stream uri. Example: after a failure for
     * "u1", "u1" gives false and "u2" gives true; null always gives false.
     */
    private boolean isNewBadHtml(String originalUrl)
    {
        return originalUrl != null && !originalUrl.equals(lastBadHtml);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores dialog and status state after recreation, reads
     * the auto-play extras, then gets a playlist: expandable lists are loaded from the saved file
     * by the manager, others are built directly from resource arrays. If the manager is already
     * loading, the existing work is left to finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for all receivers registered in onStart.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // set this activity's title
        setToolbarTitle(R.string.Radio72274_activity_title);

        // inflate the radio controls
        ViewStub streamControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout; if inflation returns nothing, the
        // stub is hidden.
        if (streamControls != null)
        {
            streamControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            streamControls.setInflatedId(View.NO_ID);
            if (streamControls.inflate() == null)
                streamControls.setVisibility(View.GONE);
        }

        // set up the UI
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);


        // Rows are laid out vertically by a LinearLayoutManager that saveListPosition reads.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        // Filled only once, on the first onCreate of this instance.
        if (accentColor == -1)
            accentColor = AppLabels.getLabelId(this);

        // whether a track info dialog is shown or being prepared
        boolean trackInfoActive = false;

        // pick up any configuration change, if it happened
        if (savedInstanceState != null)
        {
            // trackInfoActive starts from whether the dialog was showing and becomes true below if
            // a fetch was still pending.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The key is "LastBad7Html", matching onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation still counts as an active dialog, which affects
            // the saved-list age below.
            if (pendingTrackInfoItem != null)
                trackInfoActive = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes this key only while the dialog was
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored from saved text so it survives rotation before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // A pending spinner request survives recreation and is replayed in
            // onCreateOptionsMenu.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // add any contextual info to alter the app's behavior
        boolean launchFromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // A launch from the playback notification must not restart playback.
            launchFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // on a fresh launch that didn't come from the notification, play the first track
        autoPlayOnStart = ((savedInstanceState == null && !launchFromNotification));

        // When the manager is not already loading, this activity starts its own load or builds the
        // list itself.
        if (!Radio72274_PlaylistManager.isLoading(this))
        {
            // if we can expand, load the saved expanded list, or if it is gone, expand it
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72274_track_types, R.array.Radio72274_track_files);
            // Expandable lists use the saved file and show the refresh button for a later
            // re-expansion.
            if (playlistExpandable)
            {
                // display the refresh button
                needRefresh = true;
                // don't accept a saved list while a track info dialog is open
                long maxSaveAge = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                // 86400000 ms is 24 hours; with a dialog active 0 is passed instead. The result
                // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
                // expansion.
                loadPlaylist(maxSaveAge);
            }
            else
            {
                // A list that cannot expand is built here synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio72274/radio_playlist_387867_389039_72274";
                builder = builder.addTracks(this, R.array.Radio72274_track_files, R.array.Radio72274_track_titles,
                    R.array.Radio72274_track_descriptions, R.array.Radio72274_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                // Repeat starts OFF and the shuffle order comes from the preferences, as in the
                // broadcast handlers.
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh launch the flags are computed again; after recreation they were restored
            // from the saved state above.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio72274_track_types,
                    R.array.Radio72274_track_files);
            }

            //  don't reload or re-expand the playlist
            if (Radio72274_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the contentAdLayout container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation is recorded only when a default display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // set initial toolbar theming values
        applyToolbarTheme(-1);
    }

    /**
     * Cancels any running track info fetch and drops the service reference before the base class
     * is torn down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // This is the only place the service reference is cleared; onStop unbinds but keeps it.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * For an expandable playlist, a restart asks the manager again: a list left EXPANDED is
     * expanded anew, a SAVED one is reloaded if it is at most 24 hours old. Other statuses are
     * left alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        AdManager.resume();

        // Non-expandable lists were built from resources in onCreate and need nothing here.
        if (!playlistExpandable)
            return;

        // make sure we still have a good playlist
        PlaylistStatus status = Radio72274_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(86400000L);
        }
    }

    /**
     * Binds the audio and cache services unless already bound or binding, registers the three
     * local receivers once, and refreshes the now playing controls from whatever service reference
     * is held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once until onStop clears both flags.
        if (!serviceBound && !serviceBindPending)  // can't be both bound and pending
        {
            serviceBindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
            // START action and player type 3.
            Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending)
        {
            cacheBindPending = true;
            // The cache binding also auto-creates its service and triggers the cache sync on
            // connect.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // observe state and playlist changes
        if (audioStateReceiver == null)
        {
            // Every action broadcast by the audio service that AudioServiceReceiver handles is
            // added to this one filter.
            IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            // The default category is added to each filter, as with the other receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null)
                localBroadcast.registerReceiver(audioStateReceiver, filter);
        }
        // Ringtone results from SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }
        // All five playlist manager actions handled by PlaylistManagerReceiver, including the
        // ignored PLAYLIST_SAVED.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.Radio72274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio72274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio72274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renlavik.radioetnoromania.Radio72274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renlavik.radioetnoromania.Radio72274.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // update the UI (title, time, progress bar, state)
        updateNowPlaying();
    }


    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters all
     * receivers and drops cached views, reversing onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // update our persisted file so on relaunch we get the newest info
        if (playlistExpandable && !Radio72274_PlaylistManager.isSaving(this))
        {
            // Skipped while the manager is already saving, so two saves are not queued.
            savePlaylist();
        }

        // Cancelling with true also interrupts the background pass; onPostExecute then leaves the
        // rows alone.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that has not connected yet is also unbound, since bindService already registered
        // the connection.
        if (serviceBound || serviceBindPending)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound || cacheBindPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }

        // playlist state observers
        if (audioStateReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are found again after restart, through the helpers that look them up.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();  // always turn off
    }

    /**
     * Saves the scroll position, playback state and current index each time the activity leaves
     * the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // record the scroll position
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back: pending track info item, last failing uri, dialog
     * flag and contents, scroll offset, spinner and refresh flags, expandability and the status
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save the item whose info is being fetched
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        // Saved even when null, under the same "LastBad7Html" key onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        // save the dialog's open/closed state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the last known scroll position so we can resume at the same place
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is read only while the dialog is showing; otherwise the key is
            // absent and onCreate uses 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the data needed to restore the dialog
        outState.putString("TrackInfoTitle", trackInfoTitle);
        // The dialog contents are saved even when it is closed, so a pending fetch can still show
        // them after recreation.
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the progress spinner state
        outState.putBoolean("StartProgressWhenActionReady", progressActive);

        // Save whether a refresh button is present
        outState.putBoolean("NeedRefreshAction", needRefresh);

        // Save whether the playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the user-readable status so we can recreate the text after a rotation
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the menu, keeps the share button always in the action bar or removes it, and keeps
     * the refresh item only when the playlist can be refreshed, replaying a spinner request that
     * came before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflate resource for this activity
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share available?
        if (shareButtonEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh available?
        if (needRefresh)
        {
            // refreshMenuItem is what showRefreshSpinner and hideRefreshSpinner act on.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                showRefreshSpinner();
        }
        else
        {
            // make sure it can't be seen
            refreshMenuItem = null;
            // Setting the field to null first makes the spinner helpers fall back to the
            // progressActive flag.
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu as well, with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu; newItem marks whether this class fully handled the item. Shuffle
     * changes and anything unmatched are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean newItem = false;

        switch (item.getItemId())
        {
            // This entry always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                newItem = true;
                break;

            // The shuffle entries change the order without a prompt and still fall through to the
            // base class.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                newItem = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                newItem = false;
                break;

            // Without a playlist the repeat entries do nothing here and go to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    newItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    newItem = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    newItem = true;
                }
                break;

            // Stop goes through the service's stop action, and counts as handled even with no
            // service.
            case R.id.stop:
                AudioService service = audioService;
                if (service != null)
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                newItem = true;
                break;

            // Builds share text: with a loaded service track it uses the now playing text, unless
            // it is no_track, plus the item's url; otherwise the playlist's current item through
            // describeItem; if both are empty, the listening_to text with the app label.
            case R.id.share:
                String msg = "";

                // The service's track is used even when the service plays another list.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Only used when the playlist has a current index; -1 skips it.
                    msg = describeItem(playlist.getCurrentItem());
                }

                // The fallback ensures the share intent never carries empty text.
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));

                // share the text
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                newItem = true;
                break;

            // Saves the scroll position first so the refreshed list reopens at the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                String eventName = analyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();
                newItem = true;
                break;
        }

        // Handled items return true without involving the base class.
        if (!newItem)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Creates dialog 2, the track info view with an OK button, and dialog 3, an indeterminate
     * progress dialog shown while info is fetched; onPrepareDialog fills in 2 and starts the fetch
     * for 3.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:  // track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Both OK and cancel clear the flag, so a closed dialog is not
                            // restored after rotation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            }

            case 3:  // waiting for track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog so it is created
                // fresh next time; with no task running, the dialog is dismissed without removal.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // stop fetching the track info
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 it fills each section from the trackInfo strings, hiding the heading, rule and
     * text of any empty one. For dialog 3 it starts the fetch for the pending track: stream
     * metadata for live streams, the file for assets, or an HTTP lookup otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Skipped when the dialog is no longer meant to be showing or its view is gone.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // set the dialog strings
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title falls back to the track_has_no_title text.
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    // Each section has a heading, a rule and a text view, all shown or all hidden
                    // together.
                    View line = trackInfoView.findViewById(R.id.artist_heading);
                    View lineRule = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (lineRule != null)
                            lineRule.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (lineRule != null)
                            lineRule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.album_heading);
                    lineRule = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (lineRule != null)
                            lineRule.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (lineRule != null)
                            lineRule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.year_heading);
                    lineRule = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (lineRule != null)
                            lineRule.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (lineRule != null)
                            lineRule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (lineRule != null)
                            lineRule.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (lineRule != null)
                            lineRule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.description_heading);
                    lineRule = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores the scroll offset, since the
                    // description is the part long enough to scroll.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (lineRule != null)
                            lineRule.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                        }
                        else
                            return;

                        // restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting defers the scroll until after layout, when the text has its
                            // final height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    else
                    {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (lineRule != null)
                            lineRule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
            {
                // The pending item was set by the context menu or restored from saved state.
                final AudioItem trackInfo = pendingTrackInfoItem;
                // Nothing to fetch, so the progress dialog is removed on the next main-thread pass
                // rather than during its own preparation.
                if (trackInfo == null)
                {
                    // nothing to look up; close the progress dialog
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live streams use the metadata fetch instead of reading the file.
                if (trackInfo.type.isLiveStream())
                {
                    // don't retry a stream whose status page failed last time
                    if (isNewBadHtml(trackInfo.uri))
                    {
                        // The pending item stays set so rotation during the fetch keeps the dialog
                        // active.
                        pendingTrackInfoItem = trackInfo;
                        MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult(AudioResult info)
                            {
                                // A successful result leads to showTrackInfo, which closes the
                                // progress dialog and opens the info dialog.
                                showTrackInfo(trackInfo, info);
                            }

                            @Override
                            public void onError(String text, int code)
                            {
                                // Remembers the failing uri so the next request skips the network
                                // fetch. The empty result that follows shows the title alone.
                                lastBadHtml = trackInfo.uri;
                            }
                        };
                        // The task is stored so cancel and onDestroy can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfo.uri});
                    }
                    else
                    {
                        // show the title alone
                        showTrackInfo(trackInfo, AudioResult.empty());
                    }
                    return;
                }

                // Non-stream tracks report through Radio72274_TrackInfoLoadedCallback rather than
                // an inline listener.
                pendingTrackInfoItem = trackInfo;
                TrackInfoCallback callback = new Radio72274_TrackInfoLoadedCallback(this, trackInfo);

                // Asset tracks are read from the app's packaged assets through a file descriptor.
                if (trackInfo.isAsset())
                {
                    AssetFetchTask task = new AssetFetchTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String item = trackInfo.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed. Example: folder "music" and uri
                        // "a.mp3" give "music/a.mp3".
                        String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + item : item;
                        // openFd throws IOException when the path cannot be opened as a file
                        // descriptor; the catch then shows the title-only dialog.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // The failed task is forgotten so cancel paths find nothing to stop.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(trackInfo, AudioResult.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other track is looked up over HTTP by its uri.
                HttpInfoTask task = new HttpInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{trackInfo.uri});
                break;
            }
        }
    }

    /**
     * Handles the control buttons: play, pause and stop send service actions; previous and next go
     * through the service when it plays this list and otherwise only move the local index; the
     * shuffle indicator toggles the order and the repeat indicator cycles the repeat mode.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play hands this playlist to the service and plays its current index, or 0 without a
            // playlist; nothing happens before the service is bound.
            if (id == R.id.play)
            {
                // start playback
                if (audioService != null)
                {
                    // The service is switched to this playlist even if it was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    {
                        String eventName = analyticsEventName();
                        String eventLabel = getActivityTitleForAnalytics();
                    }
                }
            }
            else if (id == R.id.pause)
            {
                // Pause is sent to the service whatever list it is playing.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                AudioService service = audioService;
                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Without this list playing, previous only moves the current index and redraws the
                // rows; playback is not started.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Next uses AdvanceReason.MANUAL so the playlist can tell a user skip from an
                    // automatic advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective order, and
                // the prompt says which is now active.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
                // or mode counts as OFF, so the first press turns single-track repeat on.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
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

    /**
     * Returning from the write settings screen: if settings can now be written and a request is
     * pending, it resumes with the storage permission check; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set; a cancelled dialog has already reset
                // them.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestSetRingtone(pendingRingtoneType, pendingTrackIndex);  // this might raise another dialog
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Dispatches a context menu choice: the item id is the row position and the group id the
     * action, matching onCreateTrackContextMenu. Groups 1 to 6 are built by that menu; the cache
     * and playback groups 11 to 19 are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An id of -1 carries no row position, so the base class handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        // Group ids match those given in onCreateTrackContextMenu: 1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info.
        switch (item.getGroupId())
        {
            // Each sound type first needs settings write access, then goes through
            // requestSetRingtone with its internal type number.
            case 1:  // ringtone
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        requestSetRingtone(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                }
                break;

            case 2:  // notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestSetRingtone(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                }
                break;

            case 3:  // alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestSetRingtone(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                }
                break;

            case 4:  // share
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        // The share text is built for the tapped row, not the playing track.
                        AudioItem trackInfo = playlist.getItem(itemId);
                        if (trackInfo != null)
                        {
                            String msg = describeItem(trackInfo);
                            // Empty descriptions fall back to the listening_to text with the app
                            // label, as in the options menu share.
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));

                            // share the text
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);

                            // type of the content to be shared
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                            startActivity(shareIntent);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Track info records the row's item as pending and shows the progress dialog;
            // onPrepareDialog then starts the fetch.
            case 6:  // track info
                if (playlist != null)
                {
                    AudioItem trackInfo = playlist.getItem(itemId);
                    if (trackInfo != null)
                    {
                        trackInfo.type.isLiveStream();
                        pendingTrackInfoItem = trackInfo;
                        showDialog(3);
                    }
                }
                break;

            // Download and play: a PendingIntent that plays this track and can reload the playlist
            // is handed to the cache service, either directly or through a DOWNLOAD intent if the
            // cache service is not bound.
            case 11:  // download and play
            {
                AudioItem trackInfo = playlist != null ? playlist.getItem(itemId) : null;
                if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream())
                {
                    // PendingIntent matching ignores extras, so a fresh request code keeps this
                    // play request from reusing an earlier one with other extras.
                    int autoPlayIntentId = IdGenerator.next();
                    Playlist thisList = playlist;
                    String title = trackInfo.title;
                    Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                    // The playlist id and manager prefix let the service identify this playlist
                    // when the download completes.
                    if (thisList != null)
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", thisList.id);
                    playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio72274_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", title);
                    Intent loadIntent = Radio72274_PlaylistManager.createLoadIntent(this, "Radio72274_playlist.json");
                    // The load intent is wrapped in its own PendingIntent with another fresh
                    // request code.
                    playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayIntentId, playIntent, 0);

                    // Without a PendingIntent the download is not started and an error toast is
                    // shown.
                    if (pendingIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    if (audioCacheService != null)
                    {
                        // The two booleans and the PendingIntent are passed through as the cache
                        // service's download arguments.
                        audioCacheService.download(trackInfo.uri, false, true, pendingIntent);
                    }
                    else
                    {
                        // start the cache service with the download
                        Intent cacheIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", trackInfo.uri);
                        cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheIntent);
                    }
                    {
                        String eventName = analyticsEventName();
                        String eventLabel = getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Plain download: the same eligibility check as above, but no play request is
            // attached.
            case 12:  // download
            {
                AudioItem trackInfo = playlist != null ? playlist.getItem(itemId) : null;
                if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadItem(trackInfo.uri);
                    }
                    else
                    {
                        // start the cache service with the download
                        Intent cacheIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", trackInfo.uri);
                        cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                break;
            }

            case 13:  // cancel download
            {
                // Cancel needs both the playlist and a bound cache service; otherwise nothing is
                // cancelled.
                AudioItem trackInfo = playlist != null && audioCacheService != null ? playlist.getItem(itemId) : null;
                if (trackInfo != null)
                {
                    audioCacheService.cancelDownload(trackInfo.uri);
                }
                break;
            }

            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15:  // play
                playTrack(itemId);
                {
                    String eventName = analyticsEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                }
                break;

            case 16:  // pause
                // Pause and stop act only when the row is the current track of this playlist in
                // the service.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:  // stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop and clear: stops playback directly if the row is the service's current track of
            // this list, and sets the cache item's size to 0; the rows are redrawn when either
            // happened.
            case 18:  // stop and clear the cached item
                if (audioService != null && playlist != null)
                {
                    boolean deleteSucceeded = false;
                    // A row that is not playing only has its cache size reset, which requires the
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        deleteSucceeded = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        deleteSucceeded = true;
                    }

                    // update the item state
                    if (deleteSucceeded)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete goes through the bound cache service, or a DELETE intent that starts it.
            case 19:  // remove from cache
            {
                AudioItem trackInfo = playlist != null ? playlist.getItem(itemId) : null;
                if (trackInfo != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteItem(trackInfo.uri);
                    }
                    else
                    {
                        // start the cache service with the delete request
                        Intent cacheIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", trackInfo.uri);
                        startService(cacheIntent);
                    }
                }
                break;
            }

            // Groups not listed here go to the base class, which returns its own result.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Completes a storage permission request made by requestSetRingtone: codes 1, 2 and 3 map to
     * ringtone, notification and alarm and start the service for the pending track when granted.
     * The pending values are cleared in every case, including other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array, as when the request is interrupted, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result so a later request starts clean.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called with the toolbar and text colors from the base class: a toolbar color other than -1
     * also colors the controls bar, and the text color, where -1 means derive it from the theme,
     * goes to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int text)
    {
        if (toolbar != -1)
        {
            // color the controls like the toolbar
            toolbarColor = toolbar;
            // The controls container is looked up by the stub's id and cast to LinearLayout.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Runs even when no toolbar color arrived, so the control icons and texts are always
        // themed.
        applyToolbarTheme(text);
    }
}
