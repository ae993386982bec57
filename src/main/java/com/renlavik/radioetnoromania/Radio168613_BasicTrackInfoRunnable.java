package com.renlavik.radioetnoromania;

final class Radio168613_BasicTrackInfoRunnable implements Runnable {
	final Radio168613 radio;
	final AudioItem item;

	Radio168613_BasicTrackInfoRunnable(Radio168613 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		// Forgets the finished lookup's task and item before showing dialog 2 with only the title
		// and description.
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
