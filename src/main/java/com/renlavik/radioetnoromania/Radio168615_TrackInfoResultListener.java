/*
 * Passes a metadata fetch's outcome for one track back to the Radio168615 screen, pairing the
 * result with the item it was fetched for.
 */
package com.renlavik.radioetnoromania;

final class Radio168615_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
	final Radio168615 activity;
	final AudioItem item;
	
	Radio168615_TrackInfoResultListener(Radio168615 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result)
	{
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String text, int errorCode)
	{
		// Other error codes are dropped, leaving lastBadHtml as it was.
		if (errorCode == -3 || errorCode == -1)
		{
			this.activity.lastBadHtml = text;
		}	
	}
}
