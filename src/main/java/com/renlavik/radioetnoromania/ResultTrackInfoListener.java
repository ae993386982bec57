/*
 * Passes a metadata fetch result for one item to the radio screen, keeping the HTML only for data
 * sizes -1 and -3.
 */
package com.renlavik.radioetnoromania;

final class ResultTrackInfoListener implements MetadataFetchTask.ResultListener {

	final Radio72275 radio;
	final AudioItem item;

	ResultTrackInfoListener(final Radio72275 activity, final AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioResult trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String lastHtml, final int lastDataSize) {
		// Other error sizes leave lastBadHtml unchanged.
		if (lastDataSize == -3 || lastDataSize == -1) {
			radio.lastBadHtml = lastHtml;
		}
	}

}
