package com.renlavik.radioetnoromania;

final class TrackFetchListener implements MetadataFetchTask.ResultListener {
	final Radio168623 owner;
	final AudioItem item;
	
	public TrackFetchListener(Radio168623 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	/**
	 * Only error codes -3 and -1 keep the returned HTML; all other codes are ignored.
	 */
	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				// Do nothing
		}
	}
}
