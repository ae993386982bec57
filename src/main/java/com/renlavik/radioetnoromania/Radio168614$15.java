package com.renlavik.radioetnoromania;

final class Radio168614$15 implements MetadataFetchTask.ResultListener {
	final Radio168614 radio;
	final AudioItem item;

	Radio168614$15(Radio168614 _this, AudioItem paramAudioItem) {
		this.radio = _this;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(AudioResult paramResult) {
		this.radio.showTrackInfo(this.item, paramResult);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only these error codes keep the received content
		if ((paramInt != -3) && (paramInt != -1))
			return;
		this.radio.lastBadHtml = paramString;
	}
}
