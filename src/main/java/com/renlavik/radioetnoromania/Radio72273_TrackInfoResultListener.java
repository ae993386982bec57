/*
 * Passes a fetched result to the activity's showTrackInfo for the same item. On error codes -3 and
 * -1 it stores the returned html in lastBadHtml; any other code changes nothing.
 */
package com.renlavik.radioetnoromania;

final class Radio72273_TrackInfoResultListener
		implements MetadataFetchTask.ResultListener {

	@Override
	public final void onResult(AudioResult metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int error) {
		switch (error) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
		}
	}

	final Radio72273 outer;
	final AudioItem item;

	Radio72273_TrackInfoResultListener(Radio72273 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
}
