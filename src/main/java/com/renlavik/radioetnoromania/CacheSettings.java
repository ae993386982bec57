package com.renlavik.radioetnoromania;

/**
 * The switches of the audio cache: the cache is on, and queued items are downloaded.
 */
public final class CacheSettings
{
	private CacheSettings()
	{
	}

	/**
	 * @return	true when items may be downloaded into the cache or deleted from it
	 */
	public static boolean isAllowed()
	{
		return true;
	}

	/**
	 * @return	true when the files of cached items are used
	 */
	public static boolean isCacheEnabled()
	{
		return true;
	}

	/**
	 * @return	true when queued items are downloaded
	 */
	public static boolean isAutoDownloadEnabled()
	{
		return true;
	}
}
