package com.renlavik.radioetnoromania;

/**
 * Runnable that shows the track information dialog with only the audio item's
 * own details.
 */
final class TrackInfoFallback implements Runnable {
	private final Radio168622 radio;
	private final AudioItem item;

	TrackInfoFallback(Radio168622 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// The state is saved straight after the reset, before the item's title and description are
		// filled in.
		radio.saveTrackInfoState();
		radio.trackTitle = item.title;
		radio.trackAlbum = "";
		radio.trackArtist = "";
		radio.trackYear = "";
		radio.trackGenre = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoDisplay();
		radio.trackInfoReady = true;
		radio.showDialog(2);
	}
}
