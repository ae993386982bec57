/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a named file,
 * expanding the shared playlist with tracks taken from string-array resources, and saving the
 * shared playlist to a file. Results go out as local broadcasts. Each step writes a PlaylistStatus
 * into SharedPreferences so the static is* helpers can report progress to other components. The
 * static sharedPlaylist is set by a successful load or expand and read by expand and save, so
 * those two need a playlist in place first. A CANCEL request is handled in onStartCommand on the
 * main thread rather than queued behind the running job.
 */
package com.renlavik.radioetnoromania;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio168627_PlaylistManager
  extends IntentService
{
  /**
   * getActionPrefix() is a static method returning a literal, so it can be called safely while
   * these static fields are initialised.
   */
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_DESC_LIST = "com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILE_LIST = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLE_LIST = "com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPE_LIST = "com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Static, so it outlives any one service instance; it is written after a successful load or
   * expand and by setSharedPlaylist.
   */
  private static Playlist sharedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio168627_PlaylistManager()
  {
    super("Radio168627_PlaylistManager");
  }
  
  /**
   * Max age 0 disables the freshness check in loadPlaylist. Without the extra, onHandleIntent
   * falls back to 86400000 ms, which is 24 hours.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio168627_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, or when the load was cancelled.
   * Every case except a cancel with no failure sets a matching status. On success it notifies
   * AudioService before returning.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The time is taken before load() so the age counts from the start of the request.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // a non-positive max age accepts a saved playlist of any age
          long age = now - this.loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled load that did not fail leaves the status at LOADING and returns null.
        // onHandleIntent then detects the cancel through loader.isCancelled().
        if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException. It must be caught first so a missing
        // file reports NOT_FOUND rather than ERROR_LOADING.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the status that setStatus last committed, or UNKNOWN if none was stored. valueOf throws
   * for a string that is not a PlaylistStatus name, so only setStatus should write this key.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.renlavik.radioetnoromania.Radio168627.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  /**
   * A null playlist, a null or empty file name, or an IOException during save each end in
   * ERROR_SAVING plus an error broadcast. Success broadcasts PLAYLIST_SAVED with the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader while the status is SAVING makes onDestroy leave this loader alone.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }
  
  /**
   * Keeps the in-memory field and the preference in step. commit() writes synchronously, so
   * readStatus in another component sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.renlavik.radioetnoromania.Radio168627.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  public static String getActionPrefix()
  {
    return "com.renlavik.radioetnoromania.Radio168627.PlaylistManager.";
  }
  
  /**
   * The current status name travels with the error, so setStatus must run before this to tell
   * receivers which failure occurred.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading, and also as saving in isSaving, so both checks stay true during
   * an expand.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because every broadcast path uses it, and onCreate runs before any
    // onHandleIntent call.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A pending or running loader is marked cancelled unless a save is under way. An active
    // expander is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // 86400000 ms (24 hours) applies only when the extra is absent.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation can come from the service flag, the loader or the expander. Any one of them
      // turns the result into CANCELLED_LOADING, even if a playlist was read.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // Publishing the playlist here lets later EXPAND and SAVE requests use it.
          sharedPlaylist = playlist;
          loadedIntent.putExtra(EXTRA_FILENAME, fileName);
          loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // This covers STALE, NOT_FOUND, ERROR_LOADING and a still-LOADING status; the status extra
      // tells receivers which one.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
      notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = sharedPlaylist;
      if (source != null)
      {
        String playlistId = source.id;
        boolean saveAfterExpanding = false;
        // The four array ids default to 0. The caller must supply real array resources, because
        // getStringArray throws Resources.NotFoundException for an id it cannot resolve.
        int filesResId = intent.getIntExtra(EXTRA_FILE_LIST, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLE_LIST, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESC_LIST, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPE_LIST, 0);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing file name is null, and "".equals(null) is false, so the flag can still be set.
        // savePlaylist then rejects the null name with ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expanded;
        // The cancelled flag is never reset, so once CANCEL arrives every later expand or load
        // handled by this instance reports as cancelled.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander starts from the source's id and title, and the source metadata is
            // copied so the expanded playlist keeps it.
            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander currentExpander = this.expander;
              currentExpander.description = source.description;
              currentExpander.imageUrl = source.imageUrl;
              currentExpander.genre = source.genre;
              currentExpander.link = source.link;
              expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
        // A cancel that arrives while tracks are being built is checked before anything is
        // published.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The expanded playlist is passed here, as in the broadcast and shared field.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // Replacing the shared playlist means a later SAVE writes the expanded version.
            sharedPlaylist = expanded;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            savePlaylist(expanded, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // There is no shared playlist to expand, so the error carries neither a file name nor an id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // savePlaylist sets SAVING again and handles a null shared playlist or file name as
      // ERROR_SAVING.
      savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    if (ACTION_CANCEL.equals(action))
    {
      // cancellation is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so it can reach a job already
    // running on the worker. Marking the loader cancelled and calling expander.cancel() lets that
    // job see the cancel and report it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued, but onHandleIntent does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
