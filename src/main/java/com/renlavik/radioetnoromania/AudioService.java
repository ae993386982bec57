/*
 * Plays a playlist track by track through one MediaPlayer at a time, keeping a playback state that
 * it copies into the playlist and announces by local broadcast, along with track changes, the
 * now-playing text and errors. Start commands carry the play, pause, stop, next and previous
 * actions. A play request naming a playlist the service doesn't hold is parked while its load
 * PendingIntent is sent, and the playlist managers' static calls later hand the loaded playlist to
 * the running instance. A track the audio cache map marks as cached plays from its file; anything
 * else streams from its address. Any state but Stopped keeps the service in the foreground with a
 * notification.
 */
package com.renlavik.radioetnoromania;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a station's playlist with MediaPlayer. The screens bind it to hand it their playlist and
 * read its state, send it the play, pause, stop, next and previous actions, and hear its state,
 * track, text, position and error broadcasts. While it plays, a notification reopens the station.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /**
   * Preparing lasts from prepareAsync until onPrepared; Stopped is the only state that takes the
   * service out of the foreground.
   */
  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  private static final String PREFIX = "com.renlavik.radioetnoromania.";
  static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
  static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_STATE = PREFIX + "extra.STATE";
  static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
  static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
  static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
  private static final String CHANNEL_ID = "playback";
  /** The cache map that the station screens switch the audio cache to. */
  private static final String CACHE_FILE = "audio_cache.dat";
  private static final int NOTIFICATION_ID = 1;

  /** The running instance, which the playlist managers' calls reach. */
  private static AudioService running;

  /** The kind of player the screens last asked for, as the PLAYER_TYPE extra numbers it. */
  public int playerType;

  /**
   * Local broadcasts reach only receivers registered in this app's process.
   */
  private LocalBroadcastManager broadcasts;
  private Playlist playlist;
  private MediaPlayer player;
  /**
   * Copied into the current playlist by setState and setPlaylist, so both report the same state.
   */
  private PlaybackState state = PlaybackState.Stopped;
  private boolean autoPlay;
  /**
   * Set for each new player in play: true when no cached file was found and the track's address is
   * used.
   */
  private boolean streaming;
  private String nowPlayingText = "";
  /** A play request for a playlist not loaded yet: its id and track. */
  private String pendingPlaylistId;
  /**
   * -1 when the request named no track; offer then plays index 0.
   */
  private int pendingIndex = -1;

  @Override
  public void onCreate() {
    super.onCreate();
    // The static onPlaylistLoaded and onPlaylistExpanded calls reach this instance through this
    // field; onDestroy clears it only while it still points here, so a newer instance stays
    // reachable.
    running = this;
    broadcasts = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    if (running == this) {
      running = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_NOT_STICKY means the system does not recreate the service with a null intent after
    // killing it; such an intent is ignored here anyway.
    if (intent == null || intent.getAction() == null) {
      return START_NOT_STICKY;
    }
    // Without the extra, the last player type stays.
    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    String action = intent.getAction();
    if (ACTION_PLAY.equals(action)) {
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      // No playlist id means the playlist already held; an id that differs from the held
      // playlist's id, or any id with none held, parks the request.
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
        // The playlist isn't here (the service may have been restarted): have it loaded first.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        // Without a load intent the request stays parked until some caller offers a playlist with
        // that id.
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (load != null) {
          try {
            load.send();
          } catch (PendingIntent.CanceledException e) {
            error(e.getMessage());
          }
        }
      } else {
        // With no index given, the playlist's current index is played, or 0 when that is -1; with
        // no playlist, play(-1) returns at once.
        play(index != -1 ? index : playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : -1);
      }
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
      if (playlist != null) {
        if (ACTION_NEXT.equals(action)) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
          playlist.previous();
        }
        // play returns quietly if next or previous leaves an index that is not valid.
        play(playlist.getCurrentIndex());
      }
    }
    return START_NOT_STICKY;
  }

  /** A playlist manager loaded a playlist. */
  public static void onPlaylistLoaded(Playlist loaded) {
    if (running != null) {
      running.offer(loaded);
    }
  }

  /** A playlist manager expanded a playlist. */
  public static void onPlaylistExpanded(Playlist expanded) {
    if (running != null) {
      running.offer(expanded);
    }
  }

  /**
   * A playlist that a play request waits for is taken and played; with auto-play on, the stopped
   * service takes its own playlist back and plays it.
   */
  private void offer(final Playlist offered) {
    if (offered == null) {
      return;
    }
    // Posted to the main thread, where start commands also run, so pendingPlaylistId, playlist and
    // state are changed on one thread.
    new android.os.Handler(getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (offered.id != null && offered.id.equals(pendingPlaylistId)) {
          pendingPlaylistId = null;
          setPlaylist(offered);
          play(pendingIndex != -1 ? pendingIndex : 0);
        } else if (autoPlay && state == PlaybackState.Stopped && offered.isSameAs(playlist)) {
          setPlaylist(offered);
          play(Math.max(offered.getCurrentIndex(), 0));
        }
      }
    });
  }

  private void play(int index) {
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    // Only a pause on the same index resumes where it left off; any other index or state builds a
    // new player and starts the track from the beginning.
    if (player != null && state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
      player.start();
      setState(PlaybackState.Playing);
      return;
    }
    // The old player is released before the new one is made, so at most one exists.
    releasePlayer();
    playlist.setCurrentIndex(index);
    AudioItem item = playlist.getItem(index);
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      // A copy in the audio cache plays from the device; anything else streams from its address.
      AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
      // Example: a cached key whose file exists plays from that file with streaming false; if the
      // map says cached but the file is gone, or the key is not cached, the path fails isFile and
      // the address is streamed.
      String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
      streaming = !new File(cachedPath).isFile();
      player.setDataSource(streaming ? item.uri : cachedPath);
      // prepareAsync returns at once; onPrepared starts the player and moves the state to Playing.
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      releasePlayer();
      error(e.getMessage());
      return;
    }
    setNowPlayingText(item.title);
    broadcasts.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
    setState(PlaybackState.Preparing);
  }

  private void pause() {
    if (player != null && state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    releasePlayer();
    setState(PlaybackState.Stopped);
  }

  /** Stops the current track, so that it plays again from its start. */
  public void stopPlayback() {
    stop();
    // Position 0 lets the screens reset their progress to the start.
    broadcasts.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    mediaPlayer.start();
    setState(PlaybackState.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    // The playlist decides what follows; a current index of -1 afterwards means nothing does, so
    // playback stops.
    playlist.next(Playlist.AdvanceReason.COMPLETED);
    if (playlist.getCurrentIndex() != -1) {
      play(playlist.getCurrentIndex());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    // Returning true marks the error handled, so MediaPlayer does not go on to call onCompletion.
    stop();
    error("Playback error " + what + "/" + extra);
    return true;
  }

  private void error(String message) {
    setState(PlaybackState.Stopped);
    broadcasts.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
  }

  private void setNowPlayingText(String text) {
    nowPlayingText = text != null ? text : "";
    broadcasts.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playbackState = newState;
    }
    broadcasts.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
        .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    // Every change to a non-Stopped state calls startForeground again, which also refreshes the
    // notification's title and ongoing flag.
    if (newState == PlaybackState.Stopped) {
      stopForeground(true);
    } else {
      startForeground(NOTIFICATION_ID, notification());
    }
  }

  /** The notification of the playing track, which reopens its station. */
  private Notification notification() {
    // Notification channels exist from API 26; creating the same channel again does no harm.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
          NotificationManager.IMPORTANCE_LOW));
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(nowPlayingText)
        .setOngoing(state != PlaybackState.Paused);
    if (playlist != null && playlist.id != null) {
      // The playlist's id is used as the class name of the screen to open.
      Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // FLAG_UPDATE_CURRENT with the fixed request code 0 makes the latest intent replace the
      // previous one's extras.
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    return builder.build();
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist newPlaylist) {
    // The new playlist takes the service's current state, so its playbackState is right even
    // before the next state change.
    playlist = newPlaylist;
    if (playlist != null) {
      playlist.playbackState = state;
    }
  }

  /** Whether a playlist that comes back to the stopped service plays by itself. */
  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** Whether the track plays from the network rather than from a file on the device. */
  public boolean isStreaming() {
    // streaming is not cleared on release, so the player check makes this false once stopped.
    return streaming && player != null;
  }

  /** Whether a track is loaded in the player. */
  public boolean hasTrack() {
    return player != null && playlist != null && playlist.getCurrentItem() != null;
  }

  public AudioItem getCurrentItem() {
    return hasTrack() ? playlist.getCurrentItem() : null;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  /** The position in the track in milliseconds; -1 before it is prepared. */
  public int getPosition() {
    // The player's position is asked only while Playing or Paused; during Preparing or Stopped the
    // result is -1.
    return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
        ? player.getCurrentPosition() : -1;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }
}
