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

/**
 * IntentService that loads, expands and saves the current playlist one intent at a time on a
 * worker thread; each outcome is recorded as a status in shared preferences and reported by local
 * broadcast.
 */
public class Radio142480_PlaylistManager extends IntentService {
   public static String getPrefix() {
      return "com.renlavik.radioetnoromania.Radio142480.PlaylistManager.";
   }

   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * reads these fields on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader fileTask;
   private volatile Playlist.PlaylistExpander builder;
   private volatile boolean cancelled;
   /**
    * Static so the playlist outlives this service instance and can be read by activities through
    * getCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager localBroadcastManager;

   public Radio142480_PlaylistManager() {
      super(Radio142480_PlaylistManager.class.getSimpleName());
   }

   /**
    * Creates and returns an intent to start this service in loading mode.
    * 
    * @param context the context in which the service will start
    * @param filename the name of the file to load into the current playlist
    * 
    * @return the configured intent
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent i =
         new Intent("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.action.LOAD", null, 
                    context, Radio142480_PlaylistManager.class);
      i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 switches off the staleness check in loadPlaylist, so a load started from
      // here accepts a file of any age.
      i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return i;
   }

   /**
    * Loads the given file into the current playlist.
    * 
    * @param filename - the name of the file to load into the current playlist
    * @param maxAgeMillisecs - the maximum age of a file that
    *                          may still be considered 'fresh'. Playlists older than this
    *                          limit are considered 'stale' and will not be considered 'loaded'
    * @return the loaded Playlist instance, or <code>null</code> in the case
    *         of an error, or if the given file is too old to reuse it
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      fileTask = new Playlist.PlaylistLoader();
      if (fileTask == null) {
         return null;
      }
      Playlist playlist = null;

      try {
         // The time is taken before loading, so a slow load does not add its own duration to the
         // file's age.
         long nowMillisecs = System.currentTimeMillis();
         fileTask.load(this, filename);
         if (fileTask.isCancelled()) {
            // do nothing - loading was cancelled
         }
         else if (fileTask.hasFailed()) {
            // There was an error loading - the playlist is null
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
         else {
            // Age of the file, e.g. now 90,000,000 minus timestamp 3,600,000 gives 86,400,000,
            // exactly one day, which still passes.
            long delta = nowMillisecs - fileTask.timestamp;
            // Files older than the maximum age are treated as stale
            if (maxAgeMillisecs > 0 && (delta < 0 || delta > maxAgeMillisecs)) {
               setStatus(PlaylistStatus.STALE);
               return null;
            }

            playlist = fileTask.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         }
      }
      catch (FileNotFoundException e) {
         // A missing file sets a status but throws nothing further, so the caller gets null and
         // broadcasts PLAYLIST_NOT_LOADED.
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
   }

   /**
    * Reads the status persisted by setStatus, so other components can query it without binding to
    * the service; it falls back to UNKNOWN when nothing is stored.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus value = PlaylistStatus.UNKNOWN;

      SharedPreferences state = context.getSharedPreferences("com.renlavik.radioetnoromania.Radio142480.PlaylistManager",
                                                             MODE_PRIVATE);
      if (state != null) {
         if (state.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            value =
               PlaylistStatus.valueOf(state.getString("STATUS",
                                           PlaylistStatus.UNKNOWN.name()));
         }
      }
      return value;
   }

   /**
    * Records a playlist as the current one.
    * 
    * @param playlist a Playlist instance
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Saves a playlist to a file.
    * 
    * @param playlist - the playlist to be saved
    * @param filename - the name of the playlist file to be written
    */
   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist or a null or empty filename skips the write and ends up in ERROR_SAVING.
      boolean outcome = (playlist != null && filename != null && !"".equals(filename));
      if (outcome) {
         setStatus(PlaylistStatus.SAVING);

         fileTask = new Playlist.PlaylistLoader(playlist);
         if (fileTask != null) {
            // Write the playlist data to the file
            try {
               fileTask.save(this, filename);
               setStatus(PlaylistStatus.SAVED);

               // Send result back to activity, if there is one
               Intent i = new Intent();
               i.setAction("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.PLAYLIST_SAVED");
               i.addCategory("android.intent.category.DEFAULT");
               i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                          filename);
               this.localBroadcastManager.sendBroadcast(i);
               // Returning here keeps the error branch below from also running after a successful
               // save.
               return;
            }
            catch (IOException e) {
               e.printStackTrace();
               // Since we've set the outcome flag as the first test
               // above, we need to set it to false...
               outcome = false;
            }
         }
      }

      if (!outcome) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Sets the current status and updates the shared preferences.
    * 
    * @param status - the PlaylistStatus instance
    */
   private void setStatus(PlaylistStatus status) {
      // The field is kept alongside the stored value because broadcastError and the not-loaded
      // broadcast read this.status directly.
      this.status = status;
      SharedPreferences state = getSharedPreferences("com.renlavik.radioetnoromania.Radio142480.PlaylistManager",
                                                     MODE_PRIVATE);
      if (state != null) {
         SharedPreferences.Editor editor = state.edit();
         if (editor != null) {
            editor.putString("STATUS", 
                             status.name());
            // commit writes synchronously, so a status read straight after this call already sees
            // the new value.
            editor.commit();
         }
      }
   }

   /**
    * Broadcasts an error with the playlist manager when
    * there has been a failure with loading, expanding or
    * saving a playlist.
    * 
    * @param filename the filename which was being used
    *                 (may be <code>null</code>)
    * @param playlistId the playlist ID being operated on
    *                   (may be <code>null</code>)
    */
   private void broadcastError(String filename, String playlistId) {
      // Send result back to activity, if there is one
      Intent i = new Intent();
      i.setAction("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.ERROR");
      i.addCategory("android.intent.category.DEFAULT");
      i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS",
                 status.name());
      if (filename != null) {
         i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", 
                    filename);
      }
      if (playlistId != null) {
         i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
      }
      this.localBroadcastManager.sendBroadcast(i);
   }

   /**
    * Gets the current playlist.
    * 
    * @return the current Playlist instance
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Allows passing of status information back to Activities.
    * @param context the context used to read the stored status
    * @return <code>true</code> if an EXPANDING action
    *         is in progress, or <code>false</code> otherwise
    */
   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * Allows passing of status information back to Activities.
    * @param context the context used to read the stored status
    * @return <code>true</code> if a LOADING or EXPANDING action
    *         is in progress, or <code>false</code> otherwise
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Allows passing of status information back to Activities.
    * @param context the context used to read the stored status
    * @return <code>true</code> if a SAVING or EXPANDING action
    *         is in progress, or <code>false</code> otherwise
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();

      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left to finish so the file is not left half written; only loading is
      // cancelled.
      if (status != PlaylistStatus.SAVING) {
         if (fileTask != null) {
            if (fileTask.isPending() || fileTask.isRunning()) {
               fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }
      if (builder != null) {
         if (builder.isPending() || builder.isRunning()) {
            builder.cancel();
         }
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before the filename check, so isLoadingOrExpanding reports true
            // even for an intent that fails at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename =
               intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            long maxAgeMillisecs =
               intent.getLongExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                   86400000L);
            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
               playlist = loadPlaylist(filename, maxAgeMillisecs);
            }
            else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            // A cancel arriving on the main thread during the load wins over any loaded result,
            // and no playlist is published.
            if (cancelled || (fileTask != null && fileTask.isCancelled())
                  || (builder != null && builder.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            if (playlist != null) {
               if (playlist != null) {
                  // Send result back to activity, if there is one
                  Intent i = new Intent();
                  i.setAction("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  i.addCategory("android.intent.category.DEFAULT");
                  // The current playlist is replaced only on success; on failure the previous one
                  // is kept.
                  currentPlaylist = playlist;
                  i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                             filename);
                  i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID",
                             playlist.id);
                  this.localBroadcastManager.sendBroadcast(i);
               }
            } else {
               // Send failure result back to activity
               Intent i = new Intent();
               i.setAction("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               i.addCategory("android.intent.category.DEFAULT");
               i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS",
                          status.name());
               i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME",
                          filename);
               this.localBroadcastManager.sendBroadcast(i);
            }
         }
         else if ("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expand an existing current playlist
            // and optionally save to a file
            Playlist playlist = null;
            Playlist current = currentPlaylist;
            String playlistId = null;
            if (current != null) {
               playlistId = current.id;
               // A resource id of 0 is what arrives when the extra is missing, and getStringArray
               // on 0 throws Resources.NotFoundException.
               final int allFilesResId =
                  intent.getIntExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID",
                                     0);
               final int allTitlesResId =
                  intent.getIntExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID",
                                     0);
               final int allDescriptionsResId =
                  intent.getIntExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                     0);
               final int allTrackTypesResId =
                  intent.getIntExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                     0);
               final String filename =
                  intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME");
               // A null filename passes this test, so a save can be requested with no name;
               // savePlaylist then reports ERROR_SAVING.
               final boolean savePlaylist = (!"".equals(filename))
                  && intent.getBooleanExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);

               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError((String) null, current.id);
                  return;
               }
               else if (current != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     builder = new Playlist.PlaylistExpander(
                        current.id,
                        current.title);
                     if (builder != null) {
                        String[] allFiles =
                           resources.getStringArray(allFilesResId);
                        String[] allTitles =
                           resources.getStringArray(allTitlesResId);
                        String[] allDescriptions =
                           resources.getStringArray(allDescriptionsResId);
                        String[] allTrackTypes =
                           resources.getStringArray(allTrackTypesResId);
                        builder.description = current.description;
                        builder.link = current.link;
                        builder.author = current.author;
                        builder.imageUrl = current.imageUrl;
                        playlist =
                           builder.addTracks(allFiles,
                               allTitles,
                               allDescriptions,
                               allTrackTypes).build();
                     }
                  }
               }

               // A cancel that arrives while tracks are being added is detected here, after build
               // has returned.
               if (builder != null && builder.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError((String) null, playlistId);
                  return;
               }

               if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is given the expanded playlist; currentPlaylist only switches
                  // to it below.
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null) {
                     // Send result back to activity, if there is one
                     Intent i = new Intent();
                     i.setAction("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     i.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = playlist;
                     i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                     this.localBroadcastManager.sendBroadcast(i);
                  }
                  if (savePlaylist) {
                     // Saving runs only after the EXPANDED broadcast, so listeners see the
                     // expansion even if the save fails.
                     savePlaylist(playlist, filename);
                  }
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError((String) null, playlistId);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError((String) null, playlistId);
            }
         }
         else if ("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            final String filename =
               intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
         }
         else if ("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.renlavik.radioetnoromania.Radio142480.PlaylistManager.action.CANCEL".equals(action)) {
            // A CANCEL intent would otherwise wait in the queue behind the running work, so it is
            // handled here on the main thread before queueing.
            cancelled = true;
            if (fileTask != null) {
               fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
               builder.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels any pending or running file task or
            // builder.
            stopSelf();
         }
      }
      // The CANCEL intent is still queued here and later reaches onHandleIntent, where it does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
