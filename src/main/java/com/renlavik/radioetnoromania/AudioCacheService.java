/*
 * Keeps a map of cached audio items for one named cache file and drives downloads, deletions,
 * loads and saves of those maps by starting helper services with intents. It then follows their
 * replies through four local broadcast receivers. The current map lives in `cache` under
 * `currentFileName`. A static registry keyed by file name holds maps that the loader, saver and
 * switch logic pass between each other. A counter of active downloads and a set of pending keys
 * decide when the service leaves the foreground. When the counter drops to zero, the map is saved
 * if a status change came after the start of the last successful save. Every result is
 * re-broadcast locally under AudioCache actions.
 */
package com.renlavik.radioetnoromania;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.renlavik.radioetnoromania.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheLoader, so a client bound through onBind can call switchCache, requestLoad,
 * downloadItem and cancelDownload on this instance directly.
 */
public class AudioCacheService extends Service implements CacheLoader
{
	// region private members

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * The receiver fields are created and registered in onCreate only while null, and unregistered
	 * and nulled in onDestroy.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Name of the file whose map is held in cache. It is empty until the first switchCache.
	 * Downloads and cancels carry it so that replies arriving after a switch can be told apart
	 * from replies for the current map.
	 */
	private String currentFileName = "";
	/**
	 * A file to load once the running save ends. Each saver reply (SAVED, CANCELLED or ERROR)
	 * loads it and clears it, and loadFile clears it when it starts that same name.
	 */
	private String queuedFileName = "";
	/**
	 * File whose save is in progress. startSaver will not start a second save of the same name,
	 * and saver replies whose FILENAME differs are ignored. It is reset to empty in onCreate,
	 * onDestroy and after each matching saver reply.
	 */
	private String savingFileName;
	/**
	 * File whose plain load is in progress. loadFile skips a repeat of it, and loader replies only
	 * report errors or cancels for this name.
	 */
	private String loadingFileName;

	/**
	 * Static, so every instance of the service in the process shares it. It is created lazily by
	 * registerCache, and as a ConcurrentHashMap it accepts concurrent reads and writes but no null
	 * keys; the callers filter null and empty names.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;

	/**
	 * Download requests counted by download and not yet answered. The service stays in the
	 * foreground while it is above zero, and each decrement clamps it at zero.
	 */
	private int activeDownloads;
	/**
	 * lastSaveTime is set to savingStartTime, the moment the save began, not to the moment it
	 * ended. Example: save starts at 1000, a status change stamps 1200, SAVED arrives at 1500;
	 * lastSaveTime becomes 1000 < 1200, so the map still counts as changed and the next release
	 * saves it again.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long savingStartTime;
	/**
	 * Keys of downloads started here or reported as DOWNLOADING. The field is null whenever the
	 * set is empty, and isPending treats null as "nothing pending".
	 */
	private Set<String> pendingDownloads;

	/**
	 * Built once by getNotificationBuilder and reused for the start notification and every
	 * progress update.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Assigned in onCreate; all broadcast methods use it, so none of them can run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Called after the local STATUS_CHANGE broadcast, only when not null.
	 */
	private CacheLoader.CacheStatusListener externalListener;

	// endregion

	// region private methods

