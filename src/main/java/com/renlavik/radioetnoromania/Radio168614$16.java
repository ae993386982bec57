package com.renlavik.radioetnoromania;

final class Radio168614$16 implements TrackInfoCallback {
	final Radio168614 radio;
	final AudioItem item;

	Radio168614$16(Radio168614 _this, AudioItem paramAudioItem) {
		this.radio = _this;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramInfo) {
		// Dialog 3 is closed before the info dialog 2 is filled and shown.
		this.radio.removeDialog(3);

		this.radio.trackInfoTask = null;

		this.radio.trackInfoTitle = this.item.title;
		if (paramInfo != null) {
			this.radio.trackInfoArtist = paramInfo.artist;
			this.radio.trackInfoAlbum = paramInfo.album;
			this.radio.trackInfoYear = paramInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.trackInfoScrollY = 0;

		// Set before showing dialog 2 so the activity knows the info dialog is open.
		this.radio.showingTrackInfo = true;

		this.radio.trackInfoItem = null;
		this.radio.showDialog(2);
	}
}
