package com.renlavik.radioetnoromania;

import java.io.Serializable;

/**
 * An entry of the audio cache map: the name of its file in the cache folder, its state, whether
 * that file is in the cache, and the size recorded for it.
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, READY, ERROR, CANCELLED
	}

	public String fileName;
	public CacheState state = CacheState.NONE;
	public boolean cached;
	public int size;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
