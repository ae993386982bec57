package com.renlavik.radioetnoromania;

/**
 * Forwards track info results for one item to the owning screen.
 */
final class TrackInfoResultListener implements TrackInfoListener.ResultListener {
	final Radio168625 this$0;
	final AudioItem val$item;

	TrackInfoResultListener(Radio168625 radio168625, AudioItem audioItem) {
		this.this$0 = radio168625;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		Radio168625.access$3100(this.this$0, this.val$item, trackInfo2);
	}

	@Override
	public final void onError(String lastBadHtml, int bytesPos) {
		// Only codes -1 and -3 record the failing HTML on the owner; -2 and any other code are
		// ignored.
		switch (bytesPos) {
			case -1:
			case -3:
				this.this$0.lastBadHtml = lastBadHtml;
				break;
			case -2:
			default:
				break;
		}
	}
}
