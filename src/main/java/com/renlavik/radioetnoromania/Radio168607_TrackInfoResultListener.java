/*
 * Forwards fetched metadata for an item to the host's showTrackInfo, and keeps the error HTML only
 * for some error modes.
 */
package com.renlavik.radioetnoromania;

final class Radio168607_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Radio168607 radio;
	final AudioItem item;

	Radio168607_TrackInfoResultListener(Radio168607 radioParam,
			AudioItem itemParam) {
		this.radio = radioParam;
		this.item = itemParam;
	}

	@Override
	public final void onResult(AudioResult metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int mode) {
		// Only modes -3 and -1 store the HTML in lastBad7Html. Errors of any other mode are
		// dropped without effect.
		if (mode == -3 ||
				mode == -1) {
			radio.lastBad7Html = html;
		}
	}
}
