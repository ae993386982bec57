package com.renlavik.radioetnoromania;

/**
 * Forwards track info results for one audio item to the activity.
 */
final class Radio168615$15 implements MetadataFetchTask.ResultListener
{
	final Radio168615 this$0;
	final AudioItem val$item;
	
	Radio168615$15(Radio168615 radio168615, AudioItem audioitem)
	{
		this.this$0 = radio168615;
		this.val$item = audioitem;
	}

	@Override
	public final void onResult(AudioResult trackinfo2)
	{
		this.this$0.showTrackInfo(this.val$item, trackinfo2);
	}

	@Override
	public final void onError(String s, int errorcode)
	{
		// Only error codes -3 and -1 keep the returned text. Any other error is dropped.
		if (errorcode == -3 || errorcode == -1)
		{
			this.this$0.lastBadHtml = s;
		}	
	}
}
