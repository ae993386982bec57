/*
 * Hands a finished metadata fetch for one item to the radio's showTrackInfo, and keeps the error
 * text for codes -1 and -3.
 */
package com.renlavik.radioetnoromania;

final class Radio168613_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Radio168613 radio;
	final AudioItem item;

	Radio168613_TrackInfoResultListener(Radio168613 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
	}

	@Override
	public final void onResult(AudioResult metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String text, int code) {
		// Any other error code is ignored and leaves lastBadHtml as it was.
		switch (code) {
		case -3: 
		case -1: 
			radio.lastBadHtml = text;
			break;
		}

	}
}
