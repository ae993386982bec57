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

public class Radio72276 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
   private static boolean useRadioControls = true;
   /**
    * Shared by every instance of the activity; isParentReachable uses it only to check this
    * activity against "material".
    */
   private static AndromoActivity.ThemeChecker activityHelper = new AndromoActivity.ThemeChecker();
   /**
    * Last bar color from onToolbarSwatchReady that was not -1, painted behind the music controls
    * layout.
    */
   private int toolbarColor;
   /**
    * Last text handed to setTrackTitle, kept even when the title view cannot be found. It is saved
    * as "StatusText" and restored in onCreate, and it is compared with the no_track string before
    * the title is blanked on a stop.
    */
   private String statusText;
   /**
    * Taken from the binder in playbackConnection and nulled in onDestroy. It stays null until the
    * asynchronous bind completes, which is why callers check it first.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * audioCacheBound and cacheBinding work as a pair for the cache service. cacheBinding is set
    * before bindService in onStart and audioCacheBound is set on connect. onStop unbinds when
    * either one is set, so a bind that is still in progress is released as well.
    */
   private boolean audioCacheBound;
   private boolean cacheBinding = false;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Started from cacheConnection once the cache service connects, and cancelled in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll position, and both do so only when it is non-null.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog's ScrollView. It is saved while the dialog shows,
    * reapplied by a posted scrollTo, and reset to 0 whenever fresh info is loaded.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings are what dialog 2 shows. setTrackInfo or TrackInfoCallback fills them,
    * onPrepareDialog hides each section whose string is null or empty, and all of them are saved
    * and restored across recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Row whose info is being fetched. It is set by the track-info context item, consumed by
    * onPrepareDialog for dialog 3, and cleared when the result arrives or the fetch is cancelled.
    * It is saved as "GettingTrackInfo" across recreation.
    */
   AudioItem pendingItem;
   /**
    * The fetch started for dialog 3. It is kept so that cancelling the progress dialog, or
    * onDestroy, can cancel it with interruption allowed.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Url of the last live stream whose metadata fetch failed. TrackLoadCallback.onError writes it,
    * isUnseenHtml reads it, and it is saved under "LastBad7Html". volatile makes a write from
    * another thread visible to the UI thread.
    */
   volatile String lastBadHtml;
   /**
    * True when Radio72276_PlaylistManager manages the playlist instead of the playlist being built
    * straight from resource arrays. It enables the refresh action, the reload in onRestart and the
    * save in onStop.
    */
   private boolean playlistExpandable;
   /**
    * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
    * onServiceConnected or refreshAdapter first has both a playlist and a service clears it after
    * starting track 0 when allowed, so this auto-play happens at most once.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh action item. It is null before the menu is created or when the menu has no
    * refresh action. startRefreshAnimation expands its action view to show progress.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a refresh started before the menu existed, so onCreateOptionsMenu can start the
    * animation later. It is saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether the options menu keeps the refresh item. It is set when the playlist is
    * expandable and saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * True from the moment dialog 2 is shown until its OK button or a cancel. It is saved across
    * recreation, and in onCreate it makes loadPlaylist get a max age of 0.
    */
   boolean showingTrackInfo;
   /**
    * The activity's list. It can become the same object the service holds when onServiceConnected
    * adopts the service's list. It is replaced whenever the playlist manager broadcasts a loaded
    * or expanded list.
    */
   private Playlist playlist;
   private CacheLoader pendingTask;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Resolved from AppLabels once in onCreate while it is still -1. It is used for the fallback
    * share text.
    */
   int appLabelId = -1;
   /**
    * permissionType holds 1, 2 or 3 for a pending ringtone, notification or alarm request, and
    * permissionItemIndex holds the row. Both stay set through the system permission dialog or the
    * settings screen, and both go back to -1 when the request ends, however it ends.
    */
   private int permissionType = -1;
   private int permissionItemIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast reused by showToast, which only changes its text before each show.
    */
   private Toast toast = null;
   /**
    * Replaced by applyToolbarColors, which onCreate calls with -1 and onToolbarSwatchReady calls
    * with the swatch's text color. secondaryColor follows primaryColor there.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * Same pair as audioCacheBound and cacheBinding, for the playback service. playTrack also sets
    * serviceBinding when it has to bind because no connection exists yet.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * These flags decide which entries onCreateTrackContextMenu adds and whether
    * onContextItemSelected acts on them. In this class only their declarations assign them.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean labelVisible = false;
   /**
    * new Handler() with no looper binds to the looper of the thread that constructs the activity,
    * which is the main thread. Runnables that the fetch callbacks post through it therefore touch
    * dialogs and fields there.
    */
   private final Handler handler = new Handler();
   private int rotation = -1;
   /**
    * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It takes
    * precedence over autoPlayPending and is reset to -1 once used.
    */
   private int autoPlayTrack = -1;

   private ServiceConnection playbackConnection = new ServiceConnection() {
      // Runs when the playback bind completes. It stores the service, refreshes the now-playing
      // views, reconciles the activity's playlist with the service's, and then performs any
      // pending auto-play.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Radio72276.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         Radio72276.this.serviceBound = true;
         Radio72276.this.updateNowPlaying();
         // A service that is already paused on this playlist gets the elapsed time blinking at
         // once, matching what AudioServiceReceiver does on a later Paused broadcast.
         if (Radio72276.this.audioService != null && Radio72276.this.isPlayingPlaylist() && Radio72276.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Radio72276.this.startBlinking();
         }

         // There are three cases. If the service holds this same list, the activity adopts the
         // service's instance, so both share one current index and state. If the service holds
         // nothing, it is given this list. If it holds a different non-empty list, that list is
         // left alone.
         if (Radio72276.this.playlist != null && Radio72276.this.audioService != null) {
            Playlist servicePlaylist = Radio72276.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (Radio72276.this.playlist.isSameAs(servicePlaylist)) {
                  Radio72276.this.playlist = servicePlaylist;
                  Radio72276.this.audioService.playerType = 3;
                  Radio72276.this.audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) Radio72276.this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Radio72276.this.audioService.setPlaylist(Radio72276.this.playlist);
               Radio72276.this.audioService.playerType = 3;
               Radio72276.this.audioService.setAutoPlay(false);
            }

            // A requested track plays unconditionally and returns early, so autoPlayPending is
            // cleared without being checked.
            if (Radio72276.this.autoPlayTrack >= 0) {
               Radio72276.this.playTrack(Radio72276.this.autoPlayTrack);
               Radio72276.this.autoPlayTrack = -1;
               Radio72276.this.autoPlayPending = false;
               return;
            }

            if (Radio72276.this.autoPlayPending) {
               boolean samePlaylist = Radio72276.this.playlist.isSameAs(Radio72276.this.audioService.getPlaylist());
               // && binds tighter than ||, so track 0 starts only when the service is stopped, or
               // when it is paused on another list. For example, a service paused on this same
               // list keeps the user's paused track, and a playing service is never interrupted.
               if (Radio72276.this.audioService.isStopped() || Radio72276.this.audioService.isPaused() && !samePlaylist) {
                  Radio72276.this.playTrack(0);
               }

               Radio72276.this.autoPlayPending = false;
            }
         }
      }

      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Radio72276.this.serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      // Stores the cache service, selects "audio_cache.dat", asks it to load
      // "Radio72276_cache.dat", and only then starts CacheSyncTask to read the service's item
      // states.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Radio72276.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         Radio72276.this.audioCacheBound = true;
         Radio72276.this.audioCacheService.switchCache("audio_cache.dat");
         Radio72276.this.audioCacheService.requestLoad("Radio72276_cache.dat");
         // Bring the rows' cache states in line with the cache.
         Radio72276.this.cacheSyncTask = new CacheSyncTask(Radio72276.this);
         Radio72276.this.cacheSyncTask.execute();
      }

      // Clears the bound flag and pendingTask. cacheBinding keeps its value, so onStop still
      // unbinds.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Radio72276.this.audioCacheBound = false;
         Radio72276.this.pendingTask = null;
      }
   };

   // Toggles the elapsed time label while playback is paused.
   private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
      // Each tick flips the label. While labelVisible is true the label is made VISIBLE (0) and
      // the flag turns false; the next tick makes it INVISIBLE (4), which keeps its layout space.
      // labelVisible starts false, so the first tick hides the label.
      @Override
      public final void run() {
         if (Radio72276.this.timeCurrentView != null) {
            TextView view;
            int visibility;
            if (Radio72276.this.labelVisible) {
               view = Radio72276.this.timeCurrentView;
               visibility = 0;
            } else {
               view = Radio72276.this.timeCurrentView;
               visibility = 4;
            }

            view.setVisibility(visibility);
            Radio72276.this.labelVisible = !Radio72276.this.labelVisible;
         }
      }
   });

   private Runnable progressUpdater = new Runnable() {
      // Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
      // itself on pause or stop. updateNowPlaying starts it again.
      @Override
      public final void run() {
         if (Radio72276.this.audioService != null) {
            if (Radio72276.this.seekBar != null) {
               int position = Radio72276.this.audioService.getPosition();
               // getPosition returns -1 when there is no position, and the time label then shows
               // "0:00".
               if (position != -1) {
                  Radio72276.this.seekBar.setProgress(position);
                  Radio72276.this.setTimeText(TimeFormatter.format(position));
               } else {
                  Radio72276.this.seekBar.setProgress(position);
                  Radio72276.this.setTimeText("0:00");
               }

               if (Radio72276.this.audioService.isPlaying()) {
                  Radio72276.this.seekBar.postDelayed(Radio72276.this.progressUpdater, 1000L);
               }
               return;
            }

            // Without a seek bar only the time label is updated, and the repost goes through that
            // label's view.
            int position = Radio72276.this.audioService.getPosition();
            if (position != -1) {
               Radio72276.this.setTimeText(TimeFormatter.format(position));
            } else {
               Radio72276.this.setTimeText("0:00");
            }

            if (Radio72276.this.audioService.isPlaying()) {
               Radio72276.this.timeCurrentView.postDelayed(Radio72276.this.progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the item's
    * uri when it has one, and wraps the result in the listening_to string. For example, title
    * "Song", album "", artist "Band" and year "1999" give "Song (Band, 1999)", and a url u makes
    * that "Song (Band, 1999) u".
    */
   private String buildShareText(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // When album, artist and year are all empty, the title stays bare, with no
            // parentheses.
            if (hasAlbum || hasArtist || hasYear) {
               String details = title + " (";
               if (hasAlbum) {
                  String withAlbum = details + album;
                  details = hasArtist ? withAlbum + ", " + artist : withAlbum;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (!hasArtist) {
                  if (hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + artist;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            // The uri follows after one space; on this path the title is known to be non-empty.
            text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            // With no title the uri alone is used. With neither a title nor a uri, an empty string
            // is formatted into listening_to.
            String url = item.uri;
            if (url != null && url.length() > 0) {
               text = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Stores the request first, because the storage permission may be requested asynchronously. The
    * type doubles as the permission request code, which onRequestPermissionsResult maps back to a
    * ringtone type using the stored row.
    */
   private void startSaveWithPermission(int type, int itemIndex) {
      this.permissionType = type;
      this.permissionItemIndex = itemIndex;
      // 0 is PackageManager.PERMISSION_GRANTED. When the permission is already held, the save runs
      // immediately below.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         // When the system asks for a rationale, the user confirms first, and only then is the
         // permission requested with the stored type.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // -1 is the positive button and -2 the negative one. Any answer other than OK
                  // drops the pending request.
                  switch (which) {
                  case -2:
                     Radio72276.this.permissionType = -1;
                     Radio72276.this.permissionItemIndex = -1;
                     return;
                  case -1:
                     ActivityCompat.requestPermissions(Radio72276.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio72276.this.permissionType);
                     return;
                  default:
                     Radio72276.this.permissionType = -1;
                     Radio72276.this.permissionItemIndex = -1;
                     return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Radio72276.this.permissionType = -1;
                  Radio72276.this.permissionItemIndex = -1;
               }
            });
            return;
         }

         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         return;
      }

      // Maps request types to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION
      // and 3 to TYPE_ALARM. TYPE_ALARM has the value 4, which is why setRingtone and
      // getRingtoneTypeName work with 1, 2 and 4.
      switch (type) {
      case 1:
         this.setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         this.setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         this.setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }

      this.permissionType = -1;
      this.permissionItemIndex = -1;
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAge along. The
    * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
    * PlaylistManagerReceiver handles.
    */
   private void loadPlaylist(long maxAge) {
      Intent i = new Intent("com.renlavik.radioetnoromania.Radio72276.PlaylistManager.action.LOAD", null, this, Radio72276_PlaylistManager.class);
      i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72276_playlist.json");
      i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(i);
   }

   /**
    * Called by the fetch callbacks and the fallback runnable. It clears trackInfoTask and
    * pendingItem at once and posts the dialog work to handler, where progress dialog 3 is removed,
    * the info fields are filled, the scroll is reset and dialog 2 is shown.
    */
   void showTrackInfo(final AudioItem item, final AudioResult result) {
      this.trackInfoTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Radio72276.this.removeDialog(3);
               Radio72276.this.setTrackInfo(item, result);
               Radio72276.this.trackInfoScrollY = 0;
               Radio72276.this.showingTrackInfo = true;
               Radio72276.this.showDialog(2);
               Radio72276.this.isUnseenHtml(item.uri);
            }
         });
      }
   }

   /**
    * Sets the mode on both the activity's playlist and the service's playlist, which can be
    * different objects. It then stores the enum name under "PLAYLIST_MODE" for getPlaylistMode. A
    * null or empty message, as the options menu passes, means no toast.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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

      // commit writes the preferences synchronously on the calling thread.
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Follows the same pattern as setPlaylistMode; the service gets the mode through its own
    * setRepeatMode, and the name is stored under "REPEAT_MODE". Playlist loads in
    * PlaylistManagerReceiver still reset the list's repeat mode to OFF.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Fills the dialog fields for a live stream. A null result, or the shared empty() instance
    * compared by identity, yields only the item title and no stream section. Otherwise a non-empty
    * song title is appended after a blank line, and the stream section lists status, listeners,
    * peak, maximum and bitrate, one per line.
    */
   private void setTrackInfo(AudioItem item, AudioResult result) {
      String shoutcastText;
      if (result != null && result != AudioResult.empty()) {
         String separator = System.getProperty("line.separator");
         // For example, item title "Radio X" and song title "Song" give "Radio X", an empty line,
         // then "Song".
         this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
         // The status reads online for any non-zero status and offline for 0; current listeners
         // are shown together with the unique count.
         shoutcastText = new StringBuilder()
               .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      // Artist, album and year are blanked so the dialog hides those sections for streams; the
      // description comes from the item.
      this.trackInfoShoutcast = shoutcastText;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Both buttons share one listener, which tells them apart by its which argument. A back press
    * or an outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Keeps the play and pause buttons mutually exclusive. Pause shows only when the service is
    * playing this activity's playlist; for example, isPlaying true while the service plays another
    * list still shows play.
    */
   private void updateControls(boolean isPlaying) {
      boolean showAsPlaying = isPlaying && this.isPlayingPlaylist();

      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showAsPlaying) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showAsPlaying) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
         }

         this.pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * False without a cache service or a file name. Otherwise it checks the disk for the path the
    * cache service gives for that name.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
   }

   /**
    * False for a null url or for the url of the last failed metadata fetch. In that case
    * onPrepareDialog shows the info without stream metadata.
    */
   private boolean isUnseenHtml(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * Stores the request and asks for confirmation. On OK it opens the system screen that grants
    * this package write-settings access, and the result returns through onActivityResult with
    * request code 50, where the save continues.
    */
   private void requestWriteSettingsPermission(int type, int itemIndex) {
      this.permissionType = type;
      this.permissionItemIndex = itemIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case -2:
               Radio72276.this.permissionType = -1;
               Radio72276.this.permissionItemIndex = -1;
               return;
            case -1:
               // The settings screen for this package is started for a result, so onActivityResult
               // runs with request code 50 however the user leaves it.
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
               Radio72276.this.startActivityForResult(intent, 50);
               return;
            default:
               Radio72276.this.permissionType = -1;
               Radio72276.this.permissionItemIndex = -1;
               return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Radio72276.this.permissionType = -1;
            Radio72276.this.permissionItemIndex = -1;
         }
      });
   }

   /**
    * Hands a freshly loaded or expanded list to the service while keeping the service's place. A
    * service with no list simply receives it. A service on another list that neither matches
    * this.playlist nor is the same as newList is left untouched. Otherwise the service's current
    * index, where it applies, and its playback state are carried over to newList first.
    */
   private void applyPlaylistToService(Playlist newList) {
      if (this.audioService != null && newList != null) {
         Playlist currentInService = this.audioService.getPlaylist();
         if (currentInService != null) {
            Playlist.prepare();
            // When the service's list does not match this.playlist, the new list takes over only
            // if it is the same list as the service's, and the current index must then be found
            // for it.
            if (!currentInService.matches(this.playlist)) {
               if (!currentInService.isSameAs(newList)) {
                  return;
               }

               // The service list's own current index is kept when it points at the service's
               // current item. Otherwise the current item is looked up in newList, first with
               // indexOf and then by uri, and the index stays -1 if neither finds it.
               int index = currentInService.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(currentInService.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newList.indexOf(currentItem);
                     if (index == -1) {
                        index = newList.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index that is -1 or out of range leaves newList's current index as it was.
               if (newList.isValidIndex(index)) {
                  newList.setCurrentIndex(index);
               }
            }

            // Copies the service's playback state into the list before it is handed over.
            newList.playbackState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newList);
         this.audioService.playerType = 3;
      }
   }

   /**
    * Null or blank text shows nothing.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }
      }
   }

   /**
    * A color of -1 means the primary color is derived from the toolbar theme; if no theme is
    * found, the previous primaryColor stays. secondaryColor becomes the theme's tint for the
    * primary color, or the primary itself without a theme. Only the primary color is painted, on
    * play, pause, stop, title and time.
    */
   private void applyToolbarColors(int color) {
      if (color == -1) {
         int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            this.primaryColor = color;
         }
      } else {
         this.primaryColor = color;
      }

      this.secondaryColor = this.primaryColor;
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         this.secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
      }

      ImageView playView = (ImageView) this.findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView) this.findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(this.primaryColor);
      }

      TextView timeView = (TextView) this.findViewById(R.id.time_current);
      if (timeView != null) {
         timeView.setTextColor(this.primaryColor);
      }

      ImageView stopView = (ImageView) this.findViewById(R.id.stop);
      if (stopView != null) {
         stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Refuses with a long toast, checked in this order: external storage is not mounted, there is
    * no playlist, the row is invalid, the track is a live stream, or a ringtone (type 1) is
    * requested on a device without telephony. Otherwise SetRingtoneService receives the item, the
    * playlist folder and the type.
    */
   private void setRingtone(int itemIndex, int type) {
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(itemIndex)) {
               item = this.playlist.getItem(itemIndex);
            } else {
               item = null;
            }

            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }

               if (!this.hasTelephony() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // SetRingtoneReceiver is registered for this service's RINGTONE_SET and ERROR
               // actions.
               Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
               setRingtoneIntent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
               setRingtoneIntent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               setRingtoneIntent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", type);
               this.startService(setRingtoneIntent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
   }

   /**
    * Finds the time label lazily and caches it. onStop does not reset it, unlike the title view
    * and the seek bar.
    */
   private void setTimeText(String text) {
      if (this.timeCurrentView == null) {
         this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
      }

      if (this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }
   }

   /**
    * Moves the playlist cursor before handing the list to the service, then starts the play action
    * with the index. Nothing starts when the adapter has no item at that index or no service is
    * bound.
    */
   private void playTrack(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      // The adapter lookup serves as the index check. An index with no adapter item starts
      // nothing, though the playlist cursor has already moved.
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
         this.startService(intent);
         // updateNowPlaying writes the title only while trackTitleView is null, so clearing it
         // here forces the new track's title to be written below or on connect.
         this.trackTitleView = null;
         // With no binding yet, it binds with the same intent; onServiceConnected then runs
         // updateNowPlaying.
         if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.updateNowPlaying();
      }
   }

   /**
    * The text goes into statusText even when the view cannot be found, so it is still saved and
    * restored.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * Accepts the RingtoneManager types 1, 2 and 4; any other value, such as 3, throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type) {
      int nameId;
      if (type != 4) {
         switch (type) {
         case 1:
            nameId = R.string.ringtone;
            break;
         case 2:
            nameId = R.string.notification_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      } else {
         nameId = R.string.alarm_sound;
      }

      return this.getString(nameId);
   }

   /**
    * Yields "radio_event".
    */
   private static String getAnalyticsEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Publishes a playlist built without tracks, carrying this activity's id and modes, as the
    * manager's current list. It then asks the manager to expand it from the track resource arrays
    * and save the result. PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, later stops the refresh
    * animation started here.
    */
   private void refreshPlaylist() {
      Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72276.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio72276_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Radio72276/radio_playlist_387867_389039_72276";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.id = this.getClass().getName();
      Radio72276_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72276_track_files);
      intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72276_track_titles);
      intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72276_track_descriptions);
      intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72276_track_types);
      intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72276_playlist.json");
      intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // The animation starts now, or when the menu is created if it does not exist yet.
      this.startRefreshAnimation();
   }

   /**
    * Creates the adapter on first use, with this activity as context, click listener and menu
    * listener, or else swaps in the current playlist. It then scrolls to the row saved as
    * "listIndex" and runs any pending auto-play.
    */
   private void refreshAdapter() {
      if (this.recyclerView == null) {
         return;
      }

      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio72276));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      // The list position lives in the activity's own preferences, separate from the modes kept in
      // getPrefs.
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
         }
      }

      if (this.playlist != null && this.audioService != null) {
         // Unlike in onServiceConnected, a requested track here starts only when the service is
         // stopped or paused on another list. Either way, autoPlayTrack and autoPlayPending are
         // cleared afterwards.
         if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            if (!this.autoPlayPending) {
               return;
            }

            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }

         this.autoPlayPending = false;
      }
   }

   /**
    * A named preferences file, unlike getPreferences. It holds the shuffle and repeat mode names.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Precedence is the saved "PLAYLIST_MODE", then the activity's playlist, then the service, then
    * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = this.getPrefs();
      String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
      if (savedMode != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
      }

      if (shuffleMode == null) {
         if (this.playlist != null) {
            return this.playlist.shuffleMode;
         }

         if (this.audioService != null) {
            return this.audioService.getShuffleMode();
         }

         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * Stores the first fully visible row, plus the playlist's playback state and current index. It
    * is called from onPause and before a refresh, and stores nothing before the layout manager
    * exists.
    */
   private void savePlaylistState() {
      if (this.layoutManager != null) {
         // -1 means no row is fully visible, and 0 is stored instead.
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            index = 0;
         }

         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (this.playlist != null) {
                  // The playback state is stored by its enum name.
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True only when the service is bound and holds the same list as the activity. Most UI updates
    * depend on this check.
    */
   private boolean isPlayingPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Restores VISIBLE because the timer may have stopped on an invisible tick.
    */
   private void stopBlinking() {
      if (this.blinkHelper != null && this.timeCurrentView != null) {
         this.blinkHelper.stop();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Below API 23 there is no runtime write-settings check, so access counts as granted.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * A null TelephonyManager counts as having telephony. Phone type 0 is PHONE_TYPE_NONE.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu starts
    * the animation.
    */
   private void startRefreshAnimation() {
      boolean startLater;
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         startLater = false;
      } else {
         startLater = true;
      }

      this.startProgressWhenReady = startLater;
   }

   /**
    * Sets the seek bar to 0 and the time to "0:00"; used on a Stopped state.
    */
   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setTimeText("0:00");
   }

   /**
    * Also clears the remembered request, so a later menu creation does not start the animation.
    */
   private void stopRefreshAnimation() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Does nothing unless the service plays this playlist. With a track, the title is set only if
    * trackTitleView is null, the time is shown, and the progress loop is scheduled one second out
    * while playing. The controls follow the service's playing state.
    */
   private void updateNowPlaying() {
      if (this.audioService != null && this.isPlayingPlaylist()) {
         // Without a track, the time is reset to "0:00".
         if (this.audioService.hasTrack()) {
            if (this.trackTitleView == null) {
               this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            int position = this.audioService.getPosition();
            this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (this.audioService.isPlaying() && this.timeCurrentView != null) {
               this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            this.setTimeText("0:00");
         }

         this.updateControls(this.audioService.isPlaying());
      }
   }

   /**
    * The list goes to the manager through setCurrentPlaylist before the SAVE action starts the
    * service with the file name.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.renlavik.radioetnoromania.Radio72276.PlaylistManager.action.SAVE", null, this, Radio72276_PlaylistManager.class);
      saveIntent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72276_playlist.json");
      Radio72276_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   private void startBlinking() {
      if (this.blinkHelper != null) {
         this.blinkHelper.start();
      }
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    */
   @Override
   public final void onTrackClick(int position) {
      if (position < 0) {
         return;
      }

      this.playTrack(position);
      getAnalyticsEventName();
      this.getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Radio72276_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return activityHelper.check(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * 50 is the request code from requestWriteSettingsPermission. Once writing settings is allowed,
    * the stored request continues into the storage permission step; otherwise it is dropped. super
    * runs for every code.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.permissionType != -1 && this.permissionItemIndex != -1) {
               this.startSaveWithPermission(this.permissionType, this.permissionItemIndex);
            }
         } else {
            this.permissionType = -1;
            this.permissionItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands this playlist to the service and starts it at the current index, or at 0 with no
    * playlist. Pause and stop only send actions. All three do nothing until the service is bound.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 3;
               Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               i.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               i.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
               this.startService(i);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
               return;
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else {
            // Previous and next go to the service while it plays this list. Otherwise only the
            // activity's playlist cursor moves and the rows are redrawn.
            if (id == R.id.prev) {
               if (this.isPlayingPlaylist()) {
                  this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                  return;
               }

               if (this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            if (id == R.id.next) {
               if (this.isPlayingPlaylist()) {
                  this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                  return;
               }

               if (this.playlist != null) {
                  this.playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode that getPlaylistMode
            // reports.
            if (id == R.id.indicator_shuffle) {
               if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                  return;
               }

               this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               return;
            }

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. No playlist or no repeat mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            if (id == R.id.indicator_repeat) {
               Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
               switch (mode) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  return;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  return;
               default:
                  return;
               }
            }
         }
      }
   }

   /**
    * The item id is the row position from onCreateTrackContextMenu and the group id is the action.
    * Items with id -1 and unknown groups go to super. Group 6 opens the info flow, groups 1 to 4
    * set sounds or share, and groups 11 to 19 drive playback and the cache; everything handled
    * here returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId != -1) {
         int groupId = item.getGroupId();
         if (groupId != 6) {
            Intent intent = null;
            groups:
            switch (groupId) {
            case 1:
               if (this.ringtoneEnabled) {
                  // Setting a system sound needs write-settings access first. Without it, the user
                  // is sent to the settings screen, and onActivityResult resumes with the stored
                  // type and row.
                  if (this.canWriteSettings()) {
                     this.startSaveWithPermission(1, itemId);
                     return true;
                  }

                  this.requestWriteSettingsPermission(1, itemId);
                  return true;
               }
               break;
            case 2:
               if (this.notificationEnabled) {
                  if (this.canWriteSettings()) {
                     this.startSaveWithPermission(2, itemId);
                     return true;
                  }

                  this.requestWriteSettingsPermission(2, itemId);
                  return true;
               }
               break;
            case 3:
               if (this.alarmEnabled) {
                  if (this.canWriteSettings()) {
                     this.startSaveWithPermission(3, itemId);
                     return true;
                  }

                  this.requestWriteSettingsPermission(3, itemId);
                  return true;
               }
               break;
            case 4:
               if (this.shareEnabled) {
                  if (this.playlist != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null) {
                        String text = this.buildShareText(track);
                        // An empty built text falls back to the listening_to string with the app
                        // label.
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId)) : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     this.startActivity(intent);
                     return true;
                  }
               }
               break;
            default:
               switch (groupId) {
               // Download then play. The play intent is wrapped in a PendingIntent and handed to
               // the cache download as its autoplay intent. Live streams and tracks that are not
               // downloadable are skipped.
               case 11: {
                  if (this.playlist != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code. The system
                        // treats PendingIntents whose intents differ only in extras and share a
                        // request code as the same one.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        // This play intent names AudioService and the PLAY action directly, unlike
                        // the buttons, which take their action and class from the bound service.
                        Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                           playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio72276_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                           playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio72276_PlaylistManager.buildLoadIntent(this, "Radio72276_playlist.json");
                        playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent is reported as the audio service failing to start.
                        PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (service != null) {
                           if (this.audioCacheService != null) {
                              this.audioCacheService.download(track.uri, false, true, service);
                              break;
                           }

                           // Without a bound cache service, the same request is sent to
                           // AudioCacheService as a DOWNLOAD action carrying the autoplay flag and
                           // intent.
                           Intent downloadIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", track.uri);
                           downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", service);
                           this.startService(downloadIntent);
                           break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
                  break groups;
               }
               // Download only, with AUTOPLAY false on the fallback intent.
               case 12: {
                  if (this.playlist != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                           this.audioCacheService.downloadItem(track.uri);
                           return true;
                        }

                        Intent downloadIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                     }
                  }
                  break groups;
               }
               // Cancels a download only through a bound cache service; without one, nothing
               // happens.
               case 13: {
                  if (this.playlist != null && this.audioCacheService != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                        return true;
                     }
                  }
                  break groups;
               }
               // Both ids play the row and then reach the analytics calls.
               case 14:
               case 15:
                  this.playTrack(itemId);
                  break;
               // Pause and stop apply only when the service plays this list and the row is its
               // current track.
               case 16:
                  if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.playerType = 3;
                     this.audioService.setAutoPlay(false);
                     this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                     return true;
                  }
                  break groups;
               case 17:
                  if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.playerType = 3;
                     this.audioService.setAutoPlay(false);
                     this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                     return true;
                  }
                  break groups;
               // When the row is the current track of this playing list, playback stops first,
               // even without a cache service, and then the row's cached size is set to 0. Other
               // rows only get the size reset, which needs the cache service. The list is redrawn
               // when either branch ran.
               case 18: {
                  if (this.audioService != null && this.playlist != null) {
                     boolean playlistChanged = false;
                     if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                           this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        }

                        playlistChanged = true;
                     } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        playlistChanged = true;
                     }

                     if (playlistChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                           return true;
                        }
                     }
                  }
                  break groups;
               }
               // Deletes the cached file through the bound service or, without one, through a
               // DELETE action.
               case 19: {
                  if (this.playlist != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null) {
                        if (this.audioCacheService != null) {
                           this.audioCacheService.deleteItem(track.uri);
                           return true;
                        }

                        Intent deleteIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", track.uri);
                        this.startService(deleteIntent);
                        return true;
                     }
                  }
                  break groups;
               }
               default:
                  return super.onContextItemSelected(item);
               }

               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
               return true;
            }
         } else if (this.playlist != null) {
            // Stores the row for onPrepareDialog, which starts the fetch when dialog 3 is shown.
            AudioItem track = this.playlist.getItem(itemId);
            if (track != null) {
               track.type.isLiveStream();
               this.pendingItem = track;
               this.showDialog(3);
            }
         }

         // Sound or share entries whose flag is off also end here and report the item as handled.
         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * The order matters. The controls are inflated and wired, the recycler is set up, saved state
    * is restored, auto-play is decided from the intent, and then the playlist is requested, built
    * or left to a running manager before audio, ad and color setup.
    */
   @Override
   public void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio72276_activity_title);
      // Replaces the music controls stub with the radio_controls layout. NO_ID leaves the inflated
      // root with the id from its own layout.
      ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         // Hides the stub if inflation produced no view.
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Play, pause and stop route their clicks to onClick.
      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if (this.stopButton == null) {
         this.stopButton = (ImageButton) this.findViewById(R.id.stop);
      }

      if (this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      // The layout must contain R.id.recycler, because it is used without a null check here and in
      // playTrack. setHasFixedSize tells RecyclerView that adapter changes do not alter its own
      // size.
      this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.appLabelId == -1) {
         this.appLabelId = AppLabels.getLabelId(this);
      }

      boolean trackInfoPending;
      // On recreation, the dialog, status and refresh state come back. A saved pendingItem counts
      // as pending track info even when the dialog was not flagged as showing.
      if (icicle != null) {
         trackInfoPending = icicle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoPending;
         this.lastBadHtml = icicle.getString("LastBad7Html");
         this.pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
         if (this.pendingItem != null) {
            trackInfoPending = true;
         }

         // The info strings come back so a re-shown dialog 2 displays the same text.
         this.trackInfoTitle = icicle.getString("TrackInfoTitle");
         this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
         this.trackInfoArtist = icicle.getString("TrackInfoArtist");
         this.trackInfoYear = icicle.getString("TrackInfoYear");
         this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = icicle.getString("TrackInfoDescription");
         this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
         this.statusText = icicle.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         // The refresh-menu state is restored so onCreateOptionsMenu keeps or drops the refresh
         // item as before.
         this.startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      // The launch intent may request a track through "AutoPlayTrack" and mark itself with
      // "fromNotification".
      Intent intent = this.getIntent();
      boolean fromNotification;
      if (intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      } else {
         fromNotification = false;
      }

      // Auto-play applies only to a fresh launch. A recreation (icicle set) or a launch marked
      // fromNotification leaves it false.
      this.autoPlayPending = icicle == null && !fromNotification;
      // While the manager is still loading, no list is built or requested here; on a fresh launch
      // only the expandable flags are recomputed.
      if (!Radio72276_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio72276_track_types, R.array.Radio72276_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // A track-info dialog that was showing or pending selects a max age of 0 instead of
            // 86400000.
            this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         } else {
            // A non-expandable playlist is built right away from the track resource arrays, with
            // the saved shuffle mode and repeat OFF, and shown.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Radio72276/radio_playlist_387867_389039_72276";
            Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Radio72276_track_files, R.array.Radio72276_track_titles,
                  R.array.Radio72276_track_descriptions, R.array.Radio72276_track_types);
            withResources.source = Playlist.PlaylistSource.AUTOMATIC;
            withResources.shuffleMode = this.getPlaylistMode();
            withResources.repeatMode = Playlist.RepeatMode.OFF;
            withResources.id = this.getClass().getName();
            this.playlist = withResources.build();
            this.refreshAdapter();
         }
      } else {
         if (icicle == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio72276_track_types, R.array.Radio72276_track_files);
         }

         // A running expansion shows the refresh animation, deferred until the menu exists.
         if (Radio72276_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
      Display d = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
      if (d != null) {
         this.rotation = d.getRotation();
      }

      // -1 derives the control colors from the toolbar theme until a swatch arrives.
      this.applyToolbarColors(-1);
   }

   /**
    * Dialog 2 is the track-info dialog, and its view is kept in trackInfoView for onPrepareDialog.
    * Dialog 3 is the indeterminate progress dialog shown while info is fetched. Closing dialog 2
    * either way clears showingTrackInfo.
    */
   @Override
   protected Dialog onCreateDialog(int which) {
      switch (which) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int button) {
                     Radio72276.this.showingTrackInfo = false;
                  }
               }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     Radio72276.this.showingTrackInfo = false;
                  }
               }).create();
      case 3: {
         ProgressDialog pd = new ProgressDialog(this);
         pd.setMessage(this.getString(R.string.getting_track_info));
         pd.setIndeterminate(true);
         pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               // Cancelling the progress cancels the fetch, drops the pending row and removes the
               // dialog, so the next showDialog(3) builds a new one.
               if (Radio72276.this.trackInfoTask != null) {
                  Radio72276.this.trackInfoTask.cancel(true);
                  Radio72276.this.trackInfoTask = null;
                  Radio72276.this.pendingItem = null;
                  Radio72276.this.removeDialog(3);
               }
            }
         });
         return pd;
      }
      default:
         return super.onCreateDialog(which);
      }
   }

   /**
    * With sharing enabled, the share item is forced to always show, with a share icon; otherwise
    * it is removed. The refresh item stays only when needRefreshAction is set, and a refresh
    * requested earlier starts its animation now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (this.shareMenuEnabled) {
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

      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels a running fetch and drops the service reference; unbinding has already happened in
    * onStop.
    */
   @Override
   protected void onDestroy() {
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
      // Always answers with the no_current_track toast.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      // Saves the scroll position and playback state before the list is rebuilt.
      case R.id.refresh:
         this.savePlaylistState();
         this.refreshPlaylist();
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      // The repeat items need a playlist; without one they fall through to super.
      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      // Prefers the service's now-playing text, skipping the no_track text, followed by the url of
      // its current item. Without a service track it uses the playlist's current item, and with
      // nothing at all it uses the app label.
      case R.id.share: {
         String text = "";
         if (this.audioService != null && this.audioService.hasTrack()) {
            String name = this.audioService.getNowPlayingText();
            if (name != null && name.length() > 0 && !name.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, name);
            }

            AudioItem sharing = this.audioService.getCurrentItem();
            if (sharing != null && sharing.hasUrl()) {
               if (text.length() > 0) {
                  text = text + " ";
               }

               text = text + sharing.uri;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildShareText(this.playlist.getCurrentItem());
         }

         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId)) : text;
         Intent share = new Intent("android.intent.action.SEND");
         share.setType("text/plain");
         share.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(share);
         handled = true;
         break;
      }
      // The shuffle items change the mode but leave handled false, so super.onOptionsItemSelected
      // also receives them.
      case R.id.shuffle_mode_off:
         this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      // Stop is reported as handled even when no service is bound.
      case R.id.stop:
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      // Unhandled items go to the superclass, whose answer is returned.
      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      }

      return true;
   }

   /**
    * Saves the list position and playback state whenever the activity leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.retainingInstance = false;
   }

   /**
    * For dialog 2 it fills the info view from the trackInfo fields. For dialog 3 it starts the
    * fetch for pendingItem, choosing stream metadata, asset tags or remote tags by the item's
    * type.
    */
   @Override
   protected void onPrepareDialog(int which, Dialog dialog) {
      super.onPrepareDialog(which, dialog);
      if (which == 2) {
         // The sections are filled only when the dialog is flagged as showing and its view exists.
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // An empty title shows track_has_no_title.
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            // Each section (artist, album, year, stream and description) shows its heading,
            // separator line and text only when its string is non-empty. For example, a stream's
            // info has empty artist, album and year, so only the title, stream data and
            // description appear.
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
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

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text has been laid out.
                  final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Radio72276.this.trackInfoScrollY);
                        }
                     });
                  }
                  // Returns right after scheduling the scroll, since the description is the last
                  // section.
                  return;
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
            return;
         }
      } else if (which == 3) {
         // Dialog 3 always starts from pendingItem; onContextItemSelected sets it just before
         // showDialog(3).
         AudioItem item = this.pendingItem;
         if (item != null) {
            // A live stream whose url failed last time skips the metadata fetch and shows the info
            // without stream data at once.
            if (item.type.isLiveStream()) {
               if (this.isUnseenHtml(item.uri)) {
                  this.pendingItem = item;
                  MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackLoadCallback(this, item));
                  this.trackInfoTask = metadataTask;
                  metadataTask.execute(new String[]{item.uri});
                  return;
               }

               this.showTrackInfo(item, AudioResult.empty());
               return;
            }

            this.pendingItem = item;
            TrackInfoCallback callback = new TrackInfoCallback(this, item);
            // Asset tracks are read through a descriptor from the app's assets under the playlist
            // folder. For example, folder "music" and uri "a.mp3" open "music/a.mp3", while a null
            // or empty folder opens the uri as it is.
            if (item.isAsset()) {
               AssetFetchTask assetFetchTask = new AssetFetchTask(callback);
               this.trackInfoTask = assetFetchTask;
               try {
                  String fileName = item.uri;
                  String folder = this.playlist.folder;
                  String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetFetchTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullPath)});
                  return;
               } catch (IOException e) {
                  // An asset that cannot be opened still shows the dialog, without tags, through
                  // the posted fallback.
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.pendingItem = null;
                  if (this.handler != null) {
                     this.handler.post(new TrackInfoFallbackRunnable(this, item));
                  }
                  return;
               }
            }

            // The tags of any other track are fetched from its uri.
            HttpInfoTask remoteTask = new HttpInfoTask(callback);
            this.trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
            return;
         }

         // Without a pending item there is nothing to fetch, so the progress dialog is removed
         // instead of staying up.
         if (this.handler != null) {
            this.handler.post(new DismissProgressRunnable(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the types from startSaveWithPermission. An empty grantResults array,
    * as when the request is interrupted, or a denial does nothing, and the pending request is
    * cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      this.permissionType = -1;
      this.permissionItemIndex = -1;
   }

   /**
    * When the activity comes back from being stopped, an expandable list is re-expanded if the
    * manager reports EXPANDED, or reloaded if it reports SAVED.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      AdManager.resume();
      if (this.playlistExpandable) {
         PlaylistStatus status = Radio72276_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.refreshPlaylist();
            return;
         }

         if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle icicle) {
      super.onRestoreInstanceState(icicle);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The scroll is read from the live view only while the dialog shows. Otherwise
    * "TrackInfoScrollY" is not written, and onCreate reads it back as 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The pending item is saved only while a fetch is in progress.
      if (this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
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
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds each service unless it is bound or binding, registers the three local receivers, and
    * then refreshes the now-playing views. That refresh does nothing until the service is bound,
    * and onServiceConnected repeats it.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent i = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
         i.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
         this.bindService(i, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }
      if (!this.audioCacheBound && !this.cacheBinding) {
         this.cacheBinding = true;
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // A receiver is created and registered only while its field is null. onStop unregisters it
      // and nulls the field, so each start registers each receiver once.
      if (this.audioServiceReceiver == null) {
         IntentFilter audioServiceFilter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
         audioServiceFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
         }
      }

      if (this.setRingtoneReceiver == null) {
         IntentFilter setRingtoneFilter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
         setRingtoneFilter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
         setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         IntentFilter playlistManagerFilter = new IntentFilter("com.renlavik.radioetnoromania.Radio72276.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistManagerFilter.addAction("com.renlavik.radioetnoromania.Radio72276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistManagerFilter.addAction("com.renlavik.radioetnoromania.Radio72276.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistManagerFilter.addAction("com.renlavik.radioetnoromania.Radio72276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistManagerFilter.addAction("com.renlavik.radioetnoromania.Radio72276.PlaylistManager.broadcast.ERROR");
         playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
         }
      }

      this.updateNowPlaying();
   }

   /**
    * Reverses onStart. It saves the playlist, cancels the cache sync, unbinds both services,
    * unregisters the receivers and forgets cached views.
    */
   @Override
   protected void onStop() {
      super.onStop();
      // An expandable playlist is saved unless the manager is already saving it.
      if (this.playlistExpandable && !Radio72276_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      // The cache sync loop checks isCancelled on every row, so this cancel ends it early.
      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinding when only serviceBinding is set releases a bind that is still in progress.
      if (this.serviceBound || this.serviceBinding) {
         this.unbindService(this.playbackConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }
      if (this.audioCacheBound || this.cacheBinding) {
         this.unbindService(this.cacheConnection);
         this.audioCacheBound = false;
         this.cacheBinding = false;
      }

      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Cached views are dropped so they are looked up again. The null title view also makes the
      // next updateNowPlaying rewrite the title. The refresh animation is collapsed and any
      // deferred start forgotten.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * A barColor of -1 leaves the controls background alone. textColor goes to applyToolbarColors,
    * where -1 again means the color is derived from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int barColor, int textColor) {
      if (barColor != -1) {
         this.toolbarColor = barColor;
         LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Supplies the audio_main layout that onCreate searches for the controls stub, recycler, ad
    * layout and control buttons.
    */
   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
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

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Turns manager broadcasts into playlist updates. LOADED and EXPANDED replace the playlist
       * and push it to the service, NOT_LOADED triggers an expansion from resources, SAVED causes
       * no action, and ERROR only stops the refresh animation after an expansion error.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.renlavik.radioetnoromania.Radio72276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
         boolean followService = false;
         if (loaded) {
            // Whether the service should follow the new list is decided against the old playlist,
            // before the field is replaced. It follows when it has no list or holds the same one.
            if (Radio72276.this.audioService != null
                  && (Radio72276.this.audioService.getPlaylist() == null || Radio72276.this.audioService.getPlaylist().isSameAs(Radio72276.this.playlist))) {
               followService = true;
            }

            Playlist.RepeatMode listRepeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode listShuffleMode = Radio72276.this.getPlaylistMode();
            Playlist newList = Radio72276_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               // Every load resets repeat to OFF and takes the shuffle mode from getPlaylistMode.
               Radio72276.this.playlist = newList;
               Radio72276.this.playlist.repeatMode = listRepeatMode;
               Radio72276.this.playlist.shuffleMode = listShuffleMode;
               // applyPlaylistToService carries the service's current index and state over to the
               // new list before the adapter shows it.
               Radio72276.this.applyPlaylistToService(Radio72276.this.playlist);
               Radio72276.this.refreshAdapter();
               // The loaded list is saved straight back through the manager.
               Radio72276.this.savePlaylist();
               // A following service is also handed the list directly, whatever
               // applyPlaylistToService decided.
               if (followService) {
                  Radio72276.this.audioService.setPlaylist(Radio72276.this.playlist);
                  Radio72276.this.audioService.playerType = 3;
               }

               Radio72276.this.updateNowPlaying();
               if (Radio72276.this.audioService != null && Radio72276.this.isPlayingPlaylist()
                     && Radio72276.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Radio72276.this.startBlinking();
               }
            }
            return;
         }

         // With no saved list to load, the list is expanded from resources instead.
         if ("com.renlavik.radioetnoromania.Radio72276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Radio72276.this.refreshPlaylist();
            return;
         }

         // Handles the list the same way as a load, but without saving here, since
         // refreshPlaylist's request already carries SAVE_AFTER_EXPANDING. The refresh animation
         // stops even when no list came back.
         if ("com.renlavik.radioetnoromania.Radio72276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Radio72276.this.audioService != null
                  && (Radio72276.this.audioService.getPlaylist() == null || Radio72276.this.audioService.getPlaylist().isSameAs(Radio72276.this.playlist))) {
               followService = true;
            }

            Playlist.RepeatMode listRepeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode listShuffleMode = Radio72276.this.getPlaylistMode();
            Playlist newList = Radio72276_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               Radio72276.this.playlist = newList;
               Radio72276.this.playlist.repeatMode = listRepeatMode;
               Radio72276.this.playlist.shuffleMode = listShuffleMode;
               Radio72276.this.applyPlaylistToService(Radio72276.this.playlist);
               Radio72276.this.refreshAdapter();
               if (followService) {
                  Radio72276.this.audioService.setPlaylist(Radio72276.this.playlist);
                  Radio72276.this.audioService.playerType = 3;
               }
            }

            Radio72276.this.stopRefreshAnimation();
            return;
         }

         // Only ERROR carries a status to act on.
         if (!"com.renlavik.radioetnoromania.Radio72276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.renlavik.radioetnoromania.Radio72276.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws for a status name that is not a PlaylistStatus constant. Only
               // ERROR_EXPANDING has an effect.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Radio72276.this.stopRefreshAnimation();
                  return;
               default:
                  return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Ignores every broadcast while the service is not playing this activity's playlist, so
       * playback of another list never changes this screen.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Radio72276.this.isPlayingPlaylist()) {
            return;
         }

         if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
            intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(stateName)) {
            // Preparing shows the new title, the pause button and a zeroed time before any
            // position arrives.
            case Preparing:
               if (Radio72276.this.audioService != null) {
                  Radio72276.this.setTrackTitle(Radio72276.this.audioService.getNowPlayingText());
               }

               Radio72276.this.updateControls(true);
               Radio72276.this.stopBlinking();
               if (Radio72276.this.seekBar != null) {
                  Radio72276.this.seekBar.setProgress(0);
               }

               Radio72276.this.setTimeText("0:00");
               break;
            // Stopped resets the progress and blanks the title unless it already reads no_track.
            case Stopped:
               Radio72276.this.resetProgress();
               Radio72276.this.updateControls(false);
               Radio72276.this.stopBlinking();
               if (Radio72276.this.statusText != null && !Radio72276.this.statusText.equals(Radio72276.this.getString(R.string.no_track))) {
                  Radio72276.this.setTrackTitle("");
               }
               break;
            // Playing runs updateNowPlaying, which also restarts the one-second progress loop.
            case Playing:
               Radio72276.this.updateNowPlaying();
               Radio72276.this.updateControls(true);
               Radio72276.this.stopBlinking();
               break;
            // Paused shows the play button and makes the elapsed time blink.
            case Paused:
               Radio72276.this.updateControls(false);
               Radio72276.this.startBlinking();
               break;
            default:
               break;
            }

            // The rows are redrawn after any state change so they can reflect the new state.
            RecyclerView.Adapter adapter = Radio72276.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         // The position extra defaults to 0 when it is absent.
         if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
            if (Radio72276.this.seekBar != null) {
               int progress = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
               Radio72276.this.seekBar.setProgress(progress);
               Radio72276.this.setTimeText(TimeFormatter.format(progress));
               return;
            }

            int progress = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
            Radio72276.this.setTimeText(TimeFormatter.format(progress));
            return;
         }

         // A null or empty text shows no_track. While the service is stopped, a new text is
         // blanked unless the title already reads no_track or is null. For example, a stopped
         // service announcing "Song" after a title "Other" leaves an empty title.
         if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
            if (text != null && text.length() != 0) {
               if (Radio72276.this.audioService != null && Radio72276.this.audioService.getState() == AudioService.PlaybackState.Stopped
                     && Radio72276.this.statusText != null
                     && !Radio72276.this.statusText.equals(Radio72276.this.getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = Radio72276.this.getString(R.string.no_track);
            }

            Radio72276.this.setTrackTitle(text);
            return;
         }

         // ERROR shows its message in the title; TRACK_CHANGED has no effect here.
         if (!"com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)
               && "com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
            if (message != null) {
               Radio72276.this.setTrackTitle(message);
            }
         }
      }
   }

   // Brings the cache state of every playlist entry in line with the files on disk and the player state.
   final class CacheSyncTask extends AsyncTask {
      Radio72276 activity;

      CacheSyncTask(Radio72276 activity) {
         this.activity = activity;
      }

      /**
       * Runs off the UI thread. For each downloaded row it reconciles the cached flag with the
       * disk and the cache setting, starts queued downloads when auto-download is on, and marks
       * playing or streaming rows STOPPED unless they are the service's current track. The current
       * track then gets STREAMING, PLAYING or PAUSED, and the return value tells whether any state
       * changed.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         // The playlist and service are read once into locals, while the cache service is read
         // from the activity on each use.
         Playlist currentPlaylist = activity.playlist;
         AudioService audioService = activity.audioService;
         boolean changed = false;
         if (currentPlaylist != null && activity.audioCacheService != null) {
            // Both settings are read once per run.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
            if (audioService != null) {
               boolean playingNow = currentPlaylist.isSameAs(audioService.getPlaylist());
               // When the service plays another list, AudioItem.empty() is compared instead, so no
               // row counts as current.
               AudioItem current = playingNow ? audioService.getCurrentItem() : AudioItem.empty();
               int count = currentPlaylist.size();
               changed = false;
               // isCancelled is checked before every row, so a cancel from onStop ends the loop
               // early.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = currentPlaylist.getItem(i);
                  if (track != null) {
                     String url = track.uri;
                     boolean isCurrent = track.isSameAs(current);
                     if (activity.audioCacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        // A row flagged as cached loses the flag when caching is off or its file
                        // is not on disk.
                        if (cacheItem.cached) {
                           if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                              activity.audioCacheService.setItemFlag(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A DOWNLOADED row without the flag gains it when its file exists and
                           // caching is on; otherwise its state drops to NONE. Both count as a
                           // change.
                           if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(url, true);
                           } else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, queued rows that are downloadable and are not
                        // live streams start downloading; this alone does not mark the list as
                        // changed.
                        if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                           if (track.isDownloadable() && !track.type.isLiveStream()) {
                              activity.audioCacheService.downloadItem(track.uri);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingNow || !isCurrent)) {
                           // A row still marked PLAYING or STREAMING that is not the service's
                           // current track is reset to STOPPED.
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current row's state mirrors the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused, and no change when stopped.
                     if (playingNow && isCurrent) {
                        AudioCacheService service;
                        CacheItem.CacheState newState;
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              service = activity.audioCacheService;
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              service = activity.audioCacheService;
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!audioService.isPaused()) {
                              continue;
                           }

                           service = activity.audioCacheService;
                           newState = CacheItem.CacheState.PAUSED;
                        }

                        service.setItemStatus(url, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service, only the cached flags are reconciled and play states are left
               // alone.
               int count = currentPlaylist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = currentPlaylist.getItem(i);
                  if (track != null) {
                     String url = track.uri;
                     if (activity.audioCacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                           if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                              continue;
                           }

                           activity.audioCacheService.setItemFlag(url, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            AudioCacheService service = activity.audioCacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changedResult = (Boolean) result;
         // Redraws only when something changed and the task was not cancelled in the meantime.
         if (!isCancelled() && changedResult && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   // Receives the stream metadata of a live track.
   private static final class TrackLoadCallback implements MetadataFetchTask.ResultListener {
      Radio72276 activity;
      AudioItem item;

      TrackLoadCallback(Radio72276 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      /**
       * Hands the stream metadata to showTrackInfo, which posts the dialog work to the UI handler.
       */
      public final void onResult(AudioResult result) {
         if (this.activity != null) {
            this.activity.showTrackInfo(this.item, result);
         }
      }

      public final void onError(String message, int code) {
         if (this.activity != null) {
            // The failed url is remembered, so onPrepareDialog skips the fetch next time and shows
            // the info without metadata; the empty result that follows shows it this time.
            this.activity.lastBadHtml = this.item.uri;
         }
      }
   }

   // Receives the tags read from an asset or remote file.
   private static final class TrackInfoCallback implements com.renlavik.radioetnoromania.TrackInfoCallback {
      Radio72276 activity;
      AudioItem item;

      TrackInfoCallback(Radio72276 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      /**
       * Null tags show the item's info without tags. Otherwise the fields are filled on the UI
       * handler, using the tag title when it is non-empty and the item title otherwise, plus the
       * item's description.
       */
      public final void onTrackInfo(final TrackInfo tags) {
         if (this.activity != null) {
            if (tags == null) {
               this.activity.showTrackInfo(this.item, AudioResult.empty());
               return;
            }

            this.activity.trackInfoTask = null;
            this.activity.pendingItem = null;
            // The task and pending item are cleared at once, and the dialog work is posted to the
            // handler.
            if (this.activity.handler != null) {
               this.activity.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     Radio72276 target = TrackInfoCallback.this.activity;
                     target.removeDialog(3);
                     target.trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : TrackInfoCallback.this.item.title;
                     target.trackInfoAlbum = tags.album;
                     target.trackInfoArtist = tags.artist;
                     target.trackInfoYear = tags.year;
                     // The stream data is blanked so a file's info does not show a stream section
                     // left from earlier.
                     target.trackInfoShoutcast = "";
                     target.trackInfoDescription = TrackInfoCallback.this.item.description;
                     target.trackInfoScrollY = 0;
                     target.showingTrackInfo = true;
                     target.showDialog(2);
                  }
               });
            }
         }
      }

      /**
       * A failed tag read still shows the dialog, with the item's own title and description.
       */
      public final void handleError(String message) {
         if (this.activity != null) {
            this.activity.showTrackInfo(this.item, AudioResult.empty());
         }
      }
   }

   // Shows the track info without tags when the asset could not be opened.
   private static final class TrackInfoFallbackRunnable implements Runnable {
      Radio72276 activity;
      AudioItem item;

      TrackInfoFallbackRunnable(Radio72276 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void run() {
         if (this.activity != null) {
            this.activity.showTrackInfo(this.item, AudioResult.empty());
         }
      }
   }

   /**
    * Posted when dialog 3 is prepared without a pending item; it removes the progress dialog.
    */
   private static final class DismissProgressRunnable implements Runnable {
      Radio72276 activity;

      DismissProgressRunnable(Radio72276 activity) {
         this.activity = activity;
      }

      @Override
      public final void run() {
         if (this.activity != null) {
            this.activity.removeDialog(3);
         }
      }
   }

/**
 * Removes the progress dialog and reports with a long toast that the track info could not be
 * fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio72276 radio;
    
    TrackInfoErrorRunnable(Radio72276 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
}
