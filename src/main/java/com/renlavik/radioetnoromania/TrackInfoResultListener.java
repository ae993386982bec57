package com.renlavik.radioetnoromania;

final class TrackInfoResultListener implements ResultListener
{
	final Radio168608 radio;
	
	final AudioItem item;
	
	TrackInfoResultListener(Radio168608 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult result)
	{
		radio.displayTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		switch(errorCode)
		{
			// Only codes -3 and -1 keep the message; all other errors are ignored.
			case -3:
			case -1:
			{
				// The message is kept as the last bad HTML for later use.
				radio.lastBadHtml = message;
			}
		}
	}
}
