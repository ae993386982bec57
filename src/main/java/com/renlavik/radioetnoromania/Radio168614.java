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

public class Radio168614 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
  private static boolean ready = true;
  private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
  private int toolbarColor;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private String statusText;
  int defaultTitleId;
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  int trackInfoScrollY;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean retainingInstance;
  private int pendingPermissionRequest;
  private int pendingPermissionTrack;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private AudioService audioService;
  private boolean audioServiceBinding;
  private AudioCacheService cacheService;
  private CacheLoader cacheState;
  private PlayerType streamType;
  private Toast toast;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private int controlColor;
  private int controlTint;
  private boolean audioServiceBound;
  private boolean cacheServiceBound;
  private boolean cacheServiceBinding;
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  private boolean shareVisible;
  private boolean titleBlinkVisible;
  private final Handler handler;
  private BlinkTimer blinkTask;
  private Runnable progressUpdater;
  private int displayRotation;
  private int autoPlayTrack;
  private View trackInfoView;
  private ServiceConnection audioConnection;
  boolean showingTrackInfo;
  private ServiceConnection cacheConnection;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  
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
      public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
      {
        Radio168614.this.audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
        Radio168614.this.audioServiceBound = true;
        Radio168614.this.updatePlaybackUi();
        // Reconnecting while this list is paused restarts the blinking time display, matching what
        // the Paused broadcast would have done.
        if ((Radio168614.this.audioService != null) && (Radio168614.this.isPlayingCurrentPlaylist()) && (Radio168614.this.audioService.getState() == AudioService.PlaybackState.Paused) && 
          (Radio168614.this.blinkTask != null)) {
          Radio168614.this.blinkTask.start();
        }
        if ((Radio168614.this.playlist != null) && (Radio168614.this.audioService != null))
        {
          Playlist localPlaylist = Radio168614.this.audioService.getPlaylist();
          if ((localPlaylist != null) && (localPlaylist.size() != 0))
          {
            // Only a service list that is the same as this screen's list replaces the local copy.
            // The service's instance carries the live current index and player state, and the
            // adapter is pointed at it so rows show that state.
            if (Radio168614.this.playlist.isSameAs(localPlaylist))
            {
              Radio168614.this.playlist = localPlaylist;
              Radio168614.this.audioService.playerType = 3;
              Radio168614.this.audioService.setAutoPlay(false);
              PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Radio168614.this.recyclerView.getAdapter();
              if (localPlaylistAdapter != null) {
                localPlaylistAdapter.setPlaylist(localPlaylist);
              }
            }
          }
          else
          {
            Radio168614.this.audioService.setPlaylist(Radio168614.this.playlist);
            Radio168614.this.audioService.playerType = 3;
            Radio168614.this.audioService.setAutoPlay(false);
          }
          // An explicit "AutoPlayTrack" extra wins over the generic first-track autoplay. Both
          // flags are cleared so a later reconnect does not restart playback.
          boolean bool = Radio168614.this.playlist.isSameAs(Radio168614.this.audioService.getPlaylist());
          boolean canAutoPlay = (Radio168614.this.audioService.isStopped()) || ((Radio168614.this.audioService.isPaused()) && (bool == false));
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
      
      public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
      {
        Radio168614.this.audioServiceBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection()
    {
      public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
      {
        Radio168614.this.cacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
        Radio168614.this.cacheServiceBound = true;
        Radio168614.this.cacheService.switchCache("audio_cache.dat");
        Radio168614.this.cacheService.requestLoad("Radio168614_cache.dat");
        // Bring the rows' cache states in line with the cache.
        Radio168614.this.cacheSyncTask = new CacheSyncTask();
        Radio168614.this.cacheSyncTask.activity = Radio168614.this;
        Radio168614.this.cacheSyncTask.execute();
      }
      
      public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
      {
        Radio168614.this.cacheServiceBound = false;
        Radio168614.this.cacheState = null;
      }
    };
    this.blinkTask = new BlinkTimer(new Runnable()
    {
      public final void run()
      {
        if (Radio168614.this.currentTimeView != null)
        {
          // Each tick flips visibility, so the time text alternates visible/invisible (4 =
          // INVISIBLE, which keeps its layout space) on every BlinkTimer period.
          if (Radio168614.this.titleBlinkVisible) {
            Radio168614.this.currentTimeView.setVisibility(0);
          } else {
            Radio168614.this.currentTimeView.setVisibility(4);
          }
          Radio168614.this.titleBlinkVisible = !Radio168614.this.titleBlinkVisible;
        }
      }
    });
    this.progressUpdater = new Runnable()
    {
      public final void run()
      {
        if (Radio168614.this.audioService != null)
        {
          int i;
          if (Radio168614.this.seekBar != null)
          {
            i = Radio168614.this.audioService.getPosition();
            // A position of -1 means the player has no position. The bar is still set to -1 and
            // the time shows "0:00".
            if (i != -1)
            {
              Radio168614.this.seekBar.setProgress(i);
              Radio168614.this.setCurrentTime(TimeFormatter.format(i));
            }
            else
            {
              Radio168614.this.seekBar.setProgress(i);
              Radio168614.this.setCurrentTime("0:00");
            }
            // The updater re-posts itself every 1000 ms only while playing, so a pause or stop
            // ends the loop without explicit removal.
            if (Radio168614.this.audioService.isPlaying()) {
              Radio168614.this.seekBar.postDelayed(Radio168614.this.progressUpdater, 1000L);
            }
          }
          else
          {
            i = Radio168614.this.audioService.getPosition();
            if (i != -1) {
              Radio168614.this.setCurrentTime(TimeFormatter.format(i));
            } else {
              Radio168614.this.setCurrentTime("0:00");
            }
            if (Radio168614.this.audioService.isPlaying()) {
              // This path assumes currentTimeView is non-null. setCurrentTime has just tried to
              // look it up.
              Radio168614.this.currentTimeView.postDelayed(Radio168614.this.progressUpdater, 1000L);
            }
          }
        }
      }
    };
  }
  
  /**
   * Builds the share line "title (artist, album, year)" using only non-empty parts. For example, a
   * title "Song" with artist "A" and year "1999" gives "Song (A, 1999)".
   */
  private String buildShareText(AudioItem paramAudioItem)
  {
    Object localObject1 = "";
    if (paramAudioItem != null)
    {
      String str1 = paramAudioItem.title;
      if ((str1 != null) && (str1.length() > 0))
      {
        String str2 = paramAudioItem.artist;
        String str3 = paramAudioItem.album;
        String str4 = paramAudioItem.year;
        int i = (str2 != null) && (str2.length() > 0) ? 1 : 0;
        int j = (str3 != null) && (str3.length() > 0) ? 1 : 0;
        int k = (str4 != null) && (str4.length() > 0) ? 1 : 0;
        if ((i != 0) || (j != 0) || (k != 0))
        {
          Object localObject2 = str1 + " (";
          if (i != 0)
          {
            localObject2 = (String)localObject2 + str2;
            if (j != 0) {
              localObject2 = (String)localObject2 + ", " + str3;
            }
            if (k != 0) {
              localObject2 = (String)localObject2 + ", " + str4;
            }
          }
          else if (j != 0)
          {
            localObject2 = (String)localObject2 + str3;
            if (k != 0) {
              localObject2 = (String)localObject2 + ", " + str4;
            }
          }
          else if (k != 0)
          {
            localObject2 = (String)localObject2 + str4;
          }
          str1 = (String)localObject2 + ")";
        }
        localObject1 = str1;
        if (paramAudioItem.hasUrl()) {
        	// Remote items get their URI appended after a space, so the shared text is playable.
        	localObject1 = ((String)localObject1).length() > 0 ? (String)localObject1 + " " + paramAudioItem.uri : (String)localObject1 + paramAudioItem.uri;
        }
      }
      else
      {
        String str5 = paramAudioItem.uri;
        if ((str5 != null) && (str5.length() > 0)) {
          localObject1 = paramAudioItem.uri;
        }
      }
    }
    return ((String)localObject1).length() > 0 ? getString(R.string.listening_to, new Object[] { localObject1 }) : "";
  }

  // Uses the saved mode, then the local playlist's, then the service's, else sequential
  private Playlist.ShuffleMode getPlaylistMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
    Object localObject = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (localObject == null) {
      if (this.playlist != null) {
        localObject = this.playlist.shuffleMode;  
      } else if (this.audioService != null) {
        localObject = this.audioService.getShuffleMode();
      } else {
        localObject = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return (Playlist.ShuffleMode)localObject;
  }

  /**
   * Request codes 1, 2 and 3 map to the ringtone types 1, 2 and 4 passed to setRingtone. The code
   * and track are kept so the permission result can finish the request.
   */
  private void handleRingtonePermission(int paramInt1, int paramInt2)
  {
    this.pendingPermissionRequest = paramInt1;
    this.pendingPermissionTrack = paramInt2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            switch (paramAnonymousInt)
            {
              // -1 is the positive button and -2 the negative one. Any answer but OK clears the
              // pending request.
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
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Radio168614.this.pendingPermissionRequest = -1;
            Radio168614.this.pendingPermissionTrack = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else
    {
      switch (paramInt1)
      {
      case 1: 
        setRingtone(paramInt2, 1);
        break;
      case 2: 
        setRingtone(paramInt2, 2);
        break;
      case 3: 
        setRingtone(paramInt2, 4);
      }
      this.pendingPermissionRequest = -1;
      this.pendingPermissionTrack = -1;
    }
  }

  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.action.LOAD", null, this, Radio168614_PlaylistManager.class);
    localIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168614_playlist.json");
    localIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  void showTrackInfo(final AudioItem paramAudioItem, final AudioResult paramTrackInfo2)
  {
    // Clearing the task and item first means a recreated activity will not restart the fetch.
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        public final void run()
        {
          Radio168614.this.removeDialog(3);
          Radio168614.this.setTrackInfo(paramAudioItem, paramTrackInfo2);
          Radio168614.this.trackInfoScrollY = 0;
          Radio168614.this.showingTrackInfo = true;
          Radio168614.this.showDialog(2);
          // The result of isNewHtml is unused here.
          Radio168614.this.isNewHtml(paramAudioItem.uri);
        }
      });
    }
  }

  private void setTrackInfo(AudioItem paramAudioItem, AudioResult paramTrackInfo2)
  {
    String str1;
    if ((paramTrackInfo2 != null) && (paramTrackInfo2 != AudioResult.empty()))
    {
      String str2 = System.getProperty("line.separator");
      // A non-empty stream title is placed under the track title after a blank line.
      this.trackInfoTitle = (paramTrackInfo2.getSongTitle().length() > 0 ? paramAudioItem.title + str2 + str2 + paramTrackInfo2.getSongTitle() : paramAudioItem.title);
      // A status of 0 reads as offline and any other value as online.
      str1 = getString(paramTrackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + str2
        + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramTrackInfo2.currentListeners), Integer.valueOf(paramTrackInfo2.uniqueListeners) }) + str2
        + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramTrackInfo2.peakListeners) }) + str2
        + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramTrackInfo2.maxListeners) }) + str2
        + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramTrackInfo2.bitrate) });
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      str1 = "";
    }
    this.trackInfoShoutcast = str1;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(17039370, paramOnClickListener).setNegativeButton(17039360, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * A single Toast is reused, so rapid messages replace each other instead of queueing.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * The pause button shows only when the caller reports playing and the service is playing this
   * screen's list.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    int i = 0;
    if (paramBoolean) {
      i = isPlayingCurrentPlaylist() ? 1 : 0;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (i != 0) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (i != 0) {
        this.pauseButton.setVisibility(0);
      } else {
        this.pauseButton.setVisibility(8);
      }
    }
  }

  private boolean isCachedFileAvailable(String paramString)
  {
    // A null or empty path is treated as not cached, without touching the disk.
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getItemPath(paramString)).exists());
  }

  @Override
  public final void onTrackClick(int paramInt)
  {
    if (paramInt < 0) {
      return;
    }
    playTrack(paramInt);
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

  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    switch (paramInt1)
    {
    case 50: 
      if (canWriteSettings())
      {
        // Returning from the write-settings screen continues to the storage permission step only
        // if a request is still pending.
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
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onClick(View paramView)
  {
    if (paramView == null) {
      return;
    }
    int i = paramView.getId();
    if (i == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent localIntent2 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        localIntent2.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        localIntent2.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
        startService(localIntent2);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null)
      {
        Intent localIntent1 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(localIntent1);
      }
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null)
      {
        Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
    }
    else if (i == R.id.prev)
    {
      if (isPlayingCurrentPlaylist())
      {
        Intent localIntent3 = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(localIntent3);
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (i == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        Intent localIntent4 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(localIntent4);
      }
      else if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter localAdapter2 = this.recyclerView.getAdapter();
        if (localAdapter2 != null) {
          localAdapter2.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (i == R.id.indicator_shuffle)
    {
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (i == R.id.indicator_repeat) {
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

  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    if (i == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int j;
    AudioItem localAudioItem2;
    Object localObject3;
    int m;
    int n;
    j = paramMenuItem.getGroupId();
    Object localObject1;
    Object localObject2;
    switch (j)
    {
    case 12: 
      if (this.playlist != null)
      {
        localAudioItem2 = this.playlist.getItem(i);
        if ((localAudioItem2 != null) && (localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLiveStream())) {
          if (this.cacheService != null)
          {
            this.cacheService.downloadItem(localAudioItem2.uri);
          }
          else
          {
            Intent localIntent1 = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent1.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", localAudioItem2.uri);
            localIntent1.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
            startService(localIntent1);
          }
        }
      }
      return true;
    }
    switch (j)
    {
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        m = 0;
        // Resetting the current track also releases the player first so the cached file is not in
        // use.
        if (this.playlist.isSameAs(this.audioService.getPlaylist()))
        {
          n = this.playlist.isCurrentIndex(i) ? 1 : 0;
          if (n != 0)
          {
            m = 1;
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.stopPlayback();
            if (this.cacheService != null) {
              this.cacheService.setItemSize(this.playlist.getItemUri(i), 0);
            }
          }
          else if (this.cacheService != null)
          {
            m = 1;
            this.cacheService.setItemSize(this.playlist.getItemUri(i), 0);
          }
        }
        else if (this.cacheService != null)
        {
          m = 1;
          this.cacheService.setItemSize(this.playlist.getItemUri(i), 0);
        }
        if (m != 0)
        {
          localObject3 = this.recyclerView.getAdapter();
          if (localObject3 != null) {
            ((RecyclerView.Adapter)localObject3).notifyDataSetChanged();
          }
        }
      }
      return true;
    case 2: 
      if (this.notificationAllowed) {
        if (canWriteSettings()) {
          handleRingtonePermission(2, i);
        } else {
          requestSettingsPermission(2, i);
        }
      }
      return true;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        m = 0;
        if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
          m = this.playlist.isCurrentIndex(i) ? 1 : 0;
        }
        if (m != 0)
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          localObject3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService((Intent)localObject3);
        }
      }
      return true;
    case 1: 
      if (this.ringtoneAllowed) {
        if (canWriteSettings()) {
          handleRingtonePermission(1, i);
        } else {
          requestSettingsPermission(1, i);
        }
      }
      return true;
    case 19: 
      if (this.playlist != null)
      {
        localAudioItem2 = this.playlist.getItem(i);
        if (localAudioItem2 != null) {
          if (this.cacheService != null)
          {
            this.cacheService.deleteItem(localAudioItem2.uri);
          }
          else
          {
            Intent localIntent5 = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent5.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", localAudioItem2.uri);
            startService(localIntent5);
          }
        }
      }
      return true;
    case 14: 
    case 15: 
      playTrack(i);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      return true;
    case 4: 
      if (this.shareAllowed)
      {
        localObject3 = null;
        localObject1 = "";
        if (this.playlist != null)
        {
          localAudioItem2 = this.playlist.getItem(i);
          if (localAudioItem2 != null)
          {
            localObject1 = buildShareText(localAudioItem2);
            // The share falls back to "listening to" plus the app label when the item yields no
            // text.
            if (((String)localObject1).length() == 0) {
              localObject1 = getString(R.string.listening_to, new Object[] { AppLabels.getLabel(this, this.defaultTitleId) });
            }
            localObject3 = new Intent("android.intent.action.SEND");
            ((Intent)localObject3).setType("text/plain");
            ((Intent)localObject3).putExtra("android.intent.extra.TEXT", (String)localObject1);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (localObject3 != null) {
          startActivity((Intent)localObject3);
        }
      }
      return true;
    case 3: 
      if (this.alarmAllowed) {
        if (canWriteSettings()) {
          handleRingtonePermission(3, i);
        } else {
          requestSettingsPermission(3, i);
        }
      }
      return true;
    case 16: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        m = 0;
        if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
          m = this.playlist.isCurrentIndex(i) ? 1 : 0;
        }
        if (m != 0)
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          localObject3 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService((Intent)localObject3);
        }
      }
      return true;
    case 13: 
      if ((this.playlist != null) && (this.cacheService != null))
      {
        localAudioItem2 = this.playlist.getItem(i);
        if (localAudioItem2 != null) {
          this.cacheService.cancelDownload(localAudioItem2.uri);
        }
      }
      return true;
    case 11: 
      if (this.playlist != null)
      {
        localAudioItem2 = this.playlist.getItem(i);
        if ((localAudioItem2 != null) && (localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLiveStream()))
        {
          m = IdGenerator.next();
          localObject1 = this.playlist;
          localObject2 = localAudioItem2.title;
          localObject3 = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);
          ((Intent)localObject3).putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", i);
          ((Intent)localObject3).putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
          if (localObject1 != null) {
            ((Intent)localObject3).putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", ((Playlist)localObject1).id);
          }
          ((Intent)localObject3).putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio168614_PlaylistManager.getPrefix());
          if ((localObject2 != null) && (!((String)localObject2).isEmpty())) {
            ((Intent)localObject3).putExtra("com.renlavik.radioetnoromania.extra.TITLE", (String)localObject2);
          }
          Intent localIntent3 = Radio168614_PlaylistManager.createLoadIntent(this, "Radio168614_playlist.json");
          ((Intent)localObject3).putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), localIntent3, 0));
          // The play request is wrapped in a PendingIntent with a fresh id so the cache service
          // can start playback when the download finishes.
          PendingIntent localPendingIntent = PendingIntent.getService(this, m, (Intent)localObject3, 0);
          if (localPendingIntent != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.download(localAudioItem2.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent localIntent4 = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent4.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", localAudioItem2.uri);
              localIntent4.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
              localIntent4.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localIntent4);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          }
        }
      }
      return true;
    case 6: 
      if (this.playlist != null)
      {
        localAudioItem2 = this.playlist.getItem(i);
        if (localAudioItem2 != null)
        {
          localAudioItem2.type.isLiveStream();
          this.trackInfoItem = localAudioItem2;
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
    return super.onContextItemSelected(paramMenuItem);
  }

  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio168614_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.radio_controls);
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(8);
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
    boolean bool1 = false;
    if (paramBundle != null)
    {
      this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.trackInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      bool1 = this.trackInfoItem != null;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      this.showingTrackInfo = false;
    }
    Intent localIntent = getIntent();
    boolean bool2 = false;
    if (localIntent != null)
    {
      this.autoPlayTrack = paramBundle == null ? localIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      bool2 = localIntent.getBooleanExtra("fromNotification", false);
    }
    // Autoplay is armed only on a fresh launch. A restored instance or a launch from the
    // notification must not restart or interrupt the current audio.
    this.autoPlayPending = ((paramBundle == null) && (!bool2));
    // An uninitialized manager means no list is held yet. An expandable list is loaded
    // asynchronously, otherwise it is built straight from the resource arrays.
    if (!Radio168614_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168614_track_types, R.array.Radio168614_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // A max age of 0 forces a reload when a track-info dialog was open or being fetched.
        // Otherwise a saved playlist up to 86400000 ms (24 h) old is reused.
        loadPlaylist((this.showingTrackInfo) || (bool1) ? 0L : 86400000L);
      }
      else
      {
        Playlist.PlaylistExpander localPlaylistExpander1 = new Playlist.PlaylistExpander(this);
        localPlaylistExpander1.name = "Radio168614/radio_playlist_387867_389039_168614";
        Playlist.PlaylistExpander localPlaylistExpander2 = localPlaylistExpander1.addTracks(this, R.array.Radio168614_track_files, R.array.Radio168614_track_titles, R.array.Radio168614_track_descriptions, R.array.Radio168614_track_types);
        localPlaylistExpander2.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander2.shuffleMode = getPlaylistMode();
        localPlaylistExpander2.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistExpander2.id = getClass().getName();
        this.playlist = localPlaylistExpander2.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (paramBundle == null)
      {
        // On a fresh start with an initialized manager, the refresh action follows expandability.
        // After a restore, the saved flags are kept instead.
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168614_track_types, R.array.Radio168614_track_files));
      }
      if (Radio168614_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    setVolumeControlStream(3);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      this.displayRotation = localDisplay.getRotation();
    }
    applyToolbarTheme(-1);
  }

  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          Radio168614.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          Radio168614.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          if (Radio168614.this.trackInfoTask != null)
          {
            // Cancelling the progress dialog interrupts the running fetch and forgets the item, so
            // a rotation does not retry it.
            Radio168614.this.trackInfoTask.cancel(true);
            Radio168614.this.trackInfoTask = null;
            Radio168614.this.trackInfoItem = null;
            Radio168614.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    }
    return super.onCreateDialog(paramInt);
  }

  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.radio_list_options_menu, paramMenu);
    if (this.shareVisible)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item is kept only when the playlist can be re-expanded, and then any deferred
    // spinner is started.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        showRefreshProgress();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  protected void onDestroy()
  {
    // The running task is cancelled so its result is not posted to a destroyed activity.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    int i = 0;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      i = 1;
      break;
    case R.id.share: 
      String str = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String str1 = this.audioService.getNowPlayingText();
        // The service's "no track" placeholder is not shared as a title.
        if ((str1 != null) && (str1.length() > 0) && (!str1.equals(getString(R.string.no_track)))) {
          str = getString(R.string.listening_to, new Object[] { str1 });
        }
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasUrl()))
        {
          if (str.length() > 0) {
            str = str + " ";
          }
          str = str + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        str = buildShareText(this.playlist.getCurrentItem());
      }
      String str2 = str;
      if (str2.length() == 0) {
        str2 = getString(R.string.listening_to, new Object[] { AppLabels.getLabel(this, this.defaultTitleId) });
      }
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str2);
      startActivity(localIntent);
      i = 1;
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
        i = 1;
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        i = 1;
      }
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        i = 1;
      }
      break;
    case R.id.refresh: 
      // The scroll position and player state are stored before the list is rebuilt.
      savePlaybackState();
      startPlaylistExpand();
      i = 1;
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.stop: 
      if (this.audioService != null)
      {
        Intent localIntent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent2);
      }
      i = 1;
    }
    return (i != 0) || (super.onOptionsItemSelected(paramMenuItem));
  }

  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    this.retainingInstance = false;
  }

  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    View localView3;
    Object localObject;
    if (paramInt == 2)
    {
      // The dialog fills its fields only while showingTrackInfo is set. Each section and its
      // heading and divider are hidden when its text is empty.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }
      TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (localTextView1 != null) {
        localTextView1.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }
      localView3 = this.trackInfoView.findViewById(R.id.artist_heading);
      localObject = this.trackInfoView.findViewById(R.id.artist_line);
      TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (localView3 != null) {
          localView3.setVisibility(0);
        }
        if (localObject != null) {
          ((View)localObject).setVisibility(0);
        }
        if (localTextView2 != null)
        {
          localTextView2.setText(this.trackInfoArtist);
          localTextView2.setVisibility(0);
        }
      }
      else
      {
        if (localView3 != null) {
          localView3.setVisibility(8);
        }
        if (localObject != null) {
          ((View)localObject).setVisibility(8);
        }
        if (localTextView2 != null) {
          localTextView2.setVisibility(8);
        }
      }
      View localView4 = this.trackInfoView.findViewById(R.id.album_heading);
      View localView5 = this.trackInfoView.findViewById(R.id.album_line);
      TextView localTextView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (localView4 != null) {
          localView4.setVisibility(0);
        }
        if (localView5 != null) {
          localView5.setVisibility(0);
        }
        if (localTextView3 != null)
        {
          localTextView3.setText(this.trackInfoAlbum);
          localTextView3.setVisibility(0);
        }
      }
      else
      {
        if (localView4 != null) {
          localView4.setVisibility(8);
        }
        if (localView5 != null) {
          localView5.setVisibility(8);
        }
        if (localTextView3 != null) {
          localTextView3.setVisibility(8);
        }
      }
      View localView6 = this.trackInfoView.findViewById(R.id.year_heading);
      View localView7 = this.trackInfoView.findViewById(R.id.year_line);
      TextView localTextView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (localView6 != null) {
          localView6.setVisibility(0);
        }
        if (localView7 != null) {
          localView7.setVisibility(0);
        }
        if (localTextView4 != null)
        {
          localTextView4.setText(this.trackInfoYear);
          localTextView4.setVisibility(0);
        }
      }
      else
      {
        if (localView6 != null) {
          localView6.setVisibility(8);
        }
        if (localView7 != null) {
          localView7.setVisibility(8);
        }
        if (localTextView4 != null) {
          localTextView4.setVisibility(8);
        }
      }
      View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View localView9 = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView localTextView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (localView8 != null) {
          localView8.setVisibility(0);
        }
        if (localView9 != null) {
          localView9.setVisibility(0);
        }
        if (localTextView5 != null)
        {
          localTextView5.setText(this.trackInfoShoutcast);
          localTextView5.setVisibility(0);
        }
      }
      else
      {
        if (localView8 != null) {
          localView8.setVisibility(8);
        }
        if (localView9 != null) {
          localView9.setVisibility(8);
        }
        if (localTextView5 != null) {
          localTextView5.setVisibility(8);
        }
      }
      View localView10 = this.trackInfoView.findViewById(R.id.description_heading);
      View localView11 = this.trackInfoView.findViewById(R.id.description_line);
      TextView localTextView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (localView10 != null) {
          localView10.setVisibility(0);
        }
        if (localView11 != null) {
          localView11.setVisibility(0);
        }
        if (localTextView6 != null)
        {
          localTextView6.setText(this.trackInfoDescription);
          localTextView6.setVisibility(0);
          final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (localScrollView != null) {
            // Scrolling is posted so it runs after layout. This restores the saved offset after
            // rotation.
            localScrollView.post(new Runnable()
            {
              public final void run()
              {
                localScrollView.scrollTo(0, Radio168614.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (localView10 != null) {
          localView10.setVisibility(8);
        }
        if (localView11 != null) {
          localView11.setVisibility(8);
        }
        if (localTextView6 != null) {
          localTextView6.setVisibility(8);
        }
      }
    }
    else if (paramInt == 3)
    {
      // A null item here means nothing was chosen or the selection was lost, so the progress
      // dialog is dismissed with an error toast.
      final AudioItem localAudioItem = this.trackInfoItem;
      if (localAudioItem != null) {
        if (localAudioItem.type.isLiveStream())
        {
          // A stream whose last metadata fetch failed is not queried again. Its dialog shows
          // without server statistics until another stream succeeds.
          if (isNewHtml(localAudioItem.uri))
          {
            this.trackInfoItem = localAudioItem;
            MetadataFetchTask localMetadataFetchTask = new MetadataFetchTask(new Radio168614$15(this, localAudioItem));
            this.trackInfoTask = localMetadataFetchTask;
            localMetadataFetchTask.execute(new String[] { localAudioItem.uri });
          }
          else
          {
            showTrackInfo(localAudioItem, AudioResult.empty());
          }
        }
        else
        {
          this.trackInfoItem = localAudioItem;
          TrackInfoCallback localTrackInfoListener = new Radio168614$16(this, localAudioItem);
          if (localAudioItem.isAsset())
          {
            AssetFetchTask localAssetMetadataTask = new AssetFetchTask(localTrackInfoListener);
            this.trackInfoTask = localAssetMetadataTask;
            try
            {
              String str = localAudioItem.uri;
              // Asset paths are prefixed with the playlist's audio folder when one is set. An
              // IOException from openFd is reported through the handler.
              String localObject3 = this.playlist != null ? this.playlist.folder : null;
              if ((localObject3 != null) && (!"".equals(localObject3))) {
                str = (String)localObject3 + "/" + str;
              }
              AssetFileDescriptor localAssetFileDescriptor = getAssets().openFd(str);
              localAssetMetadataTask.execute(new AssetFileDescriptor[] { localAssetFileDescriptor });
            }
            catch (IOException localIOException3)
            {
              localIOException3.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable()
                {
                  public final void run()
                  {
                    Radio168614.this.removeDialog(3);
                    Radio168614.this.showToast(Radio168614.this.getString(R.string.retrieve_track_info_failed_filesystem_error, new Object[] { localAudioItem.title }));
                  }
                });
              }
            }
          } else {
            HttpInfoTask localHttpInfoTask = new HttpInfoTask(localTrackInfoListener);
            this.trackInfoTask = localHttpInfoTask;
            localHttpInfoTask.execute(new String[] { localAudioItem.uri });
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

  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    return super.onPrepareOptionsMenu(paramMenu);
  }

  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1: 
      // Only the first result is checked because a single permission is requested. An empty
      // result, seen when the request is interrupted, counts as a denial.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtone(this.pendingPermissionTrack, 1);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtone(this.pendingPermissionTrack, 4);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtone(this.pendingPermissionTrack, 2);
      }
      break;
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    // Pending state is cleared after every result, so a second result cannot reuse a stale track.
    this.pendingPermissionRequest = -1;
    this.pendingPermissionTrack = -1;
  }

  protected void onRestart()
  {
    super.onRestart();
    // For an expandable list, an expanded-but-unsaved state is re-expanded, and a saved one is
    // reloaded if older than 24 hours.
    if (this.playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus localPlaylistStatus = Radio168614_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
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

  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.trackInfoItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        // The live scroll offset is captured only while the dialog is open. Otherwise the last
        // stored value is kept in the field.
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  protected void onStart()
  {
    super.onStart();
    this.streamType = PodcastPreferences.getPlayerType(this);
    // The binding flag stops a second bind while the first connection is still pending.
    if ((!this.audioServiceBound) && (!this.audioServiceBinding))
    {
      this.audioServiceBinding = true;
      Intent localIntent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
      // 1 is BIND_AUTO_CREATE, so the service is created if needed for the binding.
      bindService(localIntent, this.audioConnection, 1);
    }
    if ((!this.cacheServiceBound) && (!this.cacheServiceBinding)) {
      this.cacheServiceBinding = true;
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    IntentFilter localIntentFilter;
    if (this.audioServiceReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter);
      }
    }
    if (this.playlistReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter);
      }
    }
    updatePlaybackUi();
  }

  protected void onStop()
  {
    super.onStop();
    // The playlist is persisted on stop only when the manager reports it unsaved, so the disk copy
    // survives process death.
    if ((this.playlistExpandable) && (!Radio168614_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Both flags are reset so onStart binds again, since the connection callback is not invoked on
    // a voluntary unbind.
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
    // Views are dropped so the next start looks them up again and refreshes the title from the
    // service.
    this.trackTitleView = null;
    this.seekBar = null;
    
    hideRefreshProgress();
    
  }

  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means the swatch had no color, so the controls keep their theme background.
    if (paramInt1 != -1)
    {
      this.toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(paramInt2);
  }

  protected void onUserLeaveHint() {}

  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    // Invalid indices get no menu. Entries are added only for actions allowed on this screen, and
    // a ringtone entry only on phones.
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (isPhone())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      }
    }
  }

  private static String getAnalyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  private android.content.SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", 0);
  }

  /**
   * True only when bound and the service holds the same list as this screen.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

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
      PlaylistAdapter localPlaylistAdapter1 = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter1 != null)
        localPlaylistAdapter1.setPlaylist(this.playlist);
    }
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      // "listIndex" is the first fully visible row saved by savePlaybackState, so the list reopens
      // at the same scroll position. A missing key gives row 0.
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(i);
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean bool = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Autoplay may take over only a stopped service, or a paused one playing a different list.
        // It never interrupts this list's own paused track or any playing audio.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (bool == false)))
        {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending)
        {
          // With nothing pending, the pending flag stays false and the early return skips clearing
          // it.
          return;
        }
        boolean bool = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (bool == false)))
        {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  private void requestSettingsPermission(int paramInt1, int paramInt2)
  {
    this.pendingPermissionRequest = paramInt1;
    this.pendingPermissionTrack = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        case -1: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
          Radio168614.this.startActivityForResult(localIntent, 50);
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
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Radio168614.this.pendingPermissionRequest = -1;
        Radio168614.this.pendingPermissionTrack = -1;
      }
    });
  }

  /**
   * Before API 23, writing system settings needs no runtime grant.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void syncPlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.prepare();
        // A list already matching this activity's playlist skips index recovery. A list from
        // another screen that is not the same as the incoming one returns without touching the
        // service.
        if (!localPlaylist.matches(this.playlist))
        {
          if (!localPlaylist.isSameAs(paramPlaylist)) {
            return;
          }
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          // An index of -1 or one beyond the new list leaves the list's own current index
          // untouched rather than moving it out of range.
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        // The player state is copied even when the lists match, so the saved "playerState" written
        // by savePlaybackState reflects the service.
        paramPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.playerType = 3;
    }
  }

  private boolean isPhone()
  {
    TelephonyManager localTelephonyManager = null;
    Object localObject = getSystemService("phone");
    if (localObject != null) {
      localTelephonyManager = (TelephonyManager)localObject;
    }
    // An absent telephony service counts as a phone. Only a reported PHONE_TYPE_NONE (0) rules out
    // ringtones.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  private void setRingtone(final int position, final int type)
  {
    String str = Environment.getExternalStorageState();
    // Ringtones are copied to external storage, so "mounted" state is required first.
    if ("mounted".equals(str))
    {
      AudioItem localAudioItem = null;
      if (this.playlist != null)
      {
        if (this.playlist.isValidIndex(position)) {
          localAudioItem = this.playlist.getItem(position);
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Object[] arrayOfObject2 = new Object[1];
            arrayOfObject2[0] = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, arrayOfObject2), 1).show();
          }
          else if ((isPhone()) || (type != 1))
          {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            localIntent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", type);
            startService(localIntent);
          }
          else
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else
    {
      Object[] arrayOfObject1 = new Object[1];
      arrayOfObject1[0] = getRingtoneTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, arrayOfObject1), 1).show();
    }
  }

  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.action.SAVE", null, this, Radio168614_PlaylistManager.class);
    localIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168614_playlist.json");
    Radio168614_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  private void showRefreshProgress()
  {
    // If the menu item does not exist yet, startProgressWhenReady defers the spinner until
    // onCreateOptionsMenu.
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
   * Builds an empty template list with the same name and modes as onCreate. The manager fills it
   * from the resource arrays and saves it afterwards.
   */
  private void startPlaylistExpand()
  {
    Intent localIntent = new Intent("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168614_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.name = "Radio168614/radio_playlist_387867_389039_168614";
    localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getPlaylistMode();
    localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistExpander.id = getClass().getName();
    Radio168614_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168614_track_files);
    localIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168614_track_titles);
    localIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168614_track_descriptions);
    localIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168614_track_types);
    localIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168614_playlist.json");
    localIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshProgress();
  }

  private void setCurrentTime(String paramString)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(paramString);
    }
  }

  /**
   * The shuffle mode is applied to both the local list and the service's list, then persisted as
   * "PLAYLIST_MODE".
   */
  private void setPlaylistMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = paramShuffleMode;
    }
    Playlist localPlaylist = null;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    }
    if (localPlaylist != null) {
      localPlaylist.shuffleMode = paramShuffleMode;
    }
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }

  /**
   * The repeat mode is applied to the service and the local list, then persisted as "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramRepeatMode;
    }
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }

  private void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  private void playTrack(int paramInt)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(paramInt);
    }
    // The item comes from the adapter rather than the playlist. Playback therefore starts only
    // once the list has been attached to the RecyclerView and the adapter returns an item.
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = localPlaylistAdapter != null ? (AudioItem)localPlaylistAdapter.getItem(paramInt) : null;
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      // The index is sent explicitly because the service may resolve its current track from the
      // intent rather than from the playlist object.
      localIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Clearing the cached title view makes updatePlaybackUi fetch and show the now-playing text
      // again for the new track.
      this.trackTitleView = null;
      // If the service is not yet bound, binding with the same play intent delivers
      // onServiceConnected, which refreshes the UI. Otherwise the UI is refreshed directly.
      if (!this.audioServiceBound)
      {
        this.audioServiceBinding = true;
        bindService(localIntent, this.audioConnection, 1);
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
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
      // example an empty list or one tall row. That is stored as 0 so the restore scroll stays in
      // range.
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playbackState.name());
            // The current index may be -1 when no track was chosen.
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(paramString);
    }
  }

  private void updatePlaybackUi()
  {
    if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
    {
      int i;
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        i = this.audioService.getPosition();
        setCurrentTime(i != -1 ? TimeFormatter.format(i) : "0:00");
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
   * Maps ringtone type 1, 2 or 4 to its label and throws for any other value.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    int i = 0;
    switch (paramInt)
    {
    default: 
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    case 4: 
      i = R.string.alarm_sound;
      break;
    case 2: 
      i = R.string.notification_sound;
      break;
    case 1: 
      i = R.string.ringtone;
    }
    return getString(i);
  }

  /**
   * -1 means no toolbar swatch. The control color then comes from the toolbar theme, if one is
   * set.
   */
  private void applyToolbarTheme(int paramInt)
  {
    if (paramInt == -1)
    {
      int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (j != 0)
      {
        paramInt = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, j));
        this.controlColor = paramInt;
      }
    }
    else
    {
      this.controlColor = paramInt;
    }
    this.controlTint = this.controlColor;
    int k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (k != 0)
    {
      this.controlTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, k), this.controlColor);
    }
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(this.controlColor);
    }
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(this.controlColor);
    }
    ImageView localImageView3 = (ImageView)findViewById(R.id.stop);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Null is never new, so a null URI skips the fetch.
   */
  private boolean isNewHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if ("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(str)) {
        return;
      }
      "com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(str);
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if ("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str))
      {
        int j = 0;
        // The service list is replaced afterwards only if it was empty or already this screen's
        // list. This decision is taken before playlist is swapped, against the old list.
        if (audioService != null) {
          if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))) {
            j = 1;
          }
        }
        Object localObject1 = Playlist.RepeatMode.OFF;
        Object localObject2 = getPlaylistMode();
        Object localObject3 = Radio168614_PlaylistManager.getCurrentPlaylist();
        if (localObject3 != null)
        {
          playlist = ((Playlist)localObject3);
          // Loaded lists always get repeat OFF and the shuffle mode from getPlaylistMode, whatever
          // the file stored.
          playlist.repeatMode = ((Playlist.RepeatMode)localObject1);
          playlist.shuffleMode = ((Playlist.ShuffleMode)localObject2);
          syncPlaylist(Radio168614.this.playlist);
          refreshPlaylistView();
          // The freshly loaded list is written back at once, which also marks the manager as saved
          // for the onStop check.
          savePlaylist();
          if (j != 0)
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
      else if ("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
      {
        // A missing or stale saved playlist falls back to expanding from the bundled resource
        // arrays.
        startPlaylistExpand();
      }
      else if ("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
      {
        int j = 0;
        if (audioService != null) {
          if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))) {
            j = 1;
          }
        }
        Object localObject1 = Playlist.RepeatMode.OFF;
        Object localObject2 = getPlaylistMode();
        Object localObject3 = Radio168614_PlaylistManager.getCurrentPlaylist();
        if (localObject3 != null)
        {
          playlist = ((Playlist)localObject3);
          playlist.repeatMode = ((Playlist.RepeatMode)localObject1);
          playlist.shuffleMode = ((Playlist.ShuffleMode)localObject2);
          syncPlaylist(Radio168614.this.playlist);
          refreshPlaylistView();
          if (j != 0)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The refresh spinner stops whether or not an expanded playlist was available.
        hideRefreshProgress();
      }
      else
      {
        Object localObject1;
        if (!"com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str))
        {
          if ("com.renlavik.radioetnoromania.Radio168614.PlaylistManager.broadcast.ERROR".equals(str))
          {
            localObject1 = paramIntent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
            if (localObject1 != null) {
              // valueOf throws on a STATUS that is not a PlaylistStatus name. Only an expansion
              // error stops the refresh spinner.
              switch (PlaylistStatus.valueOf((String)localObject1))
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
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      // Broadcasts about another screen's playlist are ignored so this screen's controls only
      // mirror its own list.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      AudioService.PlaybackState localPlaybackState;
      if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(str))
      {
        String str2 = paramIntent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
        paramIntent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or not a PlaybackState name. The service is
        // expected to always send a valid name.
        localPlaybackState = AudioService.PlaybackState.valueOf(str2);
        switch (localPlaybackState)
        {
        case Playing: 
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          if ((blinkTask != null) && (currentTimeView != null))
          {
            blinkTask.stop();
            currentTimeView.setVisibility(0);
          }
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          if (blinkTask != null) {
            blinkTask.start();
          }
          break;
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
            currentTimeView.setVisibility(0);
          }
          // A stopped player clears the title unless it already shows the "no track" text.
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
            currentTimeView.setVisibility(0);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
        }
        // Every state change redraws the rows so per-track playing/paused indicators follow the
        // service.
        RecyclerView.Adapter localAdapter2 = recyclerView.getAdapter();
        if (localAdapter2 != null) {
          localAdapter2.notifyDataSetChanged();
        }
      }
      else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(str))
      {
        if (seekBar != null)
        {
          int i = paramIntent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
          seekBar.setProgress(i);
          setCurrentTime(TimeFormatter.format(i));
        }
        else
        {
          int k = paramIntent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(k));
        }
      }
      else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
      {
        String str1 = paramIntent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
        if ((str1 != null) && (str1.length() != 0))
        {
          // A now-playing text arriving after stop is blanked unless the title already shows "no
          // track". This keeps a stale title from reappearing.
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null)) {
            if (!statusText.equals(getString(R.string.no_track))) {
              str1 = "";
            }
          }
        }
        else
        {
          // An empty or missing text is shown as the "no track" string, which the Stopped and
          // share paths compare against.
          str1 = getString(R.string.no_track);
        }
        setTrackTitle(str1);
      }
      else if ((!"com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(str)) && ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(str)))
      {
        String str3 = paramIntent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
        if (str3 != null) {
          setTrackTitle(str3);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's records with files on disk and with the player state, off the
   * main thread.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio168614 activity;

    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = this.activity.playlist;
      AudioService service = this.activity.audioService;
      boolean bool1 = false;
      if ((localPlaylist != null) && (this.activity.cacheService != null))
      {
        boolean bool2 = CacheSettings.isCacheEnabled();
        boolean bool3 = CacheSettings.isAutoDownloadEnabled();
        if (service != null)
        {
          boolean bool4 = localPlaylist.isSameAs(service.getPlaylist());
          // When the service plays another list, the empty item is used so no row here matches as
          // current.
          AudioItem localAudioItem1 = bool4 ? service.getCurrentItem() : AudioItem.empty();
          int j = localPlaylist.size();
          bool1 = false;
          for (int i = 0; (i < j) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem2 = localPlaylist.getItem(i);
            if (localAudioItem2 != null)
            {
              String str = localAudioItem2.uri;
              boolean bool5 = localAudioItem2.isSameAs(localAudioItem1);
              if (this.activity.cacheService.isDownloaded(str))
              {
                CacheItem localCacheItem = this.activity.cacheService.getItem(str);
                if (localCacheItem.cached)
                {
                  // A complete entry whose file is gone, or whose storage is unavailable, is
                  // marked incomplete so the row stops offering offline playback.
                  if (!((bool2) && (this.activity.isCachedFileAvailable(localCacheItem.fileName))))
                  {
                    this.activity.cacheService.setItemFlag(str, false);
                    bool1 = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED entry not yet marked complete is confirmed against the file. It
                  // becomes complete if the file exists, otherwise its status resets to NONE.
                  if ((bool2) && (this.activity.isCachedFileAvailable(localCacheItem.fileName))) {
                    this.activity.cacheService.setItemFlag(str, true);
                  } else {
                    this.activity.cacheService.setItemStatus(str, CacheItem.CacheState.NONE);
                  }
                  bool1 = true;
                }
                CacheItem.CacheState localStatus1 = localCacheItem.state;
                // Queued downloads resume only when downloads are currently allowed, and never for
                // live streams.
                if ((bool3) && (localStatus1 == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLiveStream())) {
                    this.activity.cacheService.downloadItem(localAudioItem2.uri);
                  }
                }
                else if (((localStatus1 == CacheItem.CacheState.PLAYING) || (localStatus1 == CacheItem.CacheState.STREAMING)) && ((!bool4) || (!bool5)))
                {
                  this.activity.cacheService.setItemStatus(str, CacheItem.CacheState.STOPPED);
                  bool1 = true;
                }
              }
              // The service's current item gets its status from the live player. A stopped player
              // leaves that item's status unchanged.
              if ((bool4) && (bool5))
              {
                CacheItem.CacheState localStatus2;
                if (service.isPlaying())
                {
                  if (service.isStreaming()) {
                    localStatus2 = CacheItem.CacheState.STREAMING;
                  } else {
                    localStatus2 = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!service.isPaused()) {
                    continue;
                  }
                  localStatus2 = CacheItem.CacheState.PAUSED;
                }
                this.activity.cacheService.setItemStatus(str, localStatus2);
                bool1 = true;
              }
            }
          }
        }
        else
        {
          int k = localPlaylist.size();
          bool1 = false;
          for (int m = 0; (m < k) && (!isCancelled()); m++)
          {
            AudioItem localAudioItem3 = localPlaylist.getItem(m);
            if (localAudioItem3 != null)
            {
              String str2 = localAudioItem3.uri;
              if (this.activity.cacheService.isDownloaded(str2))
              {
                CacheItem localCacheItem2 = this.activity.cacheService.getItem(str2);
                if (localCacheItem2.cached)
                {
                  if ((bool2) && (this.activity.isCachedFileAvailable(localCacheItem2.fileName))) {
                    continue;
                  }
                  this.activity.cacheService.setItemFlag(str2, false);
                }
                else
                {
                  if (localCacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((bool2) && (this.activity.isCachedFileAvailable(localCacheItem2.fileName))) {
                    this.activity.cacheService.setItemFlag(str2, true);
                  } else {
                    this.activity.cacheService.setItemStatus(str2, CacheItem.CacheState.NONE);
                  }
                }
                bool1 = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService localAudioCacheService = this.activity.cacheService;
      }
      // The result tells onPostExecute whether any cache entry changed, so the list is redrawn
      // only when needed.
      return new Boolean(bool1);
    }

    protected final void onCancelled() {}

    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // A cancelled run never touches the views, which may be gone after onStop.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }

}
