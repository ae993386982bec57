package com.renlavik.radioetnoromania;

final class Radio72277$15 implements MetadataFetchTask.ResultListener {
	final Radio72277 this$0;
	final AudioItem val$a;

	Radio72277$15(Radio72277 radio, AudioItem item) {
		this$0 = radio;
		val$a = item;
	}

	@Override
	public final void onResult(AudioResult trackinfo2) {
		this$0.showTrackInfo(val$a, trackinfo2);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the received text in lastBadHtml; every other code is
		// ignored.
		if (i != -3 && i != -1) {
			return;
		}
		this$0.lastBadHtml = s;
	}
}
