package com.renlavik.radioetnoromania;

/**
 * What the audio cache offers its clients: switching to a cache map, merging another one into it,
 * and queueing or cancelling the download of an item.
 */
public interface CacheLoader
{
	/**
	 * told of every change of an item's state
	 */
	interface CacheStatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	void requestLoad(String fileName);

	void switchCache(String fileName);

	boolean downloadItem(String key);

	void cancelDownload(String key);
}
