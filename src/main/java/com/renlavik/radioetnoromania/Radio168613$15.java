package com.renlavik.radioetnoromania;

final class Radio168613$15 implements MetadataFetchTask.ResultListener {
	final Radio168613 outer;
	final AudioItem item;

	Radio168613$15(Radio168613 radio168613, AudioItem audioitem) {
	outer = radio168613;
	item = audioitem;
	}

	@Override
	public final void onResult(AudioResult metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String error, int i) {
		// Only codes -3 and -1 keep the error text as lastBadHtml; other codes are ignored.
		switch (i) {
		case -3: 
		case -1: 
			outer.lastBadHtml = error;
			break;
		}

	}
}
