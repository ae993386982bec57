package com.renlavik.radioetnoromania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.renlavik.radioetnoromania.CacheItem.CacheState;

import java.io.IOException;

/**
 * Its one action, SET_DOWNLOADED: marks the item KEY, downloaded to PATH, as cached in the cache map
 * AUDIO_CACHE_FILENAME, which is not the current one (the registered map, else the map of the app's
 * file of that name, else a new one), and writes that map to its file. It reports SAVED or ERROR by
 * a local broadcast that carries the request's extras (AUTOPLAY and AUTOPLAY_INTENT among them). It
 * is started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.status_saving_cache)).build());

		String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.renlavik.radioetnoromania.extra.KEY");
		String action = "com.renlavik.radioetnoromania.AudioCacheUpdater.broadcast.SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null)
			{
				map = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
			}
			map.setPath(key, intent.getStringExtra("com.renlavik.radioetnoromania.extra.PATH"));
			map.setFlag(key, true);
			map.setState(key, CacheState.DOWNLOADED);
			map.write(this, fileName);
		}
		catch (IOException | ClassNotFoundException | ClassCastException e)
		{
			action = "com.renlavik.radioetnoromania.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent report = new Intent(action);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);

		stopForeground(true);
	}
}
