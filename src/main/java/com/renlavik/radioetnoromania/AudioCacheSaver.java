package com.renlavik.radioetnoromania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to the app's file of that
 * name, and reports SAVED or ERROR by a local broadcast that carries the request's extras. It is
 * started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.status_saving_cache)).build());

		String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String action = "com.renlavik.radioetnoromania.AudioCacheSaver.broadcast.ERROR";
		try
		{
			if (map != null)
			{
				map.write(this, fileName);
				action = "com.renlavik.radioetnoromania.AudioCacheSaver.broadcast.SAVED";
			}
		}
		catch (IOException e)
		{
			// reported as ERROR
		}
		Intent report = new Intent(action);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);

		stopForeground(true);
	}
}
