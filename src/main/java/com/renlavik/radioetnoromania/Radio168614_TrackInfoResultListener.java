/*
 * Relays a metadata fetch for one item back to the activity: a result goes to showTrackInfo
 * together with that item, while some errors only store their text.
 */
package com.renlavik.radioetnoromania;

final class Radio168614_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Radio168614 radio;
	final AudioItem item;

	Radio168614_TrackInfoResultListener(Radio168614 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		this.radio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String text, int code) {
		// Only these error codes keep the received content
		if ((code != -3) && (code != -1))
			return;
		this.radio.lastBadHtml = text;
	}
}
