/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * The intent action picks the request, and the outcome goes out as a local broadcast carrying the
 * file name, playlist id or status. Each step writes its PlaylistStatus to a volatile field and to
 * private SharedPreferences, so the static status queries can read progress from any component.
 * Expanding starts from the static current playlist, which a successful load replaces, and can end
 * by saving the result. A cancel intent is acted on in onStartCommand on the main thread, which
 * flags the running loader or expander and stops the service.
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

public class Radio168614_PlaylistManager  extends IntentService
{
	/**
	 * Actions and broadcasts use this prefix, which getPrefix exposes, while extras use a
	 * different prefix, so receivers must use these constants rather than rebuild the keys.
	 */
	static final String playlistManager = "com.renlavik.radioetnoromania.Radio168614.PlaylistManager.";
	private static final String extraPrefix = "com.renlavik.radioetnoromania.PlaylistManager.";
	/**
	 * Only the key "STATUS" is written to this preferences file.
	 */
	private static final String preferencesName = "com.renlavik.radioetnoromania.Radio168614.PlaylistManager";

	private static final String actionCancel = playlistManager + "action.CANCEL";
	private static final String actionLoad = playlistManager + "action.LOAD";
	private static final String actionExpand = playlistManager + "action.EXPAND";
	private static final String actionSave = playlistManager + "action.SAVE";

	private static final String broadcastPlaylistLoaded = playlistManager + "broadcast.PLAYLIST_LOADED";
	private static final String broadcastPlaylistExpanded = playlistManager + "broadcast.PLAYLIST_EXPANDED";
	private static final String broadcastPlaylistNotLoaded = playlistManager + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastPlaylistSaved = playlistManager + "broadcast.PLAYLIST_SAVED";
	private static final String broadcastError = playlistManager + "broadcast.ERROR";

	private static final String extraDescriptionsResId = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String extraFilename = extraPrefix + "extra.FILENAME";
	private static final String extraFilesResId = extraPrefix + "extra.FILES_RES_ID";
	private static final String extraMaxAgeMilliSecs = extraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String extraPlaylistId = extraPrefix + "extra.PLAYLIST_ID";
	private static final String extraSaveAfterExpanding = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String extraStatus = extraPrefix + "extra.STATUS";
	private static final String extraTitlesResId = extraPrefix + "extra.TITLES_RES_ID";	
	private static final String extraTrackTypesResId = extraPrefix + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance for as long as the process lives, and
	 * setCurrentPlaylist can seed it before an expand or save request.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only onStartCommand sets this, and only to true, so once set, every later load or expand
	 * this instance handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	
	
	/**
	 * A zero max age turns off the staleness check, since loadPlaylist tests age only when it is
	 * above zero; without this extra, onHandleIntent uses one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(actionLoad, null, context, Radio168614_PlaylistManager.class);
		i.putExtra(extraFilename, filename);
		i.putExtra(extraMaxAgeMilliSecs, 0L);
		return i;
	}
	
	
	/**
	 * Returns a playlist only when the loader finishes uncancelled, unfailed and not stale,
	 * otherwise null with status STALE, ERROR_LOADING or NOT_FOUND. For example, with a max age of
	 * 86400000 and a file timestamp 90000000 ms before now, diff is 90000000, which exceeds the
	 * limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;
		
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long diff = now - loader.timestamp;
					// a negative age also counts as stale
					if (maxAgeMilliSecs > 0 && (diff < 0 || diff > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Reads the persisted value rather than the instance field, so it works without a running
		// service and gives UNKNOWN when nothing was ever written.
		SharedPreferences prefs = context.getSharedPreferences(preferencesName, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}


	public static String getPrefix()
	{
		return playlistManager;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio168614_PlaylistManager.currentPlaylist = playlist;
	}

	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast; otherwise
	 * the playlist is written through a loader and success is broadcast with the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, and onDestroy skips cancelling it while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(broadcastPlaylistSaved);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(extraFilename, filename);
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * The field is set first, then commit writes synchronously, so a status query made right after
	 * this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The broadcast carries the current status name, so each caller sets the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraStatus, status.name());
		if (filename != null)
			intent.putExtra(extraFilename, filename);
		if (playlistId != null)
			intent.putExtra(extraPlaylistId, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
	}


	/**
	 * Like the other two checks, this reads the persisted status, so it reflects work on the
	 * service's thread as seen from any component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	

	public Radio168614_PlaylistManager()
	{
		super("Radio168614_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every result and error broadcast goes through this, so it must be set before
		// onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish so the file write is not cut off, while an expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (actionLoad.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(extraFilename);
				// defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra(extraMaxAgeMilliSecs, 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than not-loaded; the expander checked here may be
					// one left from an earlier expand.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist == null)
					{
						// The status extra gives the reason for the null result: STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent resultIntent = new Intent();
						resultIntent.setAction(broadcastPlaylistNotLoaded);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(extraStatus, status.name());
						resultIntent.putExtra(extraFilename, filename);
						broadcaster.sendBroadcast(resultIntent);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(broadcastPlaylistLoaded);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after a successful load.
							currentPlaylist = loadedPlaylist;
							resultIntent.putExtra(extraFilename, filename);
							resultIntent.putExtra(extraPlaylistId, loadedPlaylist.id);
							broadcaster.sendBroadcast(resultIntent);
						}
					}
				}
			}
			else if (actionExpand.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared playlist; when it is null the request fails
				// with ERROR_EXPANDING and no file name or id.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					Playlist expandedPlaylist = null;
					// Captured before expanding so error broadcasts name the playlist that was
					// being expanded.
					String versionId = playlist.id;
					// Each resource id defaults to zero when its extra is absent.
					int filesResId = intent.getIntExtra(extraFilesResId, 0);
					int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
					int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
					int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
					String loadAfterExpanding = intent.getStringExtra(extraFilename);
					boolean saveAfterExpanding = false;
					// The file name extra also names the save target, and saving is considered
					// only when that name is not the empty string.
					if (!"".equals(loadAfterExpanding))
						saveAfterExpanding = intent.getBooleanExtra(extraSaveAfterExpanding, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// The expander copies the current playlist's id, title and
								// metadata, then the tracks from the four string arrays are added
								// and built into a new playlist.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null)
								{
									expander.author = playlist.author;
									expander.link = playlist.link;
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;

									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// a cancelled expansion also runs through these checks
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, versionId);
					}
					else
					{
						// A null built playlist means the expansion failed, and the original id is
						// reported.
						if (expandedPlaylist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, versionId);
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);
							// The service is notified with the expanded playlist, which also
							// replaces currentPlaylist below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null)
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction(broadcastPlaylistExpanded);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								resultIntent.putExtra(extraPlaylistId, expandedPlaylist.id);
								broadcaster.sendBroadcast(resultIntent);
							}
							// savePlaylist then overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, loadAfterExpanding);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (actionSave.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist last held from a load, an expand or
				// setCurrentPlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(extraFilename));
			}
			else if (actionCancel.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker is still busy; the cancel intent is still queued by the call below and reaches an
		// empty branch.
		if (intent != null && actionCancel.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping leads to onDestroy, which repeats the cancellation checks for the loader
			// and expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
