/*
 * Passes a metadata fetch's outcome for one track back to the Radio72277 screen, which shows the
 * result against that item.
 */
package com.renlavik.radioetnoromania;

final class Radio72277_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Radio72277 activity;
	final AudioItem item;

	Radio72277_TrackInfoResultListener(Radio72277 radio, AudioItem audioItem) {
		activity = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String text, int errorCode) {
		// Only error codes -3 and -1 keep the returned text.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		activity.lastBadHtml = text;
	}
}
