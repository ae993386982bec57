package com.renlavik.radioetnoromania;

/**
 * Listens for metadata results for an audio item and hands them to the activity
 */
final class TrackResultListener implements MetadataFetchTask.ResultListener {
	private final Radio168622 radio;
	private final AudioItem item;

	TrackResultListener(Radio168622 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String s, int extra) {
		// Only codes -3 and -1 keep the reported value
		switch (extra) {
			case -3:
			case -1:
				radio.metadataError = s;
		}
	}
}
