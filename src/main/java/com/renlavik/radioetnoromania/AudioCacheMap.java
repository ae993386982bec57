package com.renlavik.radioetnoromania;

import android.content.Context;

import com.renlavik.radioetnoromania.CacheItem.CacheState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache map: the CacheItem of each key (the address of the audio), whose file lies in
 * the cache folder. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater write maps to and read
 * them from the app's files, on their worker threads, so the items are kept in a synchronized map.
 */
public class AudioCacheMap
{
	/**
	 * told when a cached item is removed, with whether its file was deleted
	 */
	public interface CacheRemovalListener
	{
		void onRemoved(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * the cache folder, set by AudioCacheService when it is created
	 */
	static String directory = "";

	private final Map<String, CacheItem> items = Collections.synchronizedMap(new HashMap<String, CacheItem>());

	public CacheRemovalListener cacheRemovalListener;
	public CacheLoader.CacheStatusListener statusListener;

	public AudioCacheMap(CacheRemovalListener listener)
	{
		cacheRemovalListener = listener;
	}

	public String getDirectory()
	{
		return directory;
	}

	/**
	 * @return	the path in the cache folder for the key: the key with each character that a file
	 * 			name cannot hold replaced by '_'
	 */
	public String createPath(String key)
	{
		return new File(directory, key.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
	}

	/**
	 * @return	the path of the file of the item under the key, or, for a name that is no key, of the
	 * 			file of that name in the cache folder; "" when there is no name
	 */
	public String getPath(String key)
	{
		CacheItem item = items.get(key);
		String name = item != null ? item.fileName : key;
		return name != null && name.length() > 0 ? new File(directory, name).getPath() : "";
	}

	public void setPath(String key, String path)
	{
		obtain(key).fileName = new File(path).getName();
	}

	public CacheItem getItem(String key)
	{
		return items.get(key);
	}

	/**
	 * @return	true when the map holds an item under the key
	 */
	public boolean isDownloaded(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * @return	true when the item's file is flagged as being in the cache
	 */
	public boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public CacheState getState(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheState.NONE;
	}

	public void setState(String key, CacheState state)
	{
		CacheItem item = obtain(key);
		if (item.state != state)
		{
			item.state = state;
			notifyStatus(key, state);
		}
	}

	public void setFlag(String key, boolean flag)
	{
		obtain(key).cached = flag;
	}

	public void setSize(String key, int size)
	{
		obtain(key).size = size;
	}

	/**
	 * takes in every item of the other map; where both hold a key, the other map's item stays
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> merged;
		synchronized (other.items)
		{
			merged = new HashMap<String, CacheItem>(other.items);
		}
		items.putAll(merged);
		for (Map.Entry<String, CacheItem> entry : merged.entrySet())
		{
			notifyStatus(entry.getKey(), entry.getValue().state);
		}
	}

	/**
	 * writes the items to the app's file of that name, through a temporary file, so that a reader
	 * never finds the file half written
	 */
	final void write(Context context, String fileName) throws IOException
	{
		File file = context.getFileStreamPath(fileName);
		File temp = new File(file.getPath() + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
		try
		{
			synchronized (items)
			{
				out.writeObject(new HashMap<String, CacheItem>(items));
			}
		}
		finally
		{
			out.close();
		}
		if (!temp.renameTo(file))
		{
			throw new IOException("cannot replace " + file);
		}
	}

	/**
	 * @return	a map with the items of the app's file of that name
	 */
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		FileInputStream fileIn = new FileInputStream(context.getFileStreamPath(fileName));
		try
		{
			ObjectInputStream in = new ObjectInputStream(fileIn);
			map.items.putAll((Map<String, CacheItem>)in.readObject());
		}
		finally
		{
			fileIn.close();
		}
		return map;
	}

	private CacheItem obtain(String key)
	{
		synchronized (items)
		{
			CacheItem item = items.get(key);
			if (item == null)
			{
				item = new CacheItem();
				items.put(key, item);
			}
			return item;
		}
	}

	private void notifyStatus(String key, CacheState state)
	{
		if (statusListener != null)
		{
			statusListener.onStatusChanged(key, state);
		}
	}
}
