/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it play, pause, stop, next and previous intents, while a bound AudioCacheService tracks
 * downloaded copies of rows. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved by Radio168614_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. Bindings and the three receivers are created in onStart and released
 * in onStop, so every service field must be treated as possibly null between those calls. Track
 * info is fetched while progress dialog 3 is up and then shown in dialog 2, and its text fields
 * survive recreation through the saved instance state. Setting a row as ringtone, notification or
 * alarm sound first needs write-settings access and then storage permission, with the pending
 * request kept in two fields across those separate callbacks.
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
 * Implements the adapter's row-click and row-menu callbacks as well as the view click listener, so
 * the PlaylistAdapter created in refreshPlaylistView routes taps and long-press menus back into
 * this activity.
 */
public class Radio168614 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
  private static boolean ready = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the "material" parent can be
   * reached from this activity.
   */
  private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
  private int toolbarColor;
  /**
   * Each receiver field is null while unregistered; onStart only creates and registers a receiver
   * when its field is null and onStop unregisters and nulls it, which is what keeps a receiver
   * from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Started each time the cache service connects and cancelled in onStop, so a sync never outlives
   * the visible activity.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Last text passed to setTrackTitle; it is saved in the instance state, restored into the title
   * view in onCreate, and compared against the no_track string to decide whether a stop or an
   * empty now-playing text should blank the title.
   */
  private String statusText;
  /**
   * Stays -1 until onCreate resolves it through AppLabels; the share paths use its label as
   * fallback text when no track text can be built.
   */
  int defaultTitleId;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshProgress runs before the options menu exists, so onCreateOptionsMenu can
   * start the progress once refreshMenuItem is available; hideRefreshProgress clears it.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for a playlist
   * that the manager can expand.
   */
  private boolean needRefreshAction;
  /**
   * Vertical scroll of the track-info dialog's ScrollView; captured in onSaveInstanceState,
   * restored with a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * Item whose info is being fetched; non-null means a fetch is in progress, so it is saved as
   * "GettingTrackInfo" and onCreate uses its presence to request a load with a zero age.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URI compared by isNewHtml; when a live stream's URI equals it, dialog 3 skips the metadata
   * fetch and shows the item with an empty result.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * True on a fresh launch that did not come from a notification; it is consumed once, by
   * whichever of the service connection or refreshPlaylistView first has both a playlist and a
   * service.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, the same values as the
   * context-menu groups; -1 in either field means nothing is pending.
   */
  private int pendingPermissionRequest;
  /**
   * Row index waiting for its ringtone assignment; it has to be kept in a field because the
   * permission result and the settings-screen result arrive in callbacks that carry no position.
   */
  private int pendingPermissionTrack;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * Set by the connection callback and nulled in onDestroy; the disconnect callback only clears
   * audioServiceBound and leaves this reference in place.
   */
  private AudioService audioService;
  /**
   * True from bindService until onStop, so onStart does not issue a second bind while one is still
   * in flight.
   */
  private boolean audioServiceBinding;
  private AudioCacheService cacheService;
  private CacheLoader cacheState;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType streamType;
  private Toast toast;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  /**
   * Both colours start from the same fixed ARGB value and are replaced by applyToolbarTheme once
   * the toolbar theme or swatch colour is known.
   */
  private int controlColor;
  private int controlTint;
  private boolean audioServiceBound;
  private boolean cacheServiceBound;
  private boolean cacheServiceBinding;
  /**
   * The ringtone, notification and alarm flags start false and sharing starts true; each flag
   * gates both the context-menu entry and the handler for that group.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  private boolean shareVisible;
  /**
   * Visibility the blink runnable applies on its next run; it flips after each run so the time
   * label alternates between shown and hidden.
   */
  private boolean titleBlinkVisible;
  /**
   * Created in the constructor, so it posts to the looper of the thread constructing the activity;
   * track-info results use it so dialog calls run there.
   */
  private final Handler handler;
  private BlinkTimer blinkTask;
  private Runnable progressUpdater;
  private int displayRotation;
  /**
   * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh creation; -1
   * means none, and when set it takes priority over autoPlayPending.
   */
  private int autoPlayTrack;
  private View trackInfoView;
  private ServiceConnection audioConnection;
  /**
   * Must be true before showDialog(2), because onPrepareDialog returns without filling the dialog
   * when it is false; the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  private ServiceConnection cacheConnection;
  /**
   * The trackInfo strings are filled by setTrackInfo or restored from the saved state and rendered
   * by onPrepareDialog; any empty one hides its heading, line and text view.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  
  /**
   * Builds the two ServiceConnections, the blink timer and the progress runnable here because each
   * captures this instance; flag defaults set here are relied on by onStart and the permission
   * flow.
   */
  public Radio168614()
  {
    this.defaultTitleId = -1;
    this.pendingPermissionRequest = -1;
    this.pendingPermissionTrack = -1;
    this.streamType = PlayerType.STREAM;
    this.toast = null;
    this.controlColor = -536870913;
    this.controlTint = -536870913;
    this.audioServiceBound = false;
    this.audioServiceBinding = false;
    this.ringtoneAllowed = false;
    this.notificationAllowed = false;
    this.alarmAllowed = false;
    this.shareAllowed = true;
    this.shareVisible = true;
    this.titleBlinkVisible = false;
    this.handler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrack = -1;
    this.audioConnection = new ServiceConnection()
    {
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        // The binder carries a reference to the service, which is unwrapped here instead of
        // talking to the service through IPC.
        Radio168614.this.audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
        Radio168614.this.audioServiceBound = true;
        // Refreshes the controls before reconciling playlists so the buttons and time label match
        // the service's current state as soon as it is available.
        Radio168614.this.updatePlaybackUi();
        // The blink is not kept by the service, so after a reconnect it is restarted here when the
        // service is paused on this activity's playlist.
        if ((Radio168614.this.audioService != null) && (Radio168614.this.isPlayingCurrentPlaylist()) && (Radio168614.this.audioService.getState() == AudioService.PlaybackState.Paused) && 
          (Radio168614.this.blinkTask != null)) {
          Radio168614.this.blinkTask.start();
        }
        if ((Radio168614.this.playlist != null) && (Radio168614.this.audioService != null))
        {
          // Reconciles playlists: if the service holds a non-empty playlist equal to ours, its
          // instance is adopted so the rows show the service's current index and state; if it
          // holds none, ours is handed over; if it holds a different one, neither side changes.
          Playlist servicePlaylist = Radio168614.this.audioService.getPlaylist();
          if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
          {
            if (Radio168614.this.playlist.isSameAs(servicePlaylist))
            {
              Radio168614.this.playlist = servicePlaylist;
              Radio168614.this.audioService.playerType = 3;
              Radio168614.this.audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter)Radio168614.this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }
          else
          {
            Radio168614.this.audioService.setPlaylist(Radio168614.this.playlist);
            Radio168614.this.audioService.playerType = 3;
            Radio168614.this.audioService.setAutoPlay(false);
          }
          // Worked cases for canAutoPlay: service stopped gives true; paused on another playlist
          // gives true; paused on this playlist gives false so a paused track is not restarted;
          // playing gives false.
          boolean sameList = Radio168614.this.playlist.isSameAs(Radio168614.this.audioService.getPlaylist());
          boolean canAutoPlay = (Radio168614.this.audioService.isStopped()) || ((Radio168614.this.audioService.isPaused()) && (sameList == false));
          // Autoplay is one-shot: both autoPlayTrack and autoPlayPending are cleared after the
          // attempt even when canAutoPlay is false; refreshPlaylistView holds the same logic for
          // when the playlist arrives after the service.
          if (Radio168614.this.autoPlayTrack >= 0)
          {
            if (canAutoPlay) {
              Radio168614.this.playTrack(Radio168614.this.autoPlayTrack);
            }
            Radio168614.this.autoPlayTrack = -1;
            Radio168614.this.autoPlayPending = false;
          }
          else if (Radio168614.this.autoPlayPending)
          {
            if (canAutoPlay) {
              Radio168614.this.playTrack(0);
            }
            Radio168614.this.autoPlayPending = false;
          }
        }
      }
      
      public final void onServiceDisconnected(ComponentName name)
      {
        Radio168614.this.audioServiceBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection()
    {
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        // Switches the service to the shared cache file before asking it to load this activity's
        // own cache file; the sync task that follows reads the state these calls set up.
        Radio168614.this.cacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
        Radio168614.this.cacheServiceBound = true;
        Radio168614.this.cacheService.switchCache("audio_cache.dat");
        Radio168614.this.cacheService.requestLoad("Radio168614_cache.dat");
        // Bring the rows' cache states in line with the cache.
        Radio168614.this.cacheSyncTask = new CacheSyncTask();
        Radio168614.this.cacheSyncTask.activity = Radio168614.this;
        Radio168614.this.cacheSyncTask.execute();
      }
      
      public final void onServiceDisconnected(ComponentName name)
      {
        Radio168614.this.cacheServiceBound = false;
        Radio168614.this.cacheState = null;
      }
    };
    this.blinkTask = new BlinkTimer(new Runnable()
    {
      // Each run flips the time label's visibility once; nothing is done until currentTimeView has
      // been looked up by setCurrentTime.
      public final void run()
      {
        if (Radio168614.this.currentTimeView != null)
        {
          if (Radio168614.this.titleBlinkVisible) {
            Radio168614.this.currentTimeView.setVisibility(View.VISIBLE);
          } else {
            Radio168614.this.currentTimeView.setVisibility(View.INVISIBLE);
          }
          Radio168614.this.titleBlinkVisible = !Radio168614.this.titleBlinkVisible;
        }
      }
    });
    this.progressUpdater = new Runnable()
    {
      // Reads the service position, shows it on the seek bar and time label, and reposts itself
      // after 1000 ms only while the service reports playing, so a pause or stop ends the loop
      // without explicit removal.
      public final void run()
      {
        if (Radio168614.this.audioService != null)
        {
          int position;
          if (Radio168614.this.seekBar != null)
          {
            position = Radio168614.this.audioService.getPosition();
            // A position of -1 is treated as unknown and shown as "0:00".
            if (position != -1)
            {
              Radio168614.this.seekBar.setProgress(position);
              Radio168614.this.setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
              Radio168614.this.seekBar.setProgress(position);
              Radio168614.this.setCurrentTime("0:00");
            }
            if (Radio168614.this.audioService.isPlaying()) {
              Radio168614.this.seekBar.postDelayed(Radio168614.this.progressUpdater, 1000L);
            }
          }
          else
          {
            position = Radio168614.this.audioService.getPosition();
            if (position != -1) {
              Radio168614.this.setCurrentTime(TimeFormatter.format(position));
            } else {
              Radio168614.this.setCurrentTime("0:00");
            }
            if (Radio168614.this.audioService.isPlaying()) {
              Radio168614.this.currentTimeView.postDelayed(Radio168614.this.progressUpdater, 1000L);
            }
          }
        }
      }
    };
  }
  
  /**
   * Builds the "listening to" share text for a row. With a title, any non-empty artist, album and
   * year go in parentheses separated by commas, and the URI follows when the item has a URL.
   * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a
   * title the URI alone is used, and an empty result returns "" so callers can fall back to the
   * app label.
   */
  private String buildShareText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        // Ints are used as 0/1 presence flags for the three optional parts.
        int hasArtist = (artist != null) && (artist.length() > 0) ? 1 : 0;
        int hasAlbum = (album != null) && (album.length() > 0) ? 1 : 0;
        int hasYear = (year != null) && (year.length() > 0) ? 1 : 0;
        if ((hasArtist != 0) || (hasAlbum != 0) || (hasYear != 0))
        {
          String details = title + " (";
          if (hasArtist != 0)
          {
            details = details + artist;
            if (hasAlbum != 0) {
              details = details + ", " + album;
            }
            if (hasYear != 0) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum != 0)
          {
            details = details + album;
            if (hasYear != 0) {
              details = details + ", " + year;
            }
          }
          else if (hasYear != 0)
          {
            details = details + year;
          }
          title = details + ")";
        }
        text = title;
        if (item.hasUrl()) {
        	text = text.length() > 0 ? text + " " + item.uri : text + item.uri;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return text.length() > 0 ? getString(R.string.listening_to, new Object[] { text }) : "";
  }

  // Uses the saved mode, then the local playlist's, then the service's, else sequential
  private Playlist.ShuffleMode getPlaylistMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
    // Enum.valueOf throws IllegalArgumentException for a stored string that names no ShuffleMode;
    // setPlaylistMode stores mode.name(), so values it wrote parse back.
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;  
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Second stage of ringtone assignment, entered once write-settings access exists. The pending
   * pair is recorded first because the permission result arrives later without a position. Without
   * storage permission it shows a rationale dialog or requests directly, using the request code as
   * the later type selector; with permission it maps 1, 2 and 3 to the RingtoneManager ringtone,
   * notification and alarm types and clears the pending pair.
   */
  private void handleRingtonePermission(int requestCode, int position)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingPermissionTrack = position;
    // A result other than 0 (PackageManager.PERMISSION_GRANTED) means storage permission is still
    // missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; only the positive
              // button goes on to the system request, and any other outcome, cancel included,
              // drops the pending pair.
              case -1: 
                ActivityCompat.requestPermissions(Radio168614.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio168614.this.pendingPermissionRequest);
                break;
              default: 
                Radio168614.this.pendingPermissionRequest = -1;
                Radio168614.this.pendingPermissionTrack = -1;
                break;
              case -2: 
                Radio168614.this.pendingPermissionRequest = -1;
                Radio168614.this.pendingPermissionTrack = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            Radio168614.this.pendingPermissionRequest = -1;
            Radio168614.this.pendingPermissionTrack = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
      case 1: 
        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setRingtone(position, RingtoneManager.TYPE_ALARM);
      }
      this.pendingPermissionRequest = -1;
      this.pendingPermissionTrack = -1;
    }
  }

  /**
   * Starts the playlist manager's LOAD action on this activity's JSON file with the given age
   * limit in milliseconds; callers pass 86400000 (24 hours) or 0, and the outcome returns as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.action.LOAD", null, this, Radio168614_PlaylistManager.class);
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168614_playlist.json");
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Completes a track-info fetch: clearing trackInfoTask and trackInfoItem first marks the fetch
   * as finished, and the dialog work is posted through the handler so it runs on the handler's
   * thread whatever thread calls this.
   */
  void showTrackInfo(final AudioItem item, final AudioResult result)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        public final void run()
        {
          // Order matters: the progress dialog is removed, the fields are filled and
          // showingTrackInfo is set before showDialog(2), whose onPrepareDialog reads all of them.
          Radio168614.this.removeDialog(3);
          Radio168614.this.setTrackInfo(item, result);
          Radio168614.this.trackInfoScrollY = 0;
          Radio168614.this.showingTrackInfo = true;
          Radio168614.this.showDialog(2);
          Radio168614.this.isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog fields from an item and an optional stream result. The result is compared by
   * reference with AudioResult.empty(); for a real result the song title goes two line separators
   * below the item title and the statistics block lists online status, current and unique
   * listeners, peak, maximum and bitrate. Artist, album and year are set to empty, so their
   * sections are hidden.
   */
  private void setTrackInfo(AudioItem item, AudioResult result)
  {
    String statistics;
    if ((result != null) && (result != AudioResult.empty()))
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title);
      // A status of 0 selects the offline label; any other value selects online.
      statistics = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
        + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + separator
        + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + separator
        + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + separator
        + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
    }
    else
    {
      this.trackInfoTitle = item.title;
      statistics = "";
    }
    this.trackInfoShoutcast = statistics;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * The same click listener serves both buttons, so it tells them apart by the which argument; the
   * cancel listener handles back-press or an outside tap, which reach neither button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(17039370, clickListener).setNegativeButton(17039360, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Reuses one Toast instance so a new message replaces the one on screen instead of queuing
   * behind it; null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Shows pause only when playing is true and the service is on this playlist. Example: the
   * service plays another activity's playlist, so showPause stays 0 and the play button is shown
   * here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    int showPause = 0;
    if (playing) {
      showPause = isPlayingCurrentPlaylist() ? 1 : 0;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (showPause != 0) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (showPause != 0) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and a file exists at the path
   * the service gives for that name.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getItemPath(fileName)).exists());
  }

  /**
   * Negative positions are ignored; otherwise the row is made current and played.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio168614_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    return parentChecker.check(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Code 50 is the one requestSettingsPermission uses to open the write-settings screen. On
   * return, if access was granted and a request is pending, the flow continues to the storage
   * step; if not, the pending pair is dropped.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case 50: 
      if (canWriteSettings())
      {
        if ((this.pendingPermissionRequest != -1) && (this.pendingPermissionTrack != -1)) {
          handleRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
        }
      }
      else
      {
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the transport and mode buttons by view id; a null view is ignored.
   */
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        // The play button hands this playlist to the service and starts the current index, or 0
        // without a playlist, so play always targets this list even if the service held another.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
        startService(playIntent);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
      {
        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
      {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
      }
    }
    else if (id == R.id.prev)
    {
      // Previous and next go to the service only when it is on this playlist; otherwise just the
      // local cursor moves and the rows redraw, without starting playback.
      if (isPlayingCurrentPlaylist())
      {
        Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(previousIntent);
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(nextIntent);
      }
      else if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between sequential and shuffle, basing the decision on getPlaylistMode so a saved
      // preference wins over the playlist's own field.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the mode is read
      // as OFF, so the first tap selects ONE_TRACK.
      switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }

  /**
   * The menu item id carries the row position and the group id the action; an id of -1 is left to
   * the superclass. Groups 5 and 7 to 10 match no branch and also fall through to the superclass.
   */
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId;
    AudioItem item;
    Intent intent;
    groupId = menuItem.getGroupId();
    String title;
    switch (groupId)
    {
    // Group 12 queues a download without autoplay, through the bound cache service or, when it is
    // not bound, through a DOWNLOAD intent; live streams and non-downloadable items are skipped.
    case 12: 
      if (this.playlist != null)
      {
        item = this.playlist.getItem(position);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
          if (this.cacheService != null)
          {
            this.cacheService.downloadItem(item.uri);
          }
          else
          {
            Intent downloadIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Group 18 resets the row's cached size to 0; if that row is the service's current track on
    // this playlist, playback is stopped first. The adapter only redraws when something was
    // changed.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        int changed = 0;
        if (this.playlist.isSameAs(this.audioService.getPlaylist()))
        {
          int isCurrent = this.playlist.isCurrentIndex(position) ? 1 : 0;
          if (isCurrent != 0)
          {
            changed = 1;
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.stopPlayback();
            if (this.cacheService != null) {
              this.cacheService.setItemSize(this.playlist.getItemUri(position), 0);
            }
          }
          else if (this.cacheService != null)
          {
            changed = 1;
            this.cacheService.setItemSize(this.playlist.getItemUri(position), 0);
          }
        }
        else if (this.cacheService != null)
        {
          changed = 1;
          this.cacheService.setItemSize(this.playlist.getItemUri(position), 0);
        }
        if (changed != 0)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    // Groups 1, 2 and 3 share one path: without write-settings access the settings prompt runs
    // first; with it the storage-permission step runs directly.
    case 2: 
      if (this.notificationAllowed) {
        if (canWriteSettings()) {
          handleRingtonePermission(2, position);
        } else {
          requestSettingsPermission(2, position);
        }
      }
      return true;
    // Group 17 sends stop only when the row is the service's current item on this playlist; for
    // any other row it does nothing.
    case 17: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        int isCurrent = 0;
        if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
          isCurrent = this.playlist.isCurrentIndex(position) ? 1 : 0;
        }
        if (isCurrent != 0)
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      return true;
    case 1: 
      if (this.ringtoneAllowed) {
        if (canWriteSettings()) {
          handleRingtonePermission(1, position);
        } else {
          requestSettingsPermission(1, position);
        }
      }
      return true;
    // Group 19 deletes the row's cached file through the bound service or a DELETE intent to the
    // cache service.
    case 19: 
      if (this.playlist != null)
      {
        item = this.playlist.getItem(position);
        if (item != null) {
          if (this.cacheService != null)
          {
            this.cacheService.deleteItem(item.uri);
          }
          else
          {
            Intent deleteIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", item.uri);
            startService(deleteIntent);
          }
        }
      }
      return true;
    // Groups 14 and 15 both play the row.
    case 14: 
    case 15: 
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      return true;
    // Group 4 shares the row's text, falling back to "listening to" plus the app label when
    // buildShareText returns empty.
    case 4: 
      if (this.shareAllowed)
      {
        intent = null;
        String shareText = "";
        if (this.playlist != null)
        {
          item = this.playlist.getItem(position);
          if (item != null)
          {
            shareText = buildShareText(item);
            if (shareText.length() == 0) {
              shareText = getString(R.string.listening_to, new Object[] { AppLabels.getLabel(this, this.defaultTitleId) });
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      return true;
    case 3: 
      if (this.alarmAllowed) {
        if (canWriteSettings()) {
          handleRingtonePermission(3, position);
        } else {
          requestSettingsPermission(3, position);
        }
      }
      return true;
    case 16: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        int isCurrent = 0;
        if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
          isCurrent = this.playlist.isCurrentIndex(position) ? 1 : 0;
        }
        if (isCurrent != 0)
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      return true;
    // Group 13 cancels a running download, but only when the cache service is bound; there is no
    // intent fallback here.
    case 13: 
      if ((this.playlist != null) && (this.cacheService != null))
      {
        item = this.playlist.getItem(position);
        if (item != null) {
          this.cacheService.cancelDownload(item.uri);
        }
      }
      return true;
    // Group 11 downloads the row and then plays it. The play intent carries the index, playlist
    // id, manager prefix, optional title and a pending reload intent for this playlist file, and
    // is wrapped in a PendingIntent handed to the cache service with the download. Each
    // PendingIntent uses a new IdGenerator request code, since Android treats PendingIntents that
    // differ only in extras as the same one.
    case 11: 
      if (this.playlist != null)
      {
        item = this.playlist.getItem(position);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          int requestId = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          title = item.title;
          intent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);
          intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", position);
          intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null) {
            intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio168614_PlaylistManager.getPrefix());
          if ((title != null) && (!title.isEmpty())) {
            intent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", title);
          }
          Intent loadIntent = Radio168614_PlaylistManager.createLoadIntent(this, "Radio168614_playlist.json");
          intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);
          if (playIntent != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.download(item.uri, false, true, playIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", playIntent);
              startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      return true;
    // Group 6 remembers the row and opens progress dialog 3; the fetch itself starts in
    // onPrepareDialog for that dialog.
    case 6: 
      if (this.playlist != null)
      {
        item = this.playlist.getItem(position);
        if (item != null)
        {
          item.type.isLiveStream();
          this.trackInfoItem = item;
          showDialog(3);
        }
      }
      return true;
    case 5: 
    case 7: 
    case 8: 
    case 9: 
    case 10: 
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Sets up views, restores saved state and obtains a playlist. The controls stub is inflated
   * before the buttons are looked up because they live in its layout. When the playlist manager is
   * idle, an expandable playlist is loaded through it and any other is built at once from the
   * resource arrays; when it is busy, the result arrives later by broadcast.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio168614_activity_title);
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.defaultTitleId == -1) {
      this.defaultTitleId = AppLabels.getLabelId(this);
    }
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      gettingTrackInfo = this.trackInfoItem != null;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      this.showingTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null)
    {
      // The autoplay extra is honoured only on a fresh creation, so a rotation does not restart
      // the track.
      this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = ((savedInstanceState == null) && (!fromNotification));
    if (!Radio168614_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168614_track_types, R.array.Radio168614_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // A track-info dialog that is showing or being fetched requests a zero age limit;
        // otherwise the limit is 86400000 ms, 24 hours.
        loadPlaylist((this.showingTrackInfo) || (gettingTrackInfo) ? 0L : 86400000L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio168614/radio_playlist_387867_389039_168614";
        // The resource arrays are read by position, so files, titles, descriptions and types must
        // stay in the same order.
        Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Radio168614_track_files, R.array.Radio168614_track_titles, R.array.Radio168614_track_descriptions, R.array.Radio168614_track_types);
        filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        filledExpander.shuffleMode = getPlaylistMode();
        filledExpander.repeatMode = Playlist.RepeatMode.OFF;
        filledExpander.id = getClass().getName();
        this.playlist = filledExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        // On a fresh creation while the manager is busy, the expandable and refresh flags are
        // recomputed; after recreation the restored values are kept.
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168614_track_types, R.array.Radio168614_track_files));
      }
      if (Radio168614_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 tells applyToolbarTheme to take the primary colour of the toolbar theme.
    applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the progress spinner while it is fetched. Dialog 2's
   * view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
   * children. Cancelling dialog 3 cancels the task and removes the dialog, so the next
   * showDialog(3) creates it again.
   */
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          Radio168614.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          Radio168614.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          if (Radio168614.this.trackInfoTask != null)
          {
            Radio168614.this.trackInfoTask.cancel(true);
            Radio168614.this.trackInfoTask = null;
            Radio168614.this.trackInfoItem = null;
            Radio168614.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * The refresh item is kept only when needRefreshAction is set, and its reference is stored so
   * showRefreshProgress can expand its action view; a progress request made before the menu
   * existed is replayed here.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        showRefreshProgress();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels an in-flight info fetch so it does not complete against a destroyed activity, and
   * drops the service reference.
   */
  protected void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Handled options return true; the shuffle items leave handled at 0, so the superclass also sees
   * them.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int handled = 0;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = 1;
      break;
    case R.id.share: 
      String text = "";
      // Share prefers the service's now-playing text, unless it is the no_track string, plus the
      // current item's URL when the service has a track; otherwise it uses the local current row;
      // an empty result falls back to the app label.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { nowPlaying });
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasUrl()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        text = buildShareText(this.playlist.getCurrentItem());
      }
      String shareText = text;
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, new Object[] { AppLabels.getLabel(this, this.defaultTitleId) });
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = 1;
      break;
    case R.id.shuffle_mode_off: 
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = 1;
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = 1;
      }
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = 1;
      }
      break;
    case R.id.refresh: 
      // Refresh saves the scroll position and playback state first, then asks the manager to
      // expand the playlist again.
      savePlaybackState();
      startPlaylistExpand();
      handled = 1;
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.stop: 
      if (this.audioService != null)
      {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
      }
      handled = 1;
    }
    return (handled != 0) || (super.onOptionsItemSelected(item));
  }

  protected void onPause()
  {
    super.onPause();
    // Persisting in onPause keeps the scroll row and current track even if the process is ended
    // after the activity leaves the screen.
    savePlaybackState();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2 shows each section only when its text is non-empty, hiding the heading, divider and
   * text together. Dialog 3 starts the fetch: live streams use a metadata task unless the URI
   * matches lastBadHtml, local assets an asset task, and other URIs an HTTP task; results come
   * back through the listener and callback classes created here.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    View artistHeading;
    View artistLine;
    if (id == 2)
    {
      // Without showingTrackInfo or an inflated view there is nothing to fill, so the dialog keeps
      // its earlier content.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }
      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }
      artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null)
        {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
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
      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null)
        {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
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
      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null)
        {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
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
      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null)
        {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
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
      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null)
        {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // scrollTo is posted so it runs after the newly set text has been laid out; called at
            // once it would scroll a layout that does not yet have its final height.
            scrollView.post(new Runnable()
            {
              public final void run()
              {
                scrollView.scrollTo(0, Radio168614.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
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
    else if (id == 3)
    {
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.trackInfoItem = item;
            MetadataFetchTask metadataTask = new MetadataFetchTask(new Radio168614_TrackInfoResultListener(this, item));
            this.trackInfoTask = metadataTask;
            metadataTask.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfo(item, AudioResult.empty());
          }
        }
        else
        {
          this.trackInfoItem = item;
          TrackInfoCallback callback = new Radio168614_TrackInfoLoadedCallback(this, item);
          if (item.isAsset())
          {
            AssetFetchTask assetTask = new AssetFetchTask(callback);
            this.trackInfoTask = assetTask;
            try
            {
              String path = item.uri;
              // Asset paths are relative to the playlist folder. Example: folder "audio" and uri
              // "a.mp3" open "audio/a.mp3"; an empty or null folder leaves the uri unchanged.
              String folder = this.playlist != null ? this.playlist.folder : null;
              if ((folder != null) && (!"".equals(folder))) {
                path = folder + "/" + path;
              }
              AssetFileDescriptor descriptor = getAssets().openFd(path);
              assetTask.execute(new AssetFileDescriptor[] { descriptor });
            }
            catch (IOException e)
            {
              e.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable()
                {
                  public final void run()
                  {
                    Radio168614.this.removeDialog(3);
                    Radio168614.this.showToast(Radio168614.this.getString(R.string.retrieve_track_info_failed_filesystem_error, new Object[] { item.title }));
                  }
                });
              }
            }
          } else {
            HttpInfoTask httpTask = new HttpInfoTask(callback);
            this.trackInfoTask = httpTask;
            httpTask.execute(new String[] { item.uri });
          }
        }
      }
      else if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          public final void run()
          {
            Radio168614.this.removeDialog(3);
            Radio168614.this.showToast(Radio168614.this.getString(R.string.retrieve_track_info_failed_no_track));
          }
        });
      }
    }
  }

  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A grantResults entry of 0 is PERMISSION_GRANTED; an empty array, as for an interrupted
   * request, sets nothing. The pending pair is cleared for every request code, including ones
   * passed to the superclass.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingPermissionTrack = -1;
  }

  /**
   * For an expandable playlist, status EXPANDED starts a new expansion and SAVED reloads with a
   * 24-hour limit; other statuses leave the playlist as it is.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Radio168614_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onResume()
  {
    super.onResume();
  }

  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live dialog view only while it is showing; otherwise the
   * earlier value stays in the field and is not written.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds both services with BIND_AUTO_CREATE, which creates them if needed, and registers the
   * three receivers on the LocalBroadcastManager, so only broadcasts sent within this app's
   * process are received. The flags stop a bind from being repeated while one is bound or pending.
   */
  protected void onStart()
  {
    super.onStart();
    this.streamType = PodcastPreferences.getPlayerType(this);
    if ((!this.audioServiceBound) && (!this.audioServiceBinding))
    {
      this.audioServiceBinding = true;
      Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if ((!this.cacheServiceBound) && (!this.cacheServiceBinding)) {
      this.cacheServiceBinding = true;
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    IntentFilter filter;
    if (this.audioServiceReceiver == null)
    {
      filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
      filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
      filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
      filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      filter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      filter = new IntentFilter("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    updatePlaybackUi();
  }

  /**
   * Saves the playlist unless the manager is saving or expanding, cancels the cache sync, unbinds
   * each service that is bound or binding, and unregisters the receivers. The cached title view
   * and seek bar are dropped so they are looked up again after the next start.
   */
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Radio168614_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if ((this.audioServiceBound) || (this.audioServiceBinding))
    {
      unbindService(this.audioConnection);
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
    }
    if ((this.cacheServiceBound) || (this.cacheServiceBinding))
    {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
      this.cacheServiceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    
    hideRefreshProgress();
    
  }

  /**
   * A colour of -1 means the swatch has no background colour, so the controls keep their
   * background; the text colour is always passed on to recolour the controls.
   */
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    if (color != -1)
    {
      this.toolbarColor = color;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }

  protected void onUserLeaveHint() {}

  /**
   * Supplies the layout that the base class inflates.
   */
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Group ids encode the action and item ids the row position, which onContextItemSelected
   * decodes; the info entry is added only when the row has an item, and the ringtone entry only on
   * devices with a phone radio.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (isPhone())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Returns "radio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  private android.content.SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
  }

  /**
   * True only when the service is bound and holds a playlist that isSameAs this activity's
   * playlist; every playback broadcast and control update is gated on it.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Attaches or updates the adapter, scrolls to the "listIndex" row saved by savePlaybackState (0
   * by default), then runs the same one-shot autoplay as the service connection when a service is
   * present. Without a service the autoplay flags are left for the connection callback.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
      return;

    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio168614));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (sameList == false)))
        {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending)
        {
          return;
        }
        boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (sameList == false)))
        {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * First stage of ringtone assignment: records the pending pair and, on the positive button,
   * opens the system MANAGE_WRITE_SETTINGS screen for this package with code 50; the outcome
   * arrives in onActivityResult.
   */
  private void requestSettingsPermission(int requestCode, int position)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingPermissionTrack = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
          Radio168614.this.startActivityForResult(intent, 50);
          break;
        default: 
          Radio168614.this.pendingPermissionRequest = -1;
          Radio168614.this.pendingPermissionTrack = -1;
          break;
        case -2: 
          Radio168614.this.pendingPermissionRequest = -1;
          Radio168614.this.pendingPermissionTrack = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        Radio168614.this.pendingPermissionRequest = -1;
        Radio168614.this.pendingPermissionTrack = -1;
      }
    });
  }

  /**
   * Write-settings access only became a separate user grant with API 23, so older devices report
   * true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Hands a newly loaded playlist to the service while keeping its current track. When the
   * service's playlist no longer matches the old local one but isSameAs the incoming one, the
   * current index is carried over; if that index is -1 or points to a different item than the
   * service's current item, the item is looked up in the incoming list by equality and then by
   * URI. The service's playback state is copied onto the incoming list too.
   */
  private void syncPlaylist(Playlist incoming)
  {
    if ((this.audioService != null) && (incoming != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSameAs(incoming)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = incoming.indexOf(currentItem);
              if (index == -1) {
                index = incoming.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (incoming.isValidIndex(index)) {
            incoming.setCurrentIndex(index);
          }
        }
        incoming.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(incoming);
      this.audioService.playerType = 3;
    }
  }

  /**
   * A missing TelephonyManager counts as a phone; phone type 0 is
   * TelephonyManager.PHONE_TYPE_NONE, so only radio-less devices return false.
   */
  private boolean isPhone()
  {
    TelephonyManager telephonyManager = null;
    Object service = getSystemService("phone");
    if (service != null) {
      telephonyManager = (TelephonyManager)service;
    }
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * Needs external storage in the "mounted" state and a valid row. Live streams are refused; type
   * 1, RingtoneManager.TYPE_RINGTONE, is refused on devices without a phone radio. Otherwise
   * SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setRingtone(final int position, final int type)
  {
    String storageState = Environment.getExternalStorageState();
    if ("mounted".equals(storageState))
    {
      AudioItem item = null;
      if (this.playlist != null)
      {
        if (this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Object[] formatArgs = new Object[1];
            formatArgs[0] = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, formatArgs), Toast.LENGTH_LONG).show();
          }
          else if ((isPhone()) || (type != 1))
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
          else
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Object[] formatArgs = new Object[1];
      formatArgs[0] = getRingtoneTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, formatArgs), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The playlist is published through the manager's static setter before the SAVE service starts,
   * so the manager reads this activity's playlist when it handles the intent.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.action.SAVE", null, this, Radio168614_PlaylistManager.class);
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168614_playlist.json");
    Radio168614_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Expands the refresh item's action view as a progress indicator; before the menu exists it only
   * sets startProgressWhenReady for onCreateOptionsMenu.
   */
  private void showRefreshProgress()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }

  /**
   * Seeds the manager with an empty playlist carrying the same name, source, modes and id as the
   * direct build in onCreate, then passes the resource array ids so the service builds the tracks
   * and saves them afterwards. The result returns as a PLAYLIST_EXPANDED broadcast.
   */
  private void startPlaylistExpand()
  {
    Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168614_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio168614/radio_playlist_387867_389039_168614";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio168614_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168614_track_files);
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168614_track_titles);
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168614_track_descriptions);
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168614_track_types);
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168614_playlist.json");
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Looks the time label up lazily, so this is also what makes currentTimeView non-null for the
   * blink and progress runnables.
   */
  private void setCurrentTime(String time)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }

  /**
   * Writes the mode onto both the local and the service playlist objects, which can be separate
   * instances, and persists its name; commit writes synchronously before returning.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Applies the repeat mode to the service, the local playlist and the "REPEAT_MODE" preference,
   * in that order.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Sets the local index, reads the row through the adapter and, when the service exists, gives it
   * this playlist and a play intent for the index. trackTitleView is nulled because
   * updatePlaybackUi only refreshes the title when that view is not cached. If the service is not
   * bound, the play intent is also used to bind again.
   */
  private void playTrack(int position)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", position);
      startService(intent);
      this.trackTitleView = null;
      if (!this.audioServiceBound)
      {
        this.audioServiceBinding = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }

  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
      // example on an empty list, so 0 is stored instead.
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * Updates the controls only when the service is on this playlist; for a track it shows the
   * position (or "0:00" for -1) and starts the one-second progress loop while playing.
   */
  private void updatePlaybackUi()
  {
    if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
    {
      int position;
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        position = this.audioService.getPosition();
        setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
        if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Maps RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm) to their labels; any
   * other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type)
  {
    int labelId = 0;
    switch (type)
    {
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    case 4: 
      labelId = R.string.alarm_sound;
      break;
    case 2: 
      labelId = R.string.notification_sound;
      break;
    case 1: 
      labelId = R.string.ringtone;
    }
    return getString(labelId);
  }

  /**
   * With -1 the colour comes from the toolbar theme's primary colour; if no theme is set,
   * controlColor keeps its earlier value. SRC_IN recolours each icon while keeping its shape from
   * the drawable's alpha.
   */
  private void applyToolbarTheme(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        this.controlColor = color;
      }
    }
    else
    {
      this.controlColor = color;
    }
    this.controlTint = this.controlColor;
    int tintThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (tintThemeResId != 0)
    {
      this.controlTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, tintThemeResId), this.controlColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.controlColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.controlColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * A null URI counts as not new, so no metadata fetch is started for it.
   */
  private boolean isNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      "com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action);
    }
  }
  
  /**
   * Applies manager results. LOADED and EXPANDED replace the local playlist, force repeat off and
   * the saved shuffle mode, sync it into the service and redraw; LOADED also saves it again and
   * restarts the blink if paused. NOT_LOADED starts an expansion instead. ERROR only hides the
   * progress for an expansion failure.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The service check runs before this.playlist is replaced, because it has to compare the
        // service's playlist with the old local one.
        int updateService = 0;
        if (audioService != null) {
          if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))) {
            updateService = 1;
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio168614_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(Radio168614.this.playlist);
          refreshPlaylistView();
          savePlaylist();
          if (updateService != 0)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if ((audioService != null) && 
            (isPlayingCurrentPlaylist()) && 
            (audioService.getState() == AudioService.PlaybackState.Paused) && 
            (blinkTask != null)) {
            blinkTask.start();
          }
        }
      }
      else if ("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        startPlaylistExpand();
      }
      else if ("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        int updateService = 0;
        if (audioService != null) {
          if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))) {
            updateService = 1;
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio168614_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(Radio168614.this.playlist);
          refreshPlaylistView();
          if (updateService != 0)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshProgress();
      }
      else
      {
        String status;
        if (!"com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
          if ("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.ERROR".equals(action))
          {
            status = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
            if (status != null) {
              // PlaylistStatus.valueOf throws for a status string that names no constant.
              switch (PlaylistStatus.valueOf(status))
              {
              case ERROR_LOADING: 
                break;
              case ERROR_EXPANDING: 
                hideRefreshProgress();
                break;
              case ERROR_SAVING: 
              default: 
                break;
              }
            }
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Applies playback broadcasts to the controls, ignoring them all while the service plays another
   * playlist. STATE_CHANGED updates the buttons, time and blink per state and redraws the rows;
   * POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
   * shows its message as the title.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      AudioService.PlaybackState state;
      if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
        intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
        // valueOf throws for a null or unknown state name, so every STATE_CHANGED sender must put
        // an exact PlaybackState name in the extra.
        state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
        case Playing: 
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          if ((blinkTask != null) && (currentTimeView != null))
          {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          if (blinkTask != null) {
            blinkTask.start();
          }
          break;
        // On stop the seek bar is looked up if needed and reset, and the title is blanked unless
        // it already shows the no_track text.
        case Stopped: 
          if (seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          updatePlayPauseButtons(false);
          if ((blinkTask != null) && (currentTimeView != null))
          {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          if ((blinkTask != null) && (currentTimeView != null))
          {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
        }
        // The rows are redrawn after every state change so each row's playing or paused indicator
        // follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; a non-empty text arriving while the service is stopped is
        // blanked unless the title currently shows no_track.
        if ((text != null) && (text.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null)) {
            if (!statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      }
      else if ((!"com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)) && ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Runs on a background thread and reconciles each row's cache entry with the files on disk and
   * with the service's playback. A cached flag without an available file, or with caching
   * disabled, is cleared; a DOWNLOADED entry is flagged cached if its file exists, else reset to
   * NONE. With the service bound it also starts auto-downloads for queued rows, stops stale
   * PLAYING or STREAMING rows, and sets the current row's state from the service.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio168614 activity;

    protected final Object doInBackground(Object[] params)
    {
      Playlist list = this.activity.playlist;
      AudioService service = this.activity.audioService;
      boolean changed = false;
      if ((list != null) && (this.activity.cacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (service != null)
        {
          boolean sameList = list.isSameAs(service.getPlaylist());
          // When the service plays another playlist, an empty placeholder item stands in for the
          // current one.
          AudioItem currentItem = sameList ? service.getCurrentItem() : AudioItem.empty();
          int count = list.size();
          changed = false;
          // The loop re-checks isCancelled on each row, so onStop's cancel ends the scan early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = list.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (this.activity.cacheService.isDownloaded(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                // Example: caching enabled and the file present keeps the flag; the file deleted
                // clears the flag and marks the rows as changed.
                if (cacheItem.cached)
                {
                  if (!((cacheEnabled) && (this.activity.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    this.activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheEnabled) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.cacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    this.activity.cacheService.downloadItem(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!sameList) || (!isCurrent)))
                {
                  this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if ((sameList) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (service.isPlaying())
                {
                  if (service.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // A current row that is neither playing nor paused keeps its stored state.
                  if (!service.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.activity.cacheService.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          int count = list.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = list.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.cacheService.isDownloaded(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  if ((cacheEnabled) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.cacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheEnabled) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.cacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService cacheService = this.activity.cacheService;
      }
      return new Boolean(changed);
    }

    protected final void onCancelled() {}

    /**
     * Redraws the rows only when the scan changed something and was not cancelled.
     */
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
