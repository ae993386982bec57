/*
 * Passes a fetched result to outer.showTrackInfo together with the item. On errors it keeps the
 * HTML only for error types -1 and -3.
 */
package com.renlavik.radioetnoromania;

final class Radio72274_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	
	final Radio72274 outer;
	final AudioItem item;

	Radio72274_TrackInfoResultListener(Radio72274 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorType) {
		switch (errorType) {
		case -1:
		case -3: 
			outer.lastBadHtml = html;
			break;
		}
	}
}
