/*
 * Shows one radio station's playlist as a scrolling list with play, pause, stop, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies. onStart binds both services and registers local
 * broadcast receivers, and onStop undoes all of it. Service callbacks, broadcasts and user actions
 * all meet in the shared playlist field, which is handed to the service so both sides work on the
 * same list. The list is either built directly from resource arrays or loaded and expanded by
 * Radio142478_PlaylistManager, whose results come back as broadcasts. Per-track context menus set
 * a track as a ringtone, notification or alarm sound after permission checks, share it, show
 * fetched track info in a dialog, or manage its cache entry.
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
 * Acts as its own button, track-click and track-menu listener, so the control bar and the playlist
 * adapter both call back into this one instance.
 */
public class Radio142478 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  
  // Static initialization
  private static boolean initialized = true;
  /**
   * Shared by every instance; isParentReachable asks it about the "material" feature each time
   * that method is called.
   */
  private static AndromoActivity.ThemeChecker featureChecker = new AndromoActivity.ThemeChecker();
  
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar progressBar;
  /**
   * Track whose info is being fetched for the progress dialog (id 3). It is set before
   * showDialog(3), read by onPrepareDialog to start the fetch, cleared when a result arrives, and
   * saved under "GettingTrackInfo" so a fetch can be resumed after recreation.
   */
  AudioItem trackInfoItem;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private MenuItem refreshMenuItem;
  private String statusText;
  private View trackInfoView;
  private CacheSyncTask cacheTask;
  /**
   * Values shown by the track info dialog (id 2). One of the showTrackInfo overloads fills them
   * and onPrepareDialog copies them into the views; they are saved and restored with instance
   * state so the dialog can be rebuilt after rotation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoDescription;
  String trackInfoShoutcast;
  /**
   * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared as soon as either showTrackInfo overload runs.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Vertical scroll offset of the info dialog's description; saved only while the dialog is
   * showing, and reset to 0 whenever new info is loaded.
   */
  int trackInfoScrollY;
  /**
   * URL of the last live stream whose metadata fetch came back empty. It is volatile, so a write
   * made on any thread is seen by later reads, and it is saved under "LastBad7Html" so the skip
   * survives recreation.
   */
  volatile String lastBadUrl;
  /**
   * The Bound flags are set by the connection callbacks, while the BindRequested flags are set as
   * soon as bindService is called; together they keep onStart from binding twice and let onStop
   * unbind even before the connection arrives.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * True when the playlist is produced by the playlist manager rather than built from resources;
   * it decides whether onRestart and onStop reload or save the list.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh start that was not opened from the notification. Whichever of
   * onServiceConnected or updatePlaylistAdapter first has both the service and the playlist
   * consumes it and sets it false.
   */
  private boolean autoPlayOnStart;
  private boolean retainingConfig;
  /**
   * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
   * then turns the progress on.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item is kept in the options menu; it is saved with instance state.
   */
  private boolean needRefreshAction;
  private LocalBroadcastManager localBroadcastManager;
  private Playlist playlist;
  private CacheLoader playbackSession;
  /**
   * Sound action (1 ringtone, 2 notification, 3 alarm) waiting on a permission grant, and in
   * pendingRequestType the track index it applies to. Both go back to -1 once the request is
   * carried out, refused or dismissed.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestType = -1;
  private int toolbarColor;
  /**
   * Read from PodcastPreferences in onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Starting colour, kept when the theme defines no toolbar theme; applyThemeColors replaces it
   * when one is found.
   */
  private int themeColor = 0xdfffffff;
  private int themeTint = 0xdfffffff;
  boolean showingTrackInfo;
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Decide which entries onCreateTrackContextMenu adds; only sharing starts enabled.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean showShareAction = true;
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * -1 until onCreate looks up the label id; it supplies the station name for the fallback share
   * text.
   */
  int stationId = -1;
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1 means
   * none. It is played once and then reset to -1.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Connection to the playback service. On connect it adopts or supplies the playlist and carries
   * out any pending auto-play; the playlist may still be null here, in which case
   * updatePlaylistAdapter does that work once the list arrives.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Fetches the service instance through the binder's serviceRef; the checks below still allow
      // for it being null.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      
      // Redraws the title, time and buttons now that the service state can be read.
      refreshPlaybackUi();
      if (audioService != null) {
        // A pause is shown by blinking the elapsed time, but only when the service is paused on
        // this activity's own playlist.
        if (isPlayingThisPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) {
              progressBlinker.start();
            }
          }
        }
      }
      
      // If our playlist hasn't been loaded yet, wait 'til that completes
      if (playlist != null && audioService != null) {
        // The service may already hold a playlist from an earlier session; it is replaced only
        // when it has none or an empty one.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // Tell the service to use our playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else {
          // Adopting the service's object means index changes made by the service are seen here
          // directly, and the adapter is pointed at the same object so its rows match.
          if (playlist.isSameAs(servicePlaylist)) {
            // Our current playlist is the same as the one in the service; use the service's copy
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        
        // An explicit track from the intent wins over the plain auto-play flag, and both are
        // cleared so playback starts only once.
        if (autoPlayTrackIndex >= 0) {
          // Get the indicated track and play it
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          // Because && binds tighter than ||, this plays track 0 when the service is stopped, or
          // when it is paused on a different playlist; a service that is playing, or paused on
          // this list, is left alone.
          if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(servicePlaylist)) {
            playTrack(0);
          }
          autoPlayOnStart = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared here; audioService keeps its reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };
  
  /**
   * Connection to the cache service; on connect it picks the cache files and starts a background
   * pass that reconciles each row's cache state.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      // Selects the shared cache file first, then asks for this station's part of it, then starts
      // the background check of rows against files on disk.
      audioCacheService.switchCache("audio_cache.dat");
      // tell the service to load parts of the cache we're interested in
      audioCacheService.requestLoad("Radio142478_cache.dat");
      // Bring the rows' cache states in line with the cache.
      cacheTask = new CacheSyncTask();
      // The task reads the playlist and both services through this reference.
      cacheTask.activity = Radio142478.this;
      cacheTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The playback session is dropped together with the binding.
      playbackSession = null;
    }
  };
  
  @Override
  public final void onTrackClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    
    playTrack(position);
    
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each tick flips the elapsed-time view between visible and invisible, so a paused track's time
   * flashes; blinkVisible holds the state for the next tick. Every state other than Paused stops
   * it and makes the view visible again.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  /**
   * Reposts itself every 1000 ms while the service is playing, so the chain ends by itself after a
   * pause or stop. refreshPlaybackUi removes any pending post before scheduling, which keeps a
   * single chain running.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        // Update the seek bar and track time
        if (progressBar != null) {
          // There's a seek bar
          int position = audioService.getPosition();
          // A position of -1 means none is known; the display then shows 0:00 instead of a
          // formatted time.
          if (position != -1) {
            progressBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            progressBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            progressBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // No seek bar... update the track time
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Each entry's item id is the track index, which onContextItemSelected reads back, and its
    // group id picks the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is
    // added for an invalid index.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // A ringtone is offered only on devices that report a phone radio.
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Needs WRITE_EXTERNAL_STORAGE before handing off to setTrackAsRingtone. When it is missing, the
   * request is stored, permission is asked for (after a rationale dialog when the platform
   * suggests one) and the method returns; onRequestPermissionsResult then finishes with the stored
   * track index. When already granted, it runs at once and clears the stored values.
   */
  private void setAsTypeWithPermission(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingRequestType = index;
    // Check whether we're allowed
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingRequestCode doubles as the permission request code, so
                    // onRequestPermissionsResult can tell which sound type was asked for.
                    ActivityCompat.requestPermissions(Radio142478.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel, any other button and dismissing the dialog all drop the stored
                    // request.
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
              }
            }
        );
      } else {
        // We don't need an explanation; just ask for permission
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
      return;
    }
    
    // Maps the action to a RingtoneManager type. Example: request 3 for track 5 calls
    // setTrackAsRingtone(5, TYPE_ALARM), and TYPE_ALARM's value 4 is what getRingtoneTypeName
    // expects.
    switch (requestCode) {
      case 1:
        setTrackAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setTrackAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setTrackAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }
  
  /**
   * Builds share text from the title plus whichever of album, artist and year are non-empty, in
   * that order, then appends the URL when the item has one. Example: title "Song", album "A", no
   * artist, year "2000" gives "Song (A, 2000)". With an empty title only the URI is used. An empty
   * result lets callers substitute the station label.
   */
  private String describeTrack(AudioItem item) {
    String msg = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        if (album != null && album.length() > 0) {
          hasAlbum = true;
        }
        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        }
        if (year != null && year.length() > 0) {
          hasYear = true;
        }
        
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            // Example " (Album"
            title += album;
            if (hasArtist) {
              // Example " (Album, Artist"
              title += ", " + artist;
            }
            if (hasYear) {
              // Example " (Album, Artist, 2000"
              title += ", " + year;
            }
          } else {
            if (hasArtist) {
              // Example " (Artist"
              title += artist;
              if (hasYear) {
                // Example " (Artist, 2000"
                title += ", " + year;
              }
            } else if (hasYear) {
              // Example " (2000"
              title += year;
            }
          }
          title += ")";
        }
        
        // One space separates the description from the URL.
        if (item.hasUrl()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        
        msg = title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          msg = item.uri;
        }
      }
    }
    
    // Non-empty text is wrapped in the listening_to string; otherwise an empty string is returned
    // unwrapped.
    return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
  }
  
  /**
   * The item id carries the track index set when the menu was built, and the group id selects the
   * action. Sound actions need write-settings access first and storage access second; the other
   * groups share, show info, play, pause, stop, download, queue, cancel, reset or delete an item.
   * An id of -1 or an unknown group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index != -1) {
      Intent intent;
      
      switch (item.getGroupId()) {
        case 1:
          // Response to context menu item for ringtone.
          if (ringtoneMenuEnabled) {
            // Has the user given us permission?
            if (canWriteSettings()) {
              setAsTypeWithPermission(1, index);
              return true;
            }
            requestWriteSettingsPermission(1, index);
            return true;
          }
          break;
        case 2:
          // Response to context menu item for notification sound.
          if (notificationMenuEnabled) {
            // Has the user given us permission?
            if (canWriteSettings()) {
              setAsTypeWithPermission(2, index);
              return true;
            }
            requestWriteSettingsPermission(2, index);
            return true;
          }
          break;
        case 3:
          // Response to context menu item for alarm sound.
          if (alarmMenuEnabled) {
            // Has the user given us permission?
            if (canWriteSettings()) {
              setAsTypeWithPermission(3, index);
              return true;
            }
            requestWriteSettingsPermission(3, index);
            return true;
          }
          break;
        case 4:
          // Response to context menu item for sharing.
          if (shareMenuEnabled) {
            intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String msg = describeTrack(audioItem);
                if (msg.length() == 0) {
                  // With nothing to describe, the shared text names the station instead.
                  msg = getString(R.string.listening_to,
                      AppLabels.getLabel(this, stationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
              } else {
                int msg = R.string.error_could_not_get_selected_item;
                Toast.makeText(this,  msg, Toast.LENGTH_LONG).show();
              }
            } else {
              int msg = R.string.error_no_playlist;
              Toast.makeText(this,  msg, Toast.LENGTH_LONG).show();
            }
            
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        case 6:
          // Display the track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              // The item is stored before showDialog(3), because onPrepareDialog for that id reads
              // trackInfoItem to start the fetch.
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
          
          // Returns true even when no item was found at that index.
          return true;
        case 11:
          // Download the item into the cache and play it once it's there
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            // Only downloadable, non-live items can be cached.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from IdGenerator, so an earlier
              // pending intent with the same action is not handed back in its place.
              int requestCode = IdGenerator.next();
              
              Playlist currentList = playlist;
              String currentTitle = audioItem.title;
              // The play intent is wrapped so the cache service can start this track once the
              // download completes; it carries the track index, player type, playlist id, manager
              // prefix and title so the player can find the right list.
              Intent actionIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, // Uri
                  this, AudioService.class);
              actionIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
              actionIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
              if (currentList != null) {
                actionIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", currentList.id);
              }
              actionIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio142478_PlaylistManager.getPrefix());
              if (currentTitle != null && !currentTitle.isEmpty()) {
                actionIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", currentTitle);
              }
              // This is useful if the service was killed and is restarting.  We can reload our playlist.
              Intent loadIntent = Radio142478_PlaylistManager.createLoadIntent(this,
                  "Radio142478_playlist.json");
              actionIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent pendingIntent
                  = PendingIntent.getService(this, requestCode, actionIntent, 0);
              // Without a pending intent nothing can be started, so the user is told and the
              // download is skipped.
              if (pendingIntent == null) {
                Toast.makeText(this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
                return true;
              }
              
              // Uses the bound cache service directly when available; otherwise the same download
              // is sent as a started-service intent with AUTOPLAY true and the play intent
              // attached.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
              } else {
                intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                    null, // Uri
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
              
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
          }
          break;
        case 12:
          // Add to podcast queue.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Queues without playing: the direct call passes only the URI, and the intent
              // fallback sets AUTOPLAY to false.
              if (audioCacheService != null) {
                audioCacheService.downloadItem(audioItem.uri);
                return true;
              }
              intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
                  null, // Uri
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
              startService(intent);
              return true;
            }
          }
          break;
        case 13:
          // Remove from podcast queue.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
              return true;
            }
          }
          break;
        case 16:
          // Pause item
          if (audioService != null && playlist != null) {
            // Pause acts only when the service is on this playlist and the item is its current
            // one; in any other case the method still returns true at the end.
            boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
            if (playingThis) {
              boolean playingCurrent = playlist.isCurrentIndex(index);
              if (playingCurrent) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
              }
            }
          }
          break;
        case 17:
          // Stop item
          if (audioService != null && playlist != null) {
            // Same rule as pause: only the service's current item on this playlist can be stopped
            // this way.
            boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
            if (playingThis) {
              boolean playingCurrent = playlist.isCurrentIndex(index);
              if (playingCurrent) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
              }
            }
          }
          break;
        // Groups 14 and 15 both play the chosen track.
        case 14:
        case 15:
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        case 18:
          // Reset item
          {
            // Resets the item's cached size to 0. If it is the track now playing, playback is
            // stopped first; without the cache service a playing item is only stopped, and a
            // non-playing one is left alone.
            if (audioService != null && playlist != null) {
              boolean reset = false;
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.stopPlayback();
                if (audioCacheService != null) {
                  audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                }
                reset = true;
              } else if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                reset = true;
              }
              
              // Rows are redrawn only when something was actually reset.
              if (reset) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
          }
          break;
        case 19:
          // Remove from the cache.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // Deletes through the bound cache service when available, otherwise through a DELETE
              // intent to the same service.
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audioItem.uri);
                return true;
              }
              intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE",
                  null, // Uri
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
              startService(intent);
              return true;
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      // Every handled group reaches true here, even when its conditions were not met.
      return true;
    }
    
    return super.onContextItemSelected(item);
  }
  
  /**
   * Inflates the control bar, wires the buttons and list, restores saved state, reads the
   * auto-play request from the intent, then either starts loading the playlist through the manager
   * or builds it from resources. It ends by loading the banner ad, noting the rotation and
   * applying theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    // Initialize the action bar
    setToolbarTitle(R.string.Radio142478_activity_title);
    
    // Initialize the playback control buttons
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      // Swaps the stub for the radio control bar; NO_ID leaves the inflated root with whatever id
      // the radio_controls layout gives it.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    
    // Buttons are looked up only if not already set, and each is wired only if the layout has it.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    
    // Initialize the playlist
    playlistView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size lets the list skip relayout when only its contents change.
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    
    if (stationId == -1) {
      stationId = AppLabels.getLabelId(this);
    }
    
    boolean gettingTrackInfo = false;
    // Restores what onSaveInstanceState wrote. A restored in-progress item or an open info dialog
    // sets gettingTrackInfo, which later makes the playlist reload run with maxAge 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        gettingTrackInfo = true;
      }
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      // Puts the last status text back into the title view right away.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // The auto-play track is honoured only on a fresh start, so recreating after rotation does
      // not start the track again.
      autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    
    // Auto-play only on a fresh start that didn't come from the notification
    autoPlayOnStart = savedInstanceState == null && !fromNotification;
    
    // Skipped when the playlist manager is already loading or expanding; its broadcast will
    // deliver the list.
    if (!Radio142478_PlaylistManager.isLoadingOrExpanding(this)) {
      // Find out whether we can (re-)expand the playlist
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Radio142478_track_types,
          R.array.Radio142478_track_files);
      
      if (playlistExpandable) {
        // It's expandable.  Reload the local playlist file if it's stale.
        long maxAge;
        
        // A plain start accepts a saved list up to 24 hours old; with track info in progress any
        // saved list counts as stale.
        if (!showingTrackInfo && !gettingTrackInfo) {
          maxAge = 86400000; // 24 hours (#hours x #mins/hour x #secs/min x #ms/sec)
        } else {
          maxAge = 0; // Reload it now
        }
        
        // An expandable list gets a refresh menu item.
        needRefreshAction = true;
        
        // The list comes back through PlaylistManagerReceiver as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which triggers a full expansion.
        loadPlaylistIfStale(maxAge);
      } else {
        // It's not expandable.  The track list was simply built into the resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Builds the list straight from four parallel resource arrays: files, titles, descriptions
        // and track types.
        expander.name = "Radio142478/radio_playlist_387867_389039_142478";
        expander = expander.addTracks(this,
            R.array.Radio142478_track_files,
            R.array.Radio142478_track_titles,
            R.array.Radio142478_track_descriptions,
            R.array.Radio142478_track_types);
        
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        
        expander.shuffleMode = getPlaylistMode();
        
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is used as the playlist id, the same id refreshPlaylist sets.
        expander.id = getClass().getName();
        
        Playlist tempPlaylist = expander.build();
        
        playlist = tempPlaylist;
        // Installs the adapter and may start auto-play if the service is already bound.
        updatePlaylistAdapter();
      }
    } else {
      // The playlist manager already has the playlist.
     
      if (savedInstanceState == null) {
        // Find out whether we can refresh the playlist when going back to this activity
        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Radio142478_track_types,
            R.array.Radio142478_track_files);
        // After recreation the restored expandable flag and refresh setting are kept, so these are
        // recomputed only on a fresh start.
        needRefreshAction = playlistExpandable;
      }
      
      // If the playlist manager is already working on creating the playlist, show the "in progress" UI
      if (Radio142478_PlaylistManager.isExpanding(this)) {
        // The refresh spinner is shown now, or deferred until the options menu exists.
        showRefreshProgress();
      }
    }
    
    // Listen to (only) media volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    // Remember the current rotation
    WindowManager windowService = (WindowManager)getSystemService(
        Context.WINDOW_SERVICE);
    // getDefaultDisplay can return null, in which case lastRotation stays -1.
    Display display = windowService.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    
    // Initialize colors based on the theme.  They are applied again once the toolbar swatch is ready.
    applyThemeColors(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    // Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while info is
    // fetched. Closing dialog 2 either way clears showingTrackInfo so it is not reopened after
    // recreation.
    switch (id) {
      case 2:
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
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
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling acts only while a fetch runs; removeDialog discards the dialog so the
            // next showDialog(3) builds it again and onPrepareDialog restarts the fetch.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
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
   * Accepts the RingtoneManager values TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
   * (4); any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int res;
    
    switch (type) {
      case 1:
        res = R.string.ringtone;
        break;
      case 2:
        res = R.string.notification_sound;
        break;
      case 4:
        res = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    return getString(res);
  }
  
  private void setCurrentTimeText(String time) {
    // The view is looked up lazily, so the method works before or after the control bar is
    // inflated and does nothing if the layout lacks it.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  
  // Set the specified track as a ringtone/notification/alarm.
  private void setTrackAsRingtone(int index, int type) {
    // Check whether there's external storage
    boolean canSave = false;
    // Refuses with a toast unless external storage is mounted, the index is valid, the item is not
    // a live stream and, for ringtones only, the device has a phone radio. Only then is
    // SetRingtoneService started.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      canSave = true;
    }
    
    if (!canSave) {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    
    if (playlist != null) {
      AudioItem audioItem = null;
      if (playlist.isValidIndex(index)) {
        audioItem = playlist.getItem(index);
      }
      if (audioItem == null) {
        int msg = R.string.error_could_not_get_selected_item;
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        return;
      }
      
      // A live stream can't be set as a ringtone.
      if (audioItem.type.isLiveStream()) {
        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        return;
      }
      
      // If one of our requirements isn't met, return.
      if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
        int msg = R.string.unable_to_set_ringtone_on_wifi;
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        return;
      }
      
      // Use a service to actually set the ringtone
      Intent intent = new Intent(this, SetRingtoneService.class);
      // The service gets the item, the playlist's folder and the sound type; SetRingtoneReceiver
      // listens for its RINGTONE_SET and ERROR broadcasts.
      intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
    } else {
      // The playlist isn't available
      int msg = R.string.error_no_playlist;
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Selects a track and asks the service to play it. Nothing is sent when the adapter has no item
   * at that index or no service reference exists yet.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      // The local index moves even when the service is missing, so the list's selection still
      // changes.
      playlist.setCurrentIndex(index);
    }
    
    AudioItem selectedItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    if (adapter != null) {
      selectedItem = adapter.getItem(index);
    }
    
    if (selectedItem != null) {
      if (audioService != null) {
        // Pushing the playlist before the play intent lets the service resolve TRACK_INDEX against
        // this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        
        // Tell the service to play this item
        String actionName = audioService.getPlayAction();
        Intent intent = new Intent(actionName, null, // Uri
            this, audioService.getClass());
        intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
        startService(intent);
        
        // Update the current track frequently until the track ends or pauses
        trackTitleView = null;
        // If not bound yet, binding with the play intent leads to onServiceConnected, which
        // redraws the UI; otherwise it is redrawn directly.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }
  
  private void setTrackTitle(String title) {
    // statusText is saved with instance state and compared against the no_track string by the
    // broadcast receiver.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(statusText);
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * False for a null URL or one equal to the last stream whose metadata came back empty, so such a
   * stream is not queried again.
   */
  private boolean isDifferentFromLastBad(String url) {
    boolean result = true;
    
    if (url == null || url.equals(lastBadUrl)) {
      result = false;
    }
    
    return result;
  }
  
  /**
   * Returns "radio_event": the literal is lower-cased and the suffix appended.
   */
  private static String getEventName() {
    String name = "Radio";
    
    name = name.toLowerCase();
    name += "_event";
    
    return name;
  }
  
  /**
   * Only PHONE_TYPE_NONE counts as no phone; when TelephonyManager is unavailable the device is
   * treated as having one.
   */
  private boolean hasPhoneService() {
    boolean hasService = true;
    
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (tm != null) {
      int phoneType = tm.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        hasService = false;
      }
    }
    
    return hasService;
  }
  
  /**
   * Stores the request, then explains in a dialog. OK opens the system's write-settings screen for
   * this package with request code 50, which onActivityResult handles; Cancel, any other button or
   * dismissing drops the request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int index) {
    pendingRequestCode = requestCode;
    pendingRequestType = index;
    String message = getString(R.string.write_settings_permission_request);
    
    showConfirmDialog(
        message,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingRequestType = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingRequestType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestType = -1;
          }
        }
    );
  }
  
  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
   * it. Null or empty messages are ignored.
   */
  private void showToast(String msg) {
    if (msg == null || msg.length() <= 0) {
      return;
    }
    
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(msg);
      toast.show();
    }
  }
  
  /**
   * Applies the mode to the local list and to the service's list, which may be a different object,
   * then saves it under PLAYLIST_MODE in the preferences getPlaylistMode reads first.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the next getPlaylistMode call sees the new value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * Repeat goes through the service's setter, while the local list is set directly; the mode's
   * name is saved under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * -1 means no colour was given: themeColor then comes from the toolbar theme's primary colour,
   * or stays as it was if no toolbar theme is set. themeTint is derived from the toolbar theme in
   * both cases. The colour is applied as an SRC_IN filter on the play, pause and stop icons and as
   * the text colour of the title and time.
   */
  private void applyThemeColors(int bkgColor) {
    if (bkgColor == -1) {
      int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        bkgColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
        
        themeColor = bkgColor;
      }
    } else {
      themeColor = bkgColor;
    }
    
    themeTint = themeColor;
    
    // Use the toolbar theme, if any, to derive the tint color.
    {
      int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        themeTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), themeColor);
      }
    }
    
    ImageView iconView = (ImageView)findViewById(R.id.play);
    if (iconView != null) {
      iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    
    iconView = (ImageView)findViewById(R.id.pause);
    if (iconView != null) {
      iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    
    iconView = (ImageView)findViewById(R.id.stop);
    if (iconView != null) {
      iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 comes back from the write-settings screen. Access is checked again; if granted
    // and a request is stored, it continues to the storage permission step, otherwise the stored
    // request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Check whether we were waiting to execute an interrupted request
        if (pendingRequestCode != -1 && pendingRequestType != -1) {
          setAsTypeWithPermission(pendingRequestCode, pendingRequestType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestType = -1;
      }
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() {
    // For here, use the system back processing
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view) {
    // Routes control-bar clicks by view id. Play, pause and stop need the service reference;
    // previous and next fall back to moving the local selection when the service is on another
    // list.
    if (view != null) {
      int controlId = view.getId();
      if (controlId == R.id.play) {
        // Start the audio service
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(
              audioService.getPlayAction(),
              null, // Uri
              Radio142478.this,
              audioService.getClass());
          // Plays the list's current index, or 0 when there is no list.
          int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
          startService(intent);
          
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (controlId == R.id.pause) {
        // Pause the audio service
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getPauseAction(),
              null, // Uri
              Radio142478.this,
              audioService.getClass());
          startService(intent);
        }
      } else if (controlId == R.id.stop) {
        // Stop the audio service
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(),
              null, // Uri
              Radio142478.this,
              audioService.getClass());
          startService(intent);
        }
      } else if (controlId == R.id.prev) {
        // When the service is on this list it changes the track; otherwise only the local
        // selection moves and the rows are redrawn, with no playback.
        if (isPlayingThisPlaylist()) {
          // Let the audio service handle it
          Intent intent = new Intent(
              audioService.getPreviousAction(),
              null, // Uri
              Radio142478.this,
              audioService.getClass());
          startService(intent);
        } else {
          // Go to previous track
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              // Tell the recycler view to show the change
              adapter.notifyDataSetChanged();
            }
          } else {
            int msg = R.string.error_no_playlist;
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          }
        }
      } else if (controlId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          // Let the audio service handle it
          Intent intent = new Intent(
              audioService.getNextAction(),
              null, // Uri
              Radio142478.this,
              audioService.getClass());
          startService(intent);
        } else {
          // Go to next track
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              // Tell the recycler view to show the change
              adapter.notifyDataSetChanged();
            }
          } else {
            int msg = R.string.error_no_playlist;
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          }
        }
      } else if (controlId == R.id.indicator_shuffle) {
        // Toggles based on the saved mode, and reports the new state in a toast.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (controlId == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode counts as OFF.
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
          default:
            break;
        }
      }
    }
  }
  
  /**
   * Background pass that brings each row's cache record in line with files on disk and with the
   * service's play state. It returns whether anything changed, and onPostExecute then redraws the
   * list. onStop cancels it, and the loops check for cancellation at each row.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    Radio142478 activity;
    
    @Override
    protected final Boolean doInBackground(Object[] params) {
      boolean updateUi = false;
      AudioCacheService cacheService;
      int index;
      int maxCacheItem;
      boolean cacheEnabled;
      boolean enableQueue;
      // Fields are read once at start; the loops then work on these local references.
      Playlist currentList = activity.playlist;
      AudioService audioService = activity.audioService;
      
      if (currentList != null && activity.audioCacheService != null) {
        cacheService = activity.audioCacheService;
        cacheEnabled = CacheSettings.isCacheEnabled();
        enableQueue = CacheSettings.isAutoDownloadEnabled();
        AudioItem currentAudioItem = null;
        
        if (audioService != null) {
          boolean playingThisPlaylist = currentList.isSameAs(audioService.getPlaylist());
          if (playingThisPlaylist) {
            currentAudioItem = audioService.getCurrentItem();
          } else {
            // An empty item is used when the service is on another list, so no row matches as the
            // current track.
            currentAudioItem = AudioItem.empty();
          }
          maxCacheItem = currentList.size();
          
          for (index = 0; index < maxCacheItem; ++index) {
            if (isCancelled()) {
              break;
            }
            
            AudioItem audioItem = currentList.getItem(index);
            if (audioItem != null) {
              String cacheUri = audioItem.uri;
              
              boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
              
              // Only items the cache reports as downloaded are checked against the file system.
              if (cacheService.isDownloaded(cacheUri)) {
                // The item is in the cache.  Make sure it's still there.
                CacheItem cacheItem = cacheService.getItem(cacheUri);
                if (cacheItem.cached) {
                  // The cache item is flagged as in the cache.  Check whether it's really there.
                  boolean isInCache = false;
                  // With caching disabled isInCache stays false, so a flagged item loses its flag
                  // and a DOWNLOADED item is reset to NONE.
                  if (cacheEnabled && cacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File file = new File(cacheService.getItemPath(cacheItem.fileName));
                      if (file.exists()) {
                        isInCache = true;
                      }
                    }
                  }
                  if (!isInCache) {
                    // It was flagged as cached but is no longer there; turn the cached flag off
                    cacheService.setItemFlag(cacheUri, false);
                    updateUi = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Check whether the downloaded file is actually in the cache.
                  boolean isInCache = false;
                  if (cacheEnabled && cacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File file = new File(cacheService.getItemPath(cacheItem.fileName));
                      if (file.exists()) {
                        isInCache = true;
                      }
                    }
                  }
                  if (isInCache) {
                    // It's in the cache.  Turn on the cache flag.
                    cacheService.setItemFlag(cacheUri, true);
                  } else {
                    cacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                  }
                  updateUi = true;
                }
                
                CacheItem.CacheState itemStatus = cacheItem.state;
                
                // Queued items start downloading only when auto-download is enabled, and only if
                // downloadable and not live.
                if (enableQueue && itemStatus == CacheItem.CacheState.QUEUED) {
                  // Start the queued download
                  if (audioItem.isDownloadable()) {
                    if (!audioItem.type.isLiveStream()) {
                      cacheService.downloadItem(audioItem.uri);
                    }
                  }
                } else if (itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) {
                  // Make sure nothing else shows as playing
                  if (!playingThisPlaylist || !isCurrentTrack) {
                    // Set the item that wasn't playing back to STOPPED.
                    cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
                    // A row left as PLAYING or STREAMING that is not the service's current track
                    // is set back to STOPPED.
                    updateUi = true;
                  }
                }
              }
              
              // Check whether this is our current track and we can update its status
              if (playingThisPlaylist && isCurrentTrack) {
                // The current track mirrors the service: STREAMING or PLAYING while playing,
                // PAUSED when paused; a stopped service leaves the record as it is.
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STREAMING);
                    updateUi = true;
                  } else {
                    cacheService.setItemStatus(cacheUri, CacheItem.CacheState.PLAYING);
                    updateUi = true;
                  }
                } else if (audioService.isPaused()) {
                  cacheService.setItemStatus(cacheUri, CacheItem.CacheState.PAUSED);
                  updateUi = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the on-disk checks run; play states are left untouched.
          maxCacheItem = currentList.size();
          for (index = 0; index < maxCacheItem; ++index) {
            if (isCancelled()) {
              break;
            }
            
            AudioItem audioItem = currentList.getItem(index);
            if (audioItem != null) {
              String cacheUri = audioItem.uri;
              
              if (cacheService.isDownloaded(cacheUri)) {
                // The item is in the cache.  Make sure it's still there.
                CacheItem cacheItem = cacheService.getItem(cacheUri);
                if (cacheItem.cached) {
                  // The cache item is flagged as in the cache.  Check whether it's really there.
                  boolean isInCache = false;
                  if (cacheEnabled && cacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File file = new File(cacheService.getItemPath(cacheItem.fileName));
                      if (file.exists()) {
                        isInCache = true;
                      }
                    }
                  }
                  if (!isInCache) {
                    // It was flagged as cached but is no longer there; turn the cached flag off
                    cacheService.setItemFlag(cacheUri, false);
                    updateUi = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Check whether the downloaded file is actually in the cache.
                  boolean isInCache = false;
                  if (cacheEnabled && cacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File file = new File(cacheService.getItemPath(cacheItem.fileName));
                      if (file.exists()) {
                        isInCache = true;
                      }
                    }
                  }
                  if (isInCache) {
                    // It's in the cache.  Turn on the cache flag.
                    cacheService.setItemFlag(cacheUri, true);
                  } else {
                    cacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                  }
                  updateUi = true;
                }
              }
            }
          }
        }
      } else {
        if (currentList != null) {
          cacheService = activity.audioCacheService;
        }
      }
      
      return new Boolean(updateUi);
    }
    
    @Override
    protected final void onCancelled() {
      // Nothing to do
    }
    
    @Override
    protected final void onPostExecute(Boolean result) {
      boolean updateUi = result.booleanValue();
      // A cancelled pass does not redraw.
      if (!isCancelled() && updateUi) {
        if (activity.playlistView != null) {
          RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
  
  /**
   * Inflates the menu, keeps share as a visible action, and keeps refresh only for lists that can
   * be refreshed; a refresh progress request that arrived earlier is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    
    if (showShareAction) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Shows the refresh progress that was requested before the menu existed.
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy() {
    // Cancels any info fetch so its result does not try to open a dialog on a finished activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // found marks items handled here; anything else goes to the superclass.
    boolean found = false;
    
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // No track navigation is done; it only shows the no_current_track message.
        int msg = R.string.no_current_track;
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        found = true;
        break;
      }
      // Saves the scroll position first so updatePlaylistAdapter can restore it when the expanded
      // list arrives.
      case R.id.refresh:
        // Refresh the playlist.  Start by remembering the current position.
        savePlaylistPosition();
        
        // Clear it out and reexpand it
        refreshPlaylist();
        
        getEventName();
        getActivityTitleForAnalytics();
        
        found = true;
        break;
      case R.id.share: {
        // Share the current track
        String msg = "";
        // Prefers the service's now-playing text plus the current item's URL; with no track it
        // describes the selected list item; if that still yields nothing it names the station.
        if (audioService != null && audioService.hasTrack()) {
          String trackName = audioService.getNowPlayingText();
          // The no_track placeholder is never shared as a title.
          if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, trackName);
          }
          
          // Tack on the stream URL if applicable
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (audioItem.hasUrl()) {
              String uri = audioItem.uri;
              if (msg.length() > 0) {
                msg += " ";
              }
              msg += uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Audio is not playing but an item in the playlist has been selected.
          // Describe the currently selected playlist item.
          AudioItem audioItem = playlist.getCurrentItem();
          msg = describeTrack(audioItem);
        }
        
        if (msg.length() == 0) {
          msg = getString(R.string.listening_to,
              AppLabels.getLabel(this, stationId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(intent);
        
        found = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          found = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          found = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          found = true;
        }
        break;
      case R.id.stop:
        // Stop the current track
        if (audioService != null) {
          Intent actionIntent = new Intent(audioService.getStopAction(), null, // Uri
              this, audioService.getClass());
          startService(actionIntent);
        }
        found = true;
        break;
      default:
        break;
    }
    
    if (!found) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    
    return true;
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    
    // Stores the scroll position, play state and current track in the activity's own preferences.
    savePlaylistPosition();
    
    // Set true by onRetainCustomNonConfigurationInstance during a configuration change and reset
    // here.
    retainingConfig = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    switch (id) {
      case 2:
        // Fills the info view from the trackInfo fields. Artist, album, year, stream statistics
        // and description each have a heading, divider and text, all hidden together when the
        // value is empty; an empty title shows track_has_no_title instead.
        if (showingTrackInfo && trackInfoView != null) {
          String title = null;
          String description = null;
          
          TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (trackInfoTitleView != null) {
            title = trackInfoTitle;
            if (title == null || title.length() <= 0) {
              title = getString(R.string.track_has_no_title);
            }
            trackInfoTitleView.setText(title);
          }
          
          String artist = null;
          View trackInfoArtistHeadingView =
              trackInfoView.findViewById(R.id.artist_heading);
          View trackInfoArtistLineView =
              trackInfoView.findViewById(R.id.artist_line);
          TextView trackInfoArtistView =
              (TextView)trackInfoView.findViewById(R.id.artist_text);
          artist = trackInfoArtist;
          if (artist != null && artist.length() > 0) {
            if (trackInfoArtistHeadingView != null) {
              trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
            }
            if (trackInfoArtistLineView != null) {
              trackInfoArtistLineView.setVisibility(View.VISIBLE);
            }
            if (trackInfoArtistView != null) {
              trackInfoArtistView.setText(artist);
              trackInfoArtistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (trackInfoArtistHeadingView != null) {
              trackInfoArtistHeadingView.setVisibility(View.GONE);
            }
            if (trackInfoArtistLineView != null) {
              trackInfoArtistLineView.setVisibility(View.GONE);
            }
            if (trackInfoArtistView != null) {
              trackInfoArtistView.setVisibility(View.GONE);
            }
          }
          
          String album = null;
          View trackInfoAlbumHeadingView =
              trackInfoView.findViewById(R.id.album_heading);
          View trackInfoAlbumLineView =
              trackInfoView.findViewById(R.id.album_line);
          TextView trackInfoAlbumView =
              (TextView)trackInfoView.findViewById(R.id.album_text);
          album = trackInfoAlbum;
          if (album != null && album.length() > 0) {
            if (trackInfoAlbumHeadingView != null) {
              trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
            }
            if (trackInfoAlbumLineView != null) {
              trackInfoAlbumLineView.setVisibility(View.VISIBLE);
            }
            if (trackInfoAlbumView != null) {
              trackInfoAlbumView.setText(album);
              trackInfoAlbumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (trackInfoAlbumHeadingView != null) {
              trackInfoAlbumHeadingView.setVisibility(View.GONE);
            }
            if (trackInfoAlbumLineView != null) {
              trackInfoAlbumLineView.setVisibility(View.GONE);
            }
            if (trackInfoAlbumView != null) {
              trackInfoAlbumView.setVisibility(View.GONE);
            }
          }
          
          String year = null;
          View trackInfoYearHeadingView =
              trackInfoView.findViewById(R.id.year_heading);
          View trackInfoYearLineView =
              trackInfoView.findViewById(R.id.year_line);
          TextView trackInfoYearView =
              (TextView)trackInfoView.findViewById(R.id.year_text);
          year = trackInfoYear;
          if (year != null && year.length() > 0) {
            if (trackInfoYearHeadingView != null) {
              trackInfoYearHeadingView.setVisibility(View.VISIBLE);
            }
            if (trackInfoYearLineView != null) {
              trackInfoYearLineView.setVisibility(View.VISIBLE);
            }
            if (trackInfoYearView != null) {
              trackInfoYearView.setText(year);
              trackInfoYearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (trackInfoYearHeadingView != null) {
              trackInfoYearHeadingView.setVisibility(View.GONE);
            }
            if (trackInfoYearLineView != null) {
              trackInfoYearLineView.setVisibility(View.GONE);
            }
            if (trackInfoYearView != null) {
              trackInfoYearView.setVisibility(View.GONE);
            }
          }
          
          String shoutcastDesc = null;
          View trackInfoShoutcastHeadingView =
              trackInfoView.findViewById(R.id.shoutcast_heading);
          View trackInfoShoutcastLineView =
              trackInfoView.findViewById(R.id.shoutcast_line);
          TextView trackInfoShoutcastView =
              (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          shoutcastDesc = trackInfoShoutcast;
          if (shoutcastDesc != null && shoutcastDesc.length() > 0) {
            if (trackInfoShoutcastHeadingView != null) {
              trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (trackInfoShoutcastLineView != null) {
              trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (trackInfoShoutcastView != null) {
              trackInfoShoutcastView.setText(shoutcastDesc);
              trackInfoShoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (trackInfoShoutcastHeadingView != null) {
              trackInfoShoutcastHeadingView.setVisibility(View.GONE);
            }
            if (trackInfoShoutcastLineView != null) {
              trackInfoShoutcastLineView.setVisibility(View.GONE);
            }
            if (trackInfoShoutcastView != null) {
              trackInfoShoutcastView.setVisibility(View.GONE);
            }
          }
          
          View trackInfoDescriptionHeadingView =
              trackInfoView.findViewById(R.id.description_heading);
          View trackInfoDescriptionLineView =
              trackInfoView.findViewById(R.id.description_line);
          TextView trackInfoDescriptionView =
              (TextView)trackInfoView.findViewById(R.id.description_text);
          description = trackInfoDescription;
          if (description != null && description.length() > 0) {
            if (trackInfoDescriptionHeadingView != null) {
              trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (trackInfoDescriptionLineView != null) {
              trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
            }
            if (trackInfoDescriptionView != null) {
              trackInfoDescriptionView.setText(description);
              trackInfoDescriptionView.setVisibility(View.VISIBLE);
              
              // Scrolling is posted so it runs after the view has taken the new text, restoring
              // the offset saved in onSaveInstanceState, or 0 for new info.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
            if (trackInfoDescriptionHeadingView != null) {
              trackInfoDescriptionHeadingView.setVisibility(View.GONE);
            }
            if (trackInfoDescriptionLineView != null) {
              trackInfoDescriptionLineView.setVisibility(View.GONE);
            }
            if (trackInfoDescriptionView != null) {
              trackInfoDescriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3: {
        // Starts the fetch for the stored item. Live streams ask for stream metadata unless that
        // URL came back empty before, bundled assets are read through an AssetFileDescriptor, and
        // anything else is fetched over HTTP. Each path ends in a showTrackInfo overload that
        // replaces this dialog with dialog 2.
        final AudioItem item = this.trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // It's a live stream; ask the stream itself for its metadata unless it failed before.
            if (isDifferentFromLastBad(item.uri)) {
              this.trackInfoItem = item;
              MetadataFetchTask.ResultListener listener =
                  new MetadataFetchTask.ResultListener() {
                    @Override
                    public void onResult(AudioResult result) {
                      // An empty or missing result records the URL, so later requests for it skip
                      // straight to the plain dialog.
                      if (result == null || result == AudioResult.empty()) {
                        // Remember the failing stream so it isn't asked again
                        lastBadUrl = item.uri;
                      }
                      showTrackInfo(item, result);
                    }
                  };
              MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[] {item.uri});
            } else {
              showTrackInfo(item, AudioResult.empty());
            }
          } else {
            // It doesn't look like it's a stream
            this.trackInfoItem = item;
            TrackInfoCallback listener =
                new TrackInfoCallback() {
                  @Override
                  public void onTrackInfo(TrackInfo result) {
                    showTrackInfo(item, result);
                  }
                };
            if (item.isAsset()) {
              AssetFetchTask assetTask = new AssetFetchTask(listener);
              trackInfoTask = assetTask;
              try {
                // The URI is a relative path and must be accessed from the assets folder
                String uri = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Assets live under the playlist folder when one is set. Example: folder "music"
                // and uri "a.mp3" open "music/a.mp3"; an empty or null folder opens "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                AssetFileDescriptor afd =
                    getAssets().openFd(path);
                assetTask.execute(new AssetFileDescriptor[] {afd});
              } catch (IOException ex) {
                // If the asset cannot be opened, the plain info is shown through the handler, so
                // removeDialog runs after this preparation call returns.
                ex.printStackTrace();
                trackInfoTask = null;
                this.trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      showTrackInfo(item, AudioResult.empty());
                    }
                  });
                }
              }
            } else {
              HttpInfoTask httpTask = new HttpInfoTask(listener);
              trackInfoTask = httpTask;
              httpTask.execute(new String[] {item.uri});
            }
          }
        } else {
          // We can't get track info unless we know which one was requested.
          if (handler != null) {
            // Without a stored item there is nothing to fetch, so the progress dialog is removed
            // once this call returns.
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
      default:
        break;
    }
  }
  
  /**
   * Clears the pending fetch, then on the handler removes the progress dialog, fills the info
   * fields and shows dialog 2. For a non-empty result the title gets the current song after a
   * blank line, e.g. "Station", two line separators, "Song", and the statistics text lists status,
   * current and unique listeners, peak, maximum and bitrate.
   */
  private void showTrackInfo(final AudioItem itemToUse, final AudioResult result) {
    // Clear out the task so accidental calls to getTrackInfo don't do anything
    trackInfoTask = null;
    trackInfoItem = null;
    
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Getting track info
          removeDialog(3);
          {
            String title = "";
            String shoutcast = "";
            if (result != null
                && result != AudioResult.empty()) {
              // This looks like a streaming radio station
              String eol = System
                  .getProperty("line.separator");
              
              // Get info from the Shoutcast metadata
              title = result.getSongTitle();
              if (title.length() > 0) {
                title = itemToUse.title + eol + eol + title;
              } else {
                title = itemToUse.title;
              }
              
              // Status 0 is shown as offline; any other value as online.
              int
                  stringId =
                  result.status == 0 ? R.string.metadata_status_offline
                      : R.string.metadata_status_online;
              shoutcast = getString(stringId) + eol +
                  getString(R.string.metadata_current_listeners,
                      result.currentListeners, result.uniqueListeners) + eol +
                  getString(R.string.metadata_peak_listeners,
                      result.peakListeners) + eol +
                  getString(R.string.metadata_max_listeners,
                      result.maxListeners) + eol +
                  getString(R.string.metadata_bitrate,
                      result.bitrate);
            } else {
              title = itemToUse.title;
              shoutcast = "";
            }
            trackInfoTitle = title;
            trackInfoShoutcast = shoutcast;
            // Stream results carry no tags, so artist, album and year are blanked.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = itemToUse.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
          
          isDifferentFromLastBad(itemToUse.uri);
        }
      });
    }
  }
  
  /** A recorded file's tags: its artist, album and year are shown with the item's title. */
  private void showTrackInfo(final AudioItem itemToUse, final TrackInfo info) {
    trackInfoTask = null;
    trackInfoItem = null;
    // The dialog swap runs on the handler as in the stream overload; a null info leaves artist,
    // album and year empty.
    handler.post(new Runnable() {
      @Override
      public final void run() {
        removeDialog(3);
        trackInfoTitle = itemToUse.title;
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoShoutcast = "";
        trackInfoDescription = itemToUse.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
      }
    });
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    
    // Only manager-built lists are refreshed: one left EXPANDED is expanded again, a SAVED one is
    // reloaded if older than 24 hours, and other statuses leave the list as it is.
    if (playlistExpandable) {
      AdManager.resume();
      
      PlaylistStatus status = Radio142478_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // Tell the playlist manager to expand the playlist again
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Tell the playlist manager to load the saved playlist if it's stale
        loadPlaylistIfStale(86400000);    // 24 hours (#hours x #mins/hour x #secs/min x #ms/sec)
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    
    // Everything's done in onCreate
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Lets onPause tell a configuration change from an ordinary pause.
    retainingConfig = true;
    
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    
    // Save which track info item is in progress
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    
    savedInstanceState.putString("LastBad7Html", lastBadUrl);
    
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    // Remember the scroll position of the track info being shown
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    savedInstanceState.putString("StatusText", statusText);
  }
  
  /**
   * Reads the player type, binds both services once, registers the three local receivers once, and
   * draws the current playback state; onStop reverses each step.
   */
  @Override
  protected void onStart() {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // Make sure the audio service is running.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, // Uri
          this, AudioService.class);
      intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Each receiver is registered only while its field is null; onStop unregisters it and sets the
    // field back to null.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
      filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
      filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
      filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.Radio142478.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.renlavik.radioetnoromania.Radio142478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.renlavik.radioetnoromania.Radio142478.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.renlavik.radioetnoromania.Radio142478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.renlavik.radioetnoromania.Radio142478.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    
    // Draw the UI as it currently is
    refreshPlaybackUi();
  }
  
  /**
   * Does nothing unless the bound service is on this list. The title is fetched only when
   * trackTitleView is null, which playTrack and onStop arrange; the time and buttons are always
   * updated, and a playing track gets one update chain.
   */
  private void refreshPlaybackUi() {
    {
      if (audioService != null) {
        // Get the current audio service state
        if (isPlayingThisPlaylist()) {
          // The current audio service state is for the displayed playlist
          if (audioService.hasTrack()) {
            // There's a current track.  Show its title.
            if (trackTitleView == null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            
            // Show the time
            {
              int seekPosition = audioService.getPosition();
              if (seekPosition != -1) {
                // Show the time
                setCurrentTimeText(TimeFormatter.format(seekPosition));
              } else {
                setCurrentTimeText("0:00");
              }
              
              if (audioService.isPlaying()) {
                // Playing.  Set up update notifications.
                if (currentTimeView != null) {
                  // Removing before posting keeps a single one-second chain, even when this runs
                  // for every Playing broadcast.
                  currentTimeView.removeCallbacks(progressUpdater);
                  currentTimeView.postDelayed(progressUpdater, 1000);
                }
              }
            }
          } else {
            // There's no current track.  Reset the time display.
            setCurrentTimeText("0:00");
          }
          
          // Set the play and pause buttons
          updatePlayPauseButtons(audioService.isPlaying());
        }
      }
    }
  }
  
  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * pass, unbinds both services even if a bind was only requested, unregisters the receivers, and
   * drops cached views so they are looked up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    
    // Save the expandable playlist unless the playlist manager reports it as saved
    if (playlistExpandable && !Radio142478_PlaylistManager.isSavingOrExpanding(this)) {
      // Hands the current list to the manager to be written to the JSON file.
      savePlaylist();
    }
    
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheBindRequested = false;
    }
    
    {
      // Unregister all the broadcast receivers so ui updates don't try to access
      // activity-specific stuff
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
    }
    
    // Cleared so refreshPlaybackUi fetches the title again after the next start.
    trackTitleView = null;
    progressBar = null;
    hideRefreshProgress();
  }
  
  /**
   * Turns service broadcasts into UI updates: state changes switch buttons, blinking and time,
   * position changes move the seek bar and time, and text changes or errors replace the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      // The service is active but not playing this playlist; ignore it.
      if (!isPlayingThisPlaylist()) {
        // Broadcasts about any other playlist are ignored.
        return;
      }
      
      if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
        intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
        // The state travels as an enum constant name and is parsed back with valueOf.
        AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(stateName);
        switch (playState) {
          case Stopped: {
            if (progressBar == null) {
              progressBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            
            updatePlayPauseButtons(false);
            if (progressBlinker != null) {
              if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            
            if (statusText != null) {
              // The no_track placeholder is kept; any other title is cleared when playback stops.
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;
          }
          // Preparing counts as playing for the buttons, so pause shows while the track loads.
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            if (progressBlinker != null) {
              if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing: {
            // Update the track time
            refreshPlaybackUi();
            // Set the new state
            updatePlayPauseButtons(true);
            if (progressBlinker != null) {
              if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          }
          case Paused: {
            {
              // Paused shows play and starts the blinking time until another state stops it.
              updatePlayPauseButtons(false);
              if (progressBlinker != null) {
                progressBlinker.start();
              }
            }
            break;
          }
          default:
            break;
        }
        
        // Rows are redrawn after every state change so their status follows the service.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
        if (progressBar != null) {
          // The seek position defaults to 0 when the extra is missing.
          int seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
          progressBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent
            .getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder; other text is blanked while the service is
        // stopped, unless the title already shows that placeholder.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          // Check whether the track is stopped.
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped) {
            // Don't show the text of a stopped track
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }
        }
        setTrackTitle(text);
      } else if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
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
   * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current list with
   * repeat off and the saved shuffle mode, sync it into the service and rebind the list; LOADED
   * also saves it and redraws playback. NOT_LOADED starts a full expansion, and an expansion error
   * hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.renlavik.radioetnoromania.Radio142478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service with the previous local
        // list; a service with no list also counts as a match.
        boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // enableRepeat is fixed at false, so repeat is always OFF here.
        boolean enableRepeat = false;
        Playlist.RepeatMode repeatMode;
        if (!enableRepeat) {
          repeatMode = Playlist.RepeatMode.OFF;
        } else {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        }
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist tempPlaylist = Radio142478_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          
          updatePlaylistAdapter();
          savePlaylist();
          
          if (playingThisPlaylist) {
            // Put it into the audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          
          refreshPlaybackUi();
          
          if (audioService != null) {
            // Restarts the pause blink, since the rows and state were just rebuilt for the new
            // list.
            if (isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                  progressBlinker.start();
                }
              }
            }
          }
        }
      } else if ("com.renlavik.radioetnoromania.Radio142478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The playlist manager was unable to load the playlist
        refreshPlaylist();
      } else if ("com.renlavik.radioetnoromania.Radio142478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same comparison as for LOADED, made before the local list is replaced.
        boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        boolean enableRepeat = false;
        Playlist.RepeatMode repeatMode;
        if (!enableRepeat) {
          repeatMode = Playlist.RepeatMode.OFF;
        } else {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        }
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist tempPlaylist = Radio142478_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          
          updatePlaylistAdapter();
          
          if (playingThisPlaylist) {
            // Put it into the audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Hidden whether or not the manager had a list to hand over.
        hideRefreshProgress();
      } else if ("com.renlavik.radioetnoromania.Radio142478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // The list has been saved completely
      } else if ("com.renlavik.radioetnoromania.Radio142478.PlaylistManager.broadcast.ERROR".equals(action)) {
        String stateName = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
        if (stateName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(stateName);
          
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
            default:
              break;
          }
        }
      }
    }
  }
  
  // Hand the new playlist to the audio service, keeping the service's current track selected in it.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Both callers have already set playlist to newPlaylist. When the service's list does not
    // match it and is also not the same list, nothing is handed over. Otherwise the service's
    // current track is found in the new list, by the service's own index or, if that slot no
    // longer holds the current item, by item and then by URI. Example: index 4 holds another item,
    // the current item is found at 2, so 2 is selected.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int position = servicePlaylist.getCurrentIndex();
          if (position == -1
              || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              position = newPlaylist.indexOf(audioItem);
              if (position == -1) {
                position = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              position = -1;
            }
          }
          if (newPlaylist.isValidIndex(position)) {
            newPlaylist.setCurrentIndex(position);
          }
        }
        // The new list takes the service's playback state, so rows show the right status.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }
  
  /**
   * Installs an adapter on first use and rebinds it afterwards, restores the saved scroll row,
   * then carries out any pending auto-play once both the list and the service exist.
   */
  private void updatePlaylistAdapter() {
    if (playlistView == null) {
      return;
    }
    if (playlistView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this,
          this, this, playlist, R.layout.audio_list_row_radio142478);
      playlistView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // listIndex is written by savePlaylistPosition; 0 scrolls to the top.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    
    if (playlist != null) {
      if (audioService != null) {
        // Same rule as onServiceConnected: play when stopped, or when paused on another list.
        if (autoPlayTrackIndex >= 0) {
          // Play the requested track unless the service is already busy with this playlist
          boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          boolean mustPlay = false;
          if (audioService.isStopped()) {
            mustPlay = true;
          } else if (audioService.isPaused()) {
            if (!playingThisPlaylist) {
              // Paused on a different playlist
              mustPlay = true;
            }
          }
          if (mustPlay) {
            // Get the indicated track and play it
            playTrack(autoPlayTrackIndex);
          }
          
          // Handle an auto-play track only one time
          autoPlayTrackIndex = -1;
        } else if (!autoPlayOnStart) {
          // No auto-play requested
          return;
        } else {
          boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          boolean mustPlay = false;
          if (audioService.isStopped()) {
            mustPlay = true;
          } else if (audioService.isPaused()) {
            if (!playingThisPlaylist) {
              // Paused on a different playlist
              mustPlay = true;
            }
          }
          if (mustPlay) {
            // Start up with the first item in the playlist
            playTrack(0);
          }
        }
        // Without a service the flags stay set so onServiceConnected can act on them later.
        autoPlayOnStart = false;
      }
    }
  }
  
  /**
   * True only when both exist and the service's list isSameAs the local one; it says nothing about
   * whether audio is actually playing.
   */
  private boolean isPlayingThisPlaylist() {
    boolean result = false;
    
    if (audioService != null && playlist != null) {
      Playlist localPlaylist = playlist;
      Playlist servicePlaylist = audioService.getPlaylist();
      if (localPlaylist.isSameAs(servicePlaylist)) {
        result = true;
      }
    }
    
    return result;
  }
  
  /**
   * Shows pause only when playing is true and the service is on this list, and play in every other
   * case; the two share one slot, with one always GONE.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean servicePlaying = false;
    if (playing) {
      servicePlaying = isPlayingThisPlaylist();
    }
    if (servicePlaying) {
      if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
        playButton.setVisibility(View.GONE);
      }
      if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
        pauseButton.setVisibility(View.VISIBLE);
      }
    } else {
      if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
        playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Order of preference: the saved PLAYLIST_MODE, the local list's mode, the service's mode, then
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    SharedPreferences prefs = getPrefs();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null) {
      if (playlist != null) {
        // Use the playlist's settings
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        // Use the audio service's settings
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    
    return shuffleMode;
  }
  
  /**
   * Stores the first fully visible row; -1, as for an empty list, is stored as 0. These values go
   * to the activity's own preferences, not the named file from getPrefs.
   */
  private void savePlaylistPosition() {
    if (layoutManager == null) {
      return;
    }
    
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) {
      index = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        if (playlist != null) {
          // The play state is stored by enum name.
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
  
  @Override
  protected void onToolbarSwatchReady(int color, int statusColor) {
    // Change the background color
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    
    applyThemeColors(statusColor);
  }
  
  @Override
  protected void onUserLeaveHint() {
    // The user has gone to the home screen
  }
  
  /**
   * Fixed file name, so every read and write of the shuffle and repeat settings in this class uses
   * the same store.
   */
  private SharedPreferences getPrefs() {
    String prefsName = "com.renlavik.radioetnoromania.AudioActivity";
    return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
  }
  
  /**
   * Before API 23 write access is assumed; from 23 on it is checked every call because the user
   * can change it in settings.
   */
  private boolean canWriteSettings() {
    boolean writeSettings = true;
    
    if (Build.VERSION.SDK_INT >= 23) {
      // (Re)check it
      writeSettings = Settings.System.canWrite(this);
    }
    
    return writeSettings;
  }
  
  /**
   * Asks the manager to load the saved JSON list unless it is older than maxAge milliseconds; 0
   * forces a reload. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistIfStale(long maxAge) {
    Intent intent = new Intent("com.renlavik.radioetnoromania.Radio142478.PlaylistManager.action.LOAD", null,
        Radio142478.this, Radio142478_PlaylistManager.class);
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio142478_playlist.json");
    // Specify how many milliseconds old the serialized playlist can be before we automatically reload it.
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  
  /**
   * Registers an empty, track-less list carrying the name, id and modes with the manager, then
   * sends EXPAND with the four resource array ids. SAVE_AFTER_EXPANDING asks for the result to be
   * written to the JSON file, and the list arrives as PLAYLIST_EXPANDED.
   */
  private void refreshPlaylist() {
    Intent intent = new Intent("com.renlavik.radioetnoromania.Radio142478.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio142478_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio142478/radio_playlist_387867_389039_142478";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio142478_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio142478_track_files);
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio142478_track_titles);
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio142478_track_descriptions);
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio142478_track_types);
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
        "Radio142478_playlist.json");
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Display the "in progress" UI.
    showRefreshProgress();
  }
  
  private void savePlaylist() {
    // The list is handed over through setCurrentPlaylist before the SAVE request is sent.
    Intent intent = new Intent("com.renlavik.radioetnoromania.Radio142478.PlaylistManager.action.SAVE", null,
        Radio142478.this, Radio142478_PlaylistManager.class);
    intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio142478_playlist.json");
    Radio142478_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  private void showConfirmDialog(String message, 
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share one listener, which tells them apart by its which argument; back or an
    // outside tap goes to cancelListener.
    AlertDialog.Builder builder =
        new AlertDialog.Builder(
            this);
    AlertDialog confirmDialog = builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create();
    confirmDialog.show();
  }
  
  private void showRefreshProgress() {
    // Expands the refresh item's action view as its progress indicator; before the menu exists the
    // request is deferred.
    if (refreshMenuItem != null) {
      // There's already an action button.  Turn on its progress indicator.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      
      startProgressWhenReady = false;
    } else {
      // Defer the UI until the menu is ready.
      startProgressWhenReady = true;
    }
  }
  
  private void hideRefreshProgress() {
    // The deferred flag is cleared even without a menu, so a menu built later does not show stale
    // progress.
    if (refreshMenuItem != null) {
      // Turn off its progress indicator.
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    // Reports the activity title as the analytics title.
    return getString(R.string.Radio142478_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    // Parent screens are listed in the activity_000_classes array.
    return getResources().getStringArray(R.array.activity_000_classes);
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
  protected boolean isParentReachable() {
    // Reachability follows the shared checker's answer for the "material" feature.
    return featureChecker.check(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected void setContentView() {
    // Layout for this screen, which holds the stub, list, control and ad views used above.
    setContentView(R.layout.audio_main);
  }
}
