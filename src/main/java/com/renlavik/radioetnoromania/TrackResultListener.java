package com.renlavik.radioetnoromania;

/**
 * Forwards a fetcher result to the activity so it can show the track info for this item.
 */
final class TrackResultListener implements TrackInfoFetcher.ResultListener
{
	TrackResultListener(Radio142480 instance, AudioItem item) {
		outer = instance;
		this.item = item;
	}
	@Override public final void onResult(TrackInfo2 trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}
	@Override public final void onError(String reason, int errCode) {
		switch (errCode)
		{
			// Only these error codes keep the reason as the last bad HTML; all others are ignored.
			case -3 :
			case -1 :
				outer.lastBadHtml = reason;
				break;
			default :
		}
	}
	private final Radio142480 outer;
	private final AudioItem item;
}
