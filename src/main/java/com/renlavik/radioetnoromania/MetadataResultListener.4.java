package com.renlavik.radioetnoromania;

/**
 * Forwards fetched metadata to the track info dialog, and keeps the text of the result in
 * lastBadHtml for status codes -3 and -1.
 */
final class MetadataResultListener implements MetadataFetcher.ResultListener {
    final Radio72270 radio;
    final AudioItem item;

    MetadataResultListener(Radio72270 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
	Radio72270.showTrackInfoDialog(radio, item, result);
    }

    @Override
    public final void onStatus(String resultTitleOrError, int trackId) {
	// Every other code is ignored.
	switch (trackId) {
	    case -3:
	    case -1:
		radio.lastBadHtml = resultTitleOrError;
		break;
	}
    }
}
