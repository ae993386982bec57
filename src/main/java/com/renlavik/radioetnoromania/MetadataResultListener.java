package com.renlavik.radioetnoromania;

/**
 * Passes metadata results on to the owner, keeping the failing HTML only for the two error codes
 * below.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener
{
    final AudioItem item;
    final Radio168609 owner;
    
    MetadataResultListener(Radio168609 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
	
	@Override
	public final void onSuccess(AudioResult audioResult)
	{
		owner.showTrackInfo(item, audioResult);
	}
	
	@Override
	public final void onError(String badHtml, int increment)
	{
        // Only codes -3 and -1 store the HTML; any other error code is ignored.
        if(increment == -3 || increment == -1) {
        	owner.lastBadHtml = badHtml;
		}
	}
}