	/**
	 * a listener that fires when a cached item is removed; it reports whether the file was deleted
	 */
    private AudioCacheMap.CacheRemovalListener cacheListener = new AudioCacheMap.CacheRemovalListener()
    {
		// A successful removal is reported as DELETED with the key and path; a failed one becomes
		// an ERROR broadcast whose message includes the path.
		@Override
		public final void onRemoved(String key, String path, boolean success)
		{
			if (success)
			{
                broadcastDeleted(key, path);
            }
			else
			{
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
		}
    };

	/**
	 * opens up a cache file by running the AudioCacheLoader service
	 * @param fileName	the file name of the cache file to be opened
	 */
	final void loadFile(String fileName)
	{
		// Null or empty names are ignored, and a load of the name already loading is not started
		// again. loadingFileName stays set until a loader reply for that name clears it.
		if (fileName != null && fileName.length() > 0)
		{
			if (!fileName.equals(loadingFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.renlavik.radioetnoromania.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(intent);

				// Because the queued file is being loaded now, the saver receivers will not start
				// it a second time after the next save.
				if (fileName.equals(queuedFileName))
				{
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * sets the current cache by loading its cache map from storage if it is not already loaded,
	 * or simply assigning it to the current cache if it is loaded
	 * @param fileName				the file name of the cache map to be loaded
	 * @param mergeCurrentMap		if true, the existing cache map is merged into the loaded one
	 */
	private void setCurrentCache(String fileName, boolean mergeCurrentMap)
	{
		// getCacheMap returns null when the name has no registered map. In that case an empty map
		// becomes current at once, is registered under the name and a load is started. The LOADED
		// reply for the same file calls this method again and then takes the registered branch.
		AudioCacheMap newCache = getCacheMap(fileName);
		if (newCache == null)
		{
			AudioCacheMap previousCache = cache;
			cache = new AudioCacheMap(cacheListener);
			cache.statusListener = statusListener;
			// With merging, the items of the map that was current are merged into the new empty
			// map so that nothing downloaded before the switch drops out of view.
			if (mergeCurrentMap && previousCache != null)
			{
				cache.mergeFrom(previousCache);
			}
			registerCache(fileName, cache);

			loadFile(fileName);
		}
		else
		{
			// The registered map gets this service's listeners, so its changes stamp
			// lastChangeTime and reach the broadcasts.
			newCache.cacheRemovalListener = cacheListener;
			newCache.statusListener = statusListener;
			// The identity check keeps a map from being merged into itself when the registered map
			// is already the current one.
			if (mergeCurrentMap && cache != null && newCache != cache)
			{
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}

		// Set in both branches, even while the load started above is still running, so download
		// replies are matched against the new name at once.
		currentFileName = fileName;
	}

	/**
	 * registers a cache map under its file name, or removes the entry when the map is null
	 */
	public static void registerCache(String fileName, AudioCacheMap map)
	{
		// Null or empty names are ignored. A null map removes the entry, any other map replaces
		// whatever was registered under that name.
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheRegistry == null)
			{
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null)
			{
				if (map != null)
				{
					cacheRegistry.put(fileName, map);
				}
				else
				{
					cacheRegistry.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything has been registered, or when the name
	 * is not in the registry.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheRegistry != null)
			{
				return cacheRegistry.get(fileName);
			}
		}
		return null;
	}

	/**
	 * runs AudioCacheSaver service which saves a specified cache map
	 * @param fileName			filename of the cache map to save
	 * @param cacheMap			the cache map object to save into a file
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap)
	{
		// Nothing happens for an empty name or a null map, or while a save of the same name is
		// still running. The map is registered under the name before the saver starts, which puts
		// it where getCacheMap finds it.
		if (fileName != null && fileName.length() > 0 && cacheMap != null)
		{
			if (!fileName.equals(savingFileName))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(fileName, cacheMap);
				intent.putExtra("com.renlavik.radioetnoromania.extra.FILENAME", fileName);
				savingFileName = fileName;
				// Recorded before the start so that the SAVED reply can set lastSaveTime to this
				// moment; changes made during the save then still count as unsaved.
				savingStartTime = System.currentTimeMillis();
				// Started as a foreground service, which the platform requires from Android 8 when
				// a service is started while the app may be in the background.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Saves whichever map is current under the given name; an empty name or a null cache makes
	 * startSaver do nothing.
	 */
	private void saveCache(String fileName)
	{
		startSaver(fileName, cache);
	}

	/**
	 * The set is created on first use and a key that is already in it is not added twice.
	 */
	private void addPending(String itemKey)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(itemKey);
	}

	/**
	 * The set is dropped back to null once it is empty, matching the null-means-empty rule used by
	 * isPending.
	 */
	private void removePending(String itemKey)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(itemKey);
			if (pendingDownloads.isEmpty())
			{
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Example: two downloads raise the counter to 2; the first reply lowers it to 1 and the
	 * service stays in the foreground; the second lowers it to 0, which saves a changed map and
	 * removes the notification with stopForeground(true).
	 */
	private void releaseDownloadSlot()
	{
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	private boolean isChangedSinceSave()
	{
		// Strictly greater: a change stamped at the same millisecond as the save start counts as
		// saved.
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged()
	{
		if (isChangedSinceSave())
		{
			long now = System.currentTimeMillis();
			// Saves under currentFileName; while that is still empty, startSaver ignores the call.
			saveCache(currentFileName);
		}
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The channel id matches the channel created in onCreate. setOnlyAlertOnce keeps later
			// progress updates from alerting again, and setOngoing keeps the user from swiping it
			// away.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			// The flag is stored under "notfound_" plus the file name in preferences named after
			// this class; requestLoad reads the same key and skips any file with it set. apply
			// writes the change asynchronously.
			SharedPreferences pref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	// endregion

	// region protected methods

	AudioCacheMap cache = new AudioCacheMap(cacheListener);

	/**
	 * cache is built before this field is initialised, so onCreate attaches this listener
	 * afterwards. Each status change stamps lastChangeTime, broadcasts STATUS_CHANGE with the item
	 * key and state name, then forwards to externalListener.
	 */
	private CacheLoader.CacheStatusListener statusListener = new CacheLoader.CacheStatusListener()
    {
		@Override
		public final void onStatusChanged(final String key, final CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastCacheStatusChanged(key, state);
      	  	if (externalListener != null)
			{
				externalListener.onStatusChanged(key, state);
      	  	}
		}
    };

	public final void setItemStatus(String key, CacheItem.CacheState state)
	{
		// Setters delegate to the current map and do nothing once onDestroy has nulled cache.
		if (cache != null)
		{
			cache.setState(key, state);
		}
	}

	public final void setItemFlag(String key, boolean flag)
	{
		if (cache != null)
		{
			cache.setFlag(key, flag);
		}
	}

	public final void setItemSize(String key, int size)
	{
		if (cache != null)
		{
			cache.setSize(key, size);
		}
	}

	/**
	 * loads another cache map file to be merged into the current cache and then deleted,
	 * unless the file was already marked as not found
	 * @param fileName		filename to be loaded
	 */
	@Override
	public final void requestLoad(String fileName)
	{
		// Files flagged as not found, by an earlier merge or a missing file, are skipped, as is
		// the current file. The loader is started with MERGE_AND_DELETE, so the LOADED reply
		// merges the current map into the loaded one instead of switching to it. loadingFileName
		// is not set here, so a merge load does not block loadFile.
		if (fileName.length() > 0)
		{
			boolean notFound = false;
			if (fileName.length() > 0)
			{
				SharedPreferences pref = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
				if (pref != null)
				{
					notFound = pref.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notFound)
			{
				if (!fileName.equals(currentFileName))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.renlavik.radioetnoromania.extra.FILENAME", fileName);
					intent.putExtra("com.renlavik.radioetnoromania.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * switches to another cache map
	 * @param fileName		filename of cache map
	 */
	@Override
	public final void switchCache(String fileName)
	{
		// Four cases. The same name does nothing. With no current name, the target is adopted and
		// the unnamed map's items are merged into it. Otherwise the current map is registered and
		// saved under its old name before switching without a merge. A null cache switches without
		// a merge. Example: items downloaded before any switch, then switchCache("a"), end up in
		// map "a".
		if (fileName.length() > 0)
		{
			if (cache != null)
			{
				if (!fileName.equals(currentFileName))
				{
					if (currentFileName == null || currentFileName.length() <= 0)
					{
						setCurrentCache(fileName, true);
					}
					else
					{
						// save the previous cache map before switching to the other one
						registerCache(currentFileName, cache);
						saveCache(currentFileName);

						setCurrentCache(fileName, false);
					}
				}
			}
			else
			{
				setCurrentCache(fileName, false);
			}
		}
	}

	@Override
	public final boolean downloadItem(String key)
	{
		// A plain download: an existing file is kept, no autoplay and no completion intent.
		return download(key, false, false, null);
	}

	/**
	 * @param key			uri of item
	 * @param overwrite		if true, always download it; if false, an item that is already
	 *                      cached on disk is not downloaded again
	 * @param autoplay		if true, it will automatically start playing as soon as downloaded
	 * @param completeIntent an intent that is sent on complete when autplay is true
	 * @return				true if the item is pending, already cached or queued for download
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent completeIntent)
	{
		boolean ok = true;
		// A key already in flight returns true before the counter is raised, so repeated requests
		// for it add no slot.
		if (isPending(key))
		{
			return ok;
		}

		Notification notification = getNotificationBuilder().setContentText("").build();
		// The counter and the foreground notification are raised before any check below. The
		// DOWNLOADED, CANCELLED and ERROR handlers and the updater handlers lower them again; a
		// request that starts no download lowers them here.
		activeDownloads++;
		// Re-posting under the same id keeps one notification however many downloads are running.
		startForeground(R.id.audio_download_notification, notification);

		if (cache != null)
		{
			if (key != null && key.length() > 0)
			{
				// if item is downloaded and file is on disk

				if (!overwrite && cache.isCached(key))
				{
					String cachePath = cache.getPath(key);
					if (new File(cachePath).exists())
					{
						// mark as ready so that the status listeners are notified

						cache.setState(key, CacheState.READY);
						broadcastAlreadyCached(key, cachePath);

						releaseDownloadSlot();
						return ok;
					}
				}

				// When CacheSettings.isAllowed returns false the request fails and the slot is
				// released at the end.
				if (CacheSettings.isAllowed())
				{
					// The item is marked QUEUED and given a new path inside the map directory,
					// which mkdirs creates if it is missing.
					cache.setState(key, CacheState.QUEUED);
					File dir = new File(cache.getDirectory());
					dir.mkdirs();
					String downloadPath = cache.createPath(key);
					cache.setPath(key, downloadPath);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", key);
					intent.putExtra("com.renlavik.radioetnoromania.extra.TO_PATH", cache.getPath(key));
					intent.putExtra("com.renlavik.radioetnoromania.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", autoplay);
					// Replies carry this name back, which lets the receiver tell whether they
					// still belong to the current map after a switch.
					intent.putExtra("com.renlavik.radioetnoromania.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.renlavik.radioetnoromania.extra.TIMESTAMP", System.currentTimeMillis());
					if (completeIntent != null)
						intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", completeIntent);

					// The overwrite argument only decides the skip above; the downloader is always
					// sent false here.
					intent.putExtra("com.renlavik.radioetnoromania.extra.OVERWRITE", false);

					ArrayList<String> textMimeTypes = new ArrayList<String>();
					textMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.renlavik.radioetnoromania.extra.UNACCEPTABLE_MIME_TYPES", textMimeTypes);

					startService(intent);
					// Marked pending right after the start; the DOWNLOADING reply adds the key
					// again, which the set ignores.
					addPending(key);
				}
				else
				{
					ok = false;
				}
			}
			else
			{
				ok = false;
			}
		}
		else
		{
			ok = false;
		}

		// Every path that did not start a download or return early gives back the slot taken at
		// the top.
		if (!ok)
		{
			releaseDownloadSlot();
		}
		return ok;
	}

	/**
	 * marks item as invalid by deleting file from disk
	 * @param key		item key
	 * @return		returns true if the item is cached and could be handled
	 */
	public final boolean deleteItem(final String key)
	{
		// Returns false when there is no cache, the key is empty, the setting forbids it or the
		// item is not cached. A cached item with an empty path returns true without any change.
		// The true result does not wait for the file deletion.
		boolean ok = true;
		if (cache != null)
		{
			if (key != null && key.length() > 0)
			{
				if (CacheSettings.isAllowed())
				{
					if (cache.isCached(key))
					{
						final String path = cache.getPath(key);
						if (path != null && path.length() > 0)
						{
							if (new File(path).exists())
							{
								// The callback runs after the background delete and reads the
								// cache field at that time, so it updates whichever map is current
								// when it finishes.
								new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
								{
									@Override
									public final void onResult(boolean success)
									{
										if (success)
										{
											cache.setFlag(key, false);
											cache.setState(key, CacheState.READY);
											broadcastDeleted(key, path);
										}
										else
										{
											broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
										}
									}
								}).execute(path);
							}
							else
							{
								// A cached item whose file is already gone is simply reset to
								// unflagged and READY, with no DELETED broadcast.
								cache.setFlag(key, false);
								cache.setState(key, CacheState.READY);
							}
						}
					}
					else
					{
						ok = false;
					}
				}
				else
				{
					ok = false;
				}
			}
			else
			{
				ok = false;
			}
		}
		else
		{
			ok = false;
		}

		return ok;
	}

	// just delegated methods

	public final boolean isCached(String key)
	{
		// These lookups answer false, an empty item or an empty path once cache has been nulled by
		// onDestroy.
		boolean ok = false;
		if (cache != null)
		{
			ok = cache.isCached(key);
		}
		return ok;
	}

	public final boolean isDownloaded(String key)
	{
		boolean ok = false;
		if (cache != null)
		{
			ok = cache.isDownloaded(key);
		}
		return ok;
	}

	public final CacheItem getItem(String key)
	{
		CacheItem item = null;
		if (cache != null)
		{
			item = cache.getItem(key);
		}
		else
		{
			item = CacheItem.empty();
		}
		return item;
	}

	public final String getItemPath(String key)
	{
		String path = "";
		if (cache != null)
		{
			path = cache.getPath(key);
		}
		return path;
	}

	/**
     * stops downloading a file that is queued or being downloaded
	 * @param key		uri of file being downloaded
	 */
	@Override
	public final void cancelDownload(String key)
	{
		// Only QUEUED or DOWNLOADING items are cancelled. The counter is not lowered here but when
		// the downloader answers CANCELLED.
		if (cache != null)
		{
			if (key != null && key.length() > 0)
			{
				CacheState state = cache.getState(key);
				if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
				{
					Intent intent = new Intent("com.renlavik.radioetnoromania.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", key);
					intent.putExtra("com.renlavik.radioetnoromania.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.renlavik.radioetnoromania.extra.AUDIO_CACHE_FILENAME", currentFileName);
					startService(intent);
				}
			}
		}
	}


	// endregion

	// region private classes and broadcast signals

	/**
	 * receives notifications from the FileDownloader when a file has finished downloading or error
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
			// The if statements for DOWNLOADING and DOWNLOADED are separate checks, while the
			// later actions form an else-if chain; since an intent has one action, exactly one
			// branch at most applies.
			String action = intent.getAction();

			boolean isDownloadingToCurrentCache = false;
			String applyingFileName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.AUDIO_CACHE_FILENAME");
			// A reply belongs to the current map when its cache file name matches currentFileName.
			// Otherwise it is still applied to the current map when that map reports the key as
			// downloaded. cache is not null here because onDestroy unregisters this receiver
			// before it nulls cache.
			if (applyingFileName != null && applyingFileName.equals(currentFileName))
			{
				isDownloadingToCurrentCache = true;
			}

			if ("com.renlavik.radioetnoromania.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// adauga in Pending

				String fromUri = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isDownloadingToCurrentCache || cache.isDownloaded(fromUri))
					{
						String path = intent.getStringExtra("com.renlavik.radioetnoromania.extra.TO_PATH");

						cache.setState(fromUri, CacheState.DOWNLOADING);
						addPending(fromUri);

						broadcastDownloading(fromUri, path);
					}
				}
			}
			if ("com.renlavik.radioetnoromania.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// when the counter reaches 0, the service leaves the foreground and the notification goes away

				String fromUri = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isDownloadingToCurrentCache || cache.isDownloaded(fromUri))
					{
						String path = intent.getStringExtra("com.renlavik.radioetnoromania.extra.TO_PATH");

						// The flag is set before the state so that listeners reacting to
						// DOWNLOADED already see the item flagged.
						cache.setFlag(fromUri, true);
						cache.setState(fromUri, CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false))
						{
							PendingIntent autoplay = intent.getParcelableExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT");
							if (autoplay != null)
							{
								try
								{
									// A PendingIntent cancelled by its creator throws
									// CanceledException; that is swallowed and only the autoplay
									// is lost.
									autoplay.send();
								}
								catch (PendingIntent.CanceledException ex)
								{}
							}
						}

						// Computed before the key leaves the pending set. The counter is lowered
						// when the reply is for the current map or the key was started here.
						// Example: download under "a", switch to "b", DOWNLOADED arrives: not
						// current, but still pending, so the slot is released.
						boolean updateDownloadCounter = isDownloadingToCurrentCache | isPending(fromUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, path);
						if (updateDownloadCounter)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// if the downloaded file doesn't correspond to the current cache:
					if (!isDownloadingToCurrentCache)
					{
						String path = intent.getStringExtra("com.renlavik.radioetnoromania.extra.TO_PATH");
						if (applyingFileName != null && !applyingFileName.isEmpty())
						{
							if (fromUri != null && !fromUri.isEmpty())
							{
								if (path != null && !path.isEmpty())
								{
									// If the branch above did not run, the key may still be
									// pending, and the updater's SAVED reply is what releases its
									// slot. If the branch did run, the key has already left the
									// set, so that reply only broadcasts.
									Intent downloaderIntent = new Intent("com.renlavik.radioetnoromania.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
									{
										downloaderIntent.putExtras(intent.getExtras());
									}
									downloaderIntent.putExtra("com.renlavik.radioetnoromania.extra.AUDIO_CACHE_FILENAME", applyingFileName);
									downloaderIntent.putExtra("com.renlavik.radioetnoromania.extra.KEY", fromUri);
									downloaderIntent.putExtra("com.renlavik.radioetnoromania.extra.PATH", path);
									ContextCompat.startForegroundService(AudioCacheService.this, downloaderIntent);
								}
							}
						}
					}
				}

			}
			else if ("com.renlavik.radioetnoromania.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// if the file is aplying to the active cache and not enqueued to another cache; this can happen when the progress changes when we switch cache:
				String key = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (isDownloadingToCurrentCache || cache.isDownloaded(key))
					{
						// Progress is shown only for replies that belong to the current map.
						// Missing extras default to 0.
						long bytesRead = intent.getLongExtra("com.renlavik.radioetnoromania.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.renlavik.radioetnoromania.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.renlavik.radioetnoromania.extra.TO_PATH");
						String fileName = "";

						if (path != null)
						{
							fileName = path;
							// keep the part after the last / or, failing that, the last \
							int slashIndex = fileName.lastIndexOf('/');
							if (slashIndex < 0)
							{
								slashIndex = fileName.lastIndexOf('\\');
							}
							if (slashIndex >= 0)
							{
								fileName = fileName.substring(slashIndex + 1);
							}
						}

						Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)bytesRead, false).build();
						// Notifying under the foreground id updates the foreground notification in
						// place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.renlavik.radioetnoromania.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isDownloadingToCurrentCache || cache.isDownloaded(fromUri))
					{
						// A cancel for the current map sets CANCELLED and releases the slot by the
						// same rule as DOWNLOADED; nothing is broadcast.
						cache.setState(fromUri, CacheState.CANCELLED);
						boolean updateDownloadCounter = isDownloadingToCurrentCache | isPending(fromUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						if (updateDownloadCounter)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					else if (isPending(fromUri))
					{
						// A cancel for another map touches no map state but still frees the slot
						// when the key was started here.
						removePending(fromUri);
						releaseDownloadSlot();
					}
				}
			}
			else if ("com.renlavik.radioetnoromania.FileDownloader.broadcast.ERROR".equals(action))
			{
				// nu s-a descarcat

				String fromUri = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isDownloadingToCurrentCache || cache.isDownloaded(fromUri))
					{
						// An ERROR for the current map sets the state, reports the error and
						// releases the slot by the same rule as DOWNLOADED.
						cache.setState(fromUri, CacheState.ERROR);

						String message = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							// The downloader's message goes into the FILE extra and no
							// ERROR_MESSAGE is set, unlike broadcastErrorMessage.
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.renlavik.radioetnoromania.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.renlavik.radioetnoromania.extra.FILE", message);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}

						boolean updateDownloadCounter = isDownloadingToCurrentCache | isPending(fromUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						if (updateDownloadCounter)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					else if (isPending(fromUri))
					{
						removePending(fromUri);
						releaseDownloadSlot();
					}
				}
			}
		}
	}

    /**
     * receives the results of the AudioCacheSaver service
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
    	/**
    	 * Only replies whose FILENAME matches savingFileName are handled, so replies for an
    	 * earlier save are ignored. Each outcome clears savingFileName and then starts the queued
    	 * load, if any.
    	 */
    	@Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.renlavik.radioetnoromania.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                	// Only a successful save moves lastSaveTime; after CANCELLED or ERROR the map
                	// still counts as changed and is saved again at the next release or destroy.
                	lastSaveTime = savingStartTime;
					broadcastSaved(fileName);

					savingFileName = "";

					// if it is requested to load right after the save:
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						// loadFile already clears the name when it starts it; this clear also
						// covers the case where loadFile skipped it because the same file was
						// already loading.
						queuedFileName = "";
                	}
                }
            }
            if ("com.renlavik.radioetnoromania.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
					broadcastCancelled(fileName);
					savingFileName = "";

					// if it is requested to load right after the save:
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
                }
            }
            if ("com.renlavik.radioetnoromania.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
					broadcastError();
					savingFileName = "";

					// if it is requested to load right after the save:
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
                }
            }
        }
    }

  	public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Loader replies arrive in two kinds: MERGE_AND_DELETE replies from requestLoad, and
			// plain replies from loadFile.
			String action = intent.getAction();

			if ("com.renlavik.radioetnoromania.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					if (intent.getBooleanExtra("com.renlavik.radioetnoromania.extra.MERGE_AND_DELETE", false))
					{
						boolean merged = false;
						if (fileName != null && fileName.length() > 0)
						{
							if (!fileName.equals(currentFileName))
							{
								// A merge takes place only when the loader left a map registered
								// under the name and the name is not the current one.
								AudioCacheMap newCache = getCacheMap(fileName);
								if (newCache != null)
								{
									if (newCache != null)
									{
										newCache.cacheRemovalListener = cacheListener;
										newCache.statusListener = statusListener;
										if (newCache != cache && cache != null)
										{
											newCache.mergeFrom(cache);
										}
										// The loaded map becomes the current one, holding the
										// merged entries, and is registered under the current file
										// name; currentFileName itself does not change.
										cache = newCache;
										registerCache(currentFileName, cache);
									}
									// the merged cache file is no longer needed
									File file = getFileStreamPath(fileName);
									String cachePath = file.getAbsolutePath();
									if (file.exists())
									{
										new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
										{
											@Override
											public final void onResult(boolean success)
											{
											}
										}).execute(cachePath);
									}
									// The merged file is flagged and removed from the registry, so
									// a later requestLoad for it does nothing.
									markNotFound(AudioCacheService.this, fileName);
									if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
									{
										cacheRegistry.remove(fileName);
									}
									merged = true;
								}
							}
						}
						if (merged)
						{
							// Stamped so that the merged map counts as changed and is saved at the
							// next release or destroy.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}

					}
					else
					{
						// A plain load is applied only if its file is still current.
						// setCurrentCache then finds the registered map and, when that is a
						// different object from cache, merges the current entries into it.
						if (fileName.equals(currentFileName))
						{
							setCurrentCache(fileName, true);

							// just in case it was requested before it is loaded:
							if (fileName.equals(queuedFileName))
							{
								queuedFileName = "";
							}

							// the loaded map was merged with the current one, so it counts as changed
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(fileName);

							loadingFileName = "";
						}
						else if (fileName.equals(loadingFileName))
						{
							// A load for a file that is no longer current is dropped; only the
							// loading mark is cleared and nothing is broadcast.
							loadingFileName = "";
						}
					}
				}
			}
			if ("com.renlavik.radioetnoromania.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FILENAME");
				// For merge requests the missing file is flagged so requestLoad will not try it
				// again; for plain loads an error is reported only when it matches the running
				// load.
				if (intent.getBooleanExtra("com.renlavik.radioetnoromania.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			if ("com.renlavik.radioetnoromania.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);

					loadingFileName = "";
				}
			}
			if ("com.renlavik.radioetnoromania.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FILENAME");
				// Errors from merge loads are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.renlavik.radioetnoromania.extra.MERGE_AND_DELETE", false))
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
    }

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Updater replies refer to maps other than the current one. The SAVED reply always
			// broadcasts DOWNLOADED and sends any autoplay intent. CANCELLED and ERROR broadcast
			// nothing. Each of the three releases a slot only when the key is still pending, which
			// stops a slot from being released twice for one download.
			String action = intent.getAction();

			if ("com.renlavik.radioetnoromania.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.renlavik.radioetnoromania.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.renlavik.radioetnoromania.extra.PATH");
					if (intent.getBooleanExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false))
					{
						PendingIntent autoplay = intent.getParcelableExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT");
						if (autoplay != null)
						{
							try
							{
								autoplay.send();
							}
							catch (PendingIntent.CanceledException ex)
							{}
						}
					}

					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			if ("com.renlavik.radioetnoromania.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.renlavik.radioetnoromania.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.renlavik.radioetnoromania.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.renlavik.radioetnoromania.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
    }

	/**
	 * statusListener passes the item key here, which is sent as the FILE extra next to the state
	 * name.
	 */
	final void broadcastCacheStatusChanged(String fileName, CacheItem.CacheState state)
	{
		Intent intent = new Intent();
		intent.setAction("com.renlavik.radioetnoromania.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioetnoromania.extra.STATUS", state.name());
		intent.putExtra("com.renlavik.radioetnoromania.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.renlavik.radioetnoromania.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioetnoromania.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.renlavik.radioetnoromania.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioetnoromania.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.renlavik.radioetnoromania.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioetnoromania.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error: FILE is sent empty and no ERROR_MESSAGE is set.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.renlavik.radioetnoromania.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioetnoromania.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Used for deletion failures; FILE carries the item key and ERROR_MESSAGE the readable text.
	 */
	final void broadcastErrorMessage(String fileName, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.renlavik.radioetnoromania.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.renlavik.radioetnoromania.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The download broadcasts each send the item key as FROM_URI and its file path as TO_PATH,
	 * differing only in the action.
	 */
	final void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.renlavik.radioetnoromania.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", fromUri);
		intent.putExtra("com.renlavik.radioetnoromania.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.renlavik.radioetnoromania.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", fromUri);
		intent.putExtra("com.renlavik.radioetnoromania.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastAlreadyCached(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.renlavik.radioetnoromania.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", fromUri);
		intent.putExtra("com.renlavik.radioetnoromania.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.renlavik.radioetnoromania.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", fromUri);
		intent.putExtra("com.renlavik.radioetnoromania.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final boolean isPending(String key)
	{
		// False for a null key or while the set is null, which by the removal rule means nothing
		// is pending.
		boolean ok = false;
		if (pendingDownloads != null)
		{
			if (key != null)
			{
				if (pendingDownloads.contains(key))
				{
					ok = true;
				}
			}
		}
		return ok;
	}

	// endregion

	// region ciclu de viata

	/**
	 * creates the notification channel and registers the receivers for the downloader,
	 * saver, loader and updater services
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Sets the static directory used by every map to an "audio" folder inside the app cache
		// directory.
		AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8. This one is low importance, hidden on
		// the lock screen and has no badge, lights or vibration. Its id matches the one used by
		// getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// replace a missing or shared empty map with a new one
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(cacheListener);
		}
		// Attached here because the field initialiser of cache runs before statusListener is
		// assigned.
		cache.statusListener = statusListener;

		// LocalBroadcastManager only delivers broadcasts sent within this process through the same
		// manager. Each helper's result actions get their own receiver.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.renlavik.radioetnoromania.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.renlavik.radioetnoromania.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.renlavik.radioetnoromania.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.renlavik.radioetnoromania.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.renlavik.radioetnoromania.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.renlavik.radioetnoromania.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.renlavik.radioetnoromania.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.renlavik.radioetnoromania.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.renlavik.radioetnoromania.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.renlavik.radioetnoromania.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.renlavik.radioetnoromania.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the platform call onRebind instead of onBind when clients bind
		// again.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// give to the bound client the current service
		return new ServiceBinder<>(this);
	}

	/**
	 * Receivers are unregistered first, so no reply can touch cache after it is nulled below. The
	 * save request comes before cache is nulled because saveCache reads it, but its reply will not
	 * be received by this instance.
	 */
	@Override
	public void onDestroy()
	{
		// receivers
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();

		if (cache != null)
		{
			// The listeners are detached so that the map, which may still be in the static
			// registry, no longer calls back into this destroyed service.
			cache.statusListener = null;
			cache.cacheRemovalListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall back to the current file
		// when no name is given. SAVE_CACHE with ONLY_IF_CHANGED saves only when a change came
		// after the last save start. DOWNLOAD takes the same counting and foreground path as a
		// bound call.
		if (action.equals("com.renlavik.radioetnoromania.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.renlavik.radioetnoromania.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0)
				{
					fileName = currentFileName;
				}
			}
			if (!intent.getBooleanExtra("com.renlavik.radioetnoromania.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
			{
				saveCache(fileName);
			}
		}
		else if (action.equals("com.renlavik.radioetnoromania.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0)
				{
					fileName = currentFileName;
				}
			}
			loadFile(fileName);
		}
		else if (action.equals("com.renlavik.radioetnoromania.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD"))
		{
			download(intent.getStringExtra("com.renlavik.radioetnoromania.extra.FROM_URI"),
					intent.getBooleanExtra("com.renlavik.radioetnoromania.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false),
					(PendingIntent)intent.getParcelableExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.renlavik.radioetnoromania.AudioCache.action.DELETE"))
		{
			deleteItem(intent.getStringExtra("com.renlavik.radioetnoromania.extra.FROM_URI"));
		}

		// START_NOT_STICKY: if the process is killed, the platform does not restart the service
		// until another start request arrives.
		return START_NOT_STICKY;
	}

	// endregion
}
