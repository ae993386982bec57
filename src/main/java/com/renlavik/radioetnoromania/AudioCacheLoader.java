package com.renlavik.radioetnoromania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache map of the app's file FILENAME and registers it under that name with
 * AudioCacheService, which takes it from there on the LOADED broadcast. The broadcasts (LOADED,
 * FILE_NOT_FOUND, ERROR) carry the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FILENAME");
		String action = "com.renlavik.radioetnoromania.AudioCacheLoader.broadcast.LOADED";
		if (!getFileStreamPath(fileName).exists())
		{
			action = "com.renlavik.radioetnoromania.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		else
		{
			try
			{
				AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
			}
			catch (IOException | ClassNotFoundException | ClassCastException e)
			{
				action = "com.renlavik.radioetnoromania.AudioCacheLoader.broadcast.ERROR";
			}
		}
		Intent report = new Intent(action);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
