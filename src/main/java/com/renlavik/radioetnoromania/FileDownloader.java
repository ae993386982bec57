package com.renlavik.radioetnoromania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the file at FROM_URI over HTTP to TO_PATH, one request at a time, and reports by local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the request's extras.
 * The bytes go to a ".part" file first, so a failed or cancelled download leaves no file behind.
 * A CANCEL request stops the download of its address, whether it is running or still waiting.
 */
public class FileDownloader extends IntentService
{
	/**
	 * progress is reported every time this many more bytes have arrived
	 */
	private static final int PROGRESS_STEP = 64 * 1024;

	private final Set<String> waiting = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel is noted here, on the main thread, so that it reaches a download that is
		// running or waiting; the worker then finds it among the cancelled addresses.
		String key = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FROM_URI");
		if ("com.renlavik.radioetnoromania.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			synchronized (waiting)
			{
				if (waiting.contains(key))
				{
					cancelled.add(key);
				}
			}
		}
		else
		{
			waiting.add(key);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ("com.renlavik.radioetnoromania.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			return;
		}
		String key = intent.getStringExtra("com.renlavik.radioetnoromania.extra.FROM_URI");
		File target = new File(intent.getStringExtra("com.renlavik.radioetnoromania.extra.TO_PATH"));
		File part = new File(target.getPath() + ".part");
		try
		{
			// A file that is already there is kept unless the request allows overwriting it.
			if (!target.exists() || intent.getBooleanExtra("com.renlavik.radioetnoromania.extra.OVERWRITE", false))
			{
				download(intent, key, part);
				if (cancelled.contains(key))
				{
					part.delete();
					send(report("com.renlavik.radioetnoromania.FileDownloader.broadcast.CANCELLED", intent));
					return;
				}
				if (!part.renameTo(target))
				{
					throw new IOException();
				}
			}
			send(report("com.renlavik.radioetnoromania.FileDownloader.broadcast.DOWNLOADED", intent));
		}
		catch (IOException e)
		{
			part.delete();
			Intent error = report("com.renlavik.radioetnoromania.FileDownloader.broadcast.ERROR", intent);
			error.putExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, key));
			send(error);
		}
		finally
		{
			synchronized (waiting)
			{
				waiting.remove(key);
				cancelled.remove(key);
			}
		}
	}

	/**
	 * copies the reply to the request into the file, until it ends or the download is cancelled
	 */
	private void download(Intent intent, String key, File file) throws IOException
	{
		if (cancelled.contains(key))
		{
			return;
		}
		send(report("com.renlavik.radioetnoromania.FileDownloader.broadcast.DOWNLOADING", intent));

		HttpURLConnection connection = (HttpURLConnection)new URL(key).openConnection();
		try
		{
			connection.setRequestProperty("Accept", intent.getStringExtra("com.renlavik.radioetnoromania.extra.ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException();
			}
			// A reply of a refused type, such as an HTML page in place of the audio, is an error.
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.renlavik.radioetnoromania.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim()))
			{
				throw new IOException();
			}

			long total = connection.getContentLength();
			long done = 0;
			long reported = 0;
			byte[] buffer = new byte[8192];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				for (int n; !cancelled.contains(key) && (n = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, n);
					done += n;
					if (done - reported >= PROGRESS_STEP)
					{
						reported = done;
						Intent progress = report("com.renlavik.radioetnoromania.FileDownloader.broadcast.PROGRESS", intent);
						progress.putExtra("com.renlavik.radioetnoromania.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.renlavik.radioetnoromania.extra.TOTAL_BYTES", total);
						send(progress);
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static Intent report(String action, Intent request)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
