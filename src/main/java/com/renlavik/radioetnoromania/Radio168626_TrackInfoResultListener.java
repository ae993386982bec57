/*
 * Passes a metadata fetch result for one AudioItem to the owner's showTrackInfo. On error codes -3
 * or -1 it stores the failing URL in lastBadHtml, and it ignores all other codes.
 */
package com.renlavik.radioetnoromania;

final class Radio168626_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	private final AudioItem item;
	private final Radio168626 owner;

	Radio168626_TrackInfoResultListener(final Radio168626 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int whatError) {
		switch (whatError) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
