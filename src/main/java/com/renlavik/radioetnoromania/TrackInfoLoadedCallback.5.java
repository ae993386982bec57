package com.renlavik.radioetnoromania;

/**
 * Callback which displays retrieved track information to the user
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	private final Radio168622 radio;
	private final AudioItem item;

	TrackInfoLoadedCallback(Radio168622 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// The old info is cleared before the fields are filled. A null result leaves album, artist
		// and year as empty strings.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackTitle = item.title;
		if (result != null) {
			radio.trackAlbum = result.album;
			radio.trackArtist = result.artist;
			radio.trackYear = result.year;
		} else {
			radio.trackAlbum = "";
			radio.trackArtist = "";
			radio.trackYear = "";
		}
		radio.trackGenre = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoDisplay();
		// The ready flag is set before the state is saved and dialog 2 is shown.
		radio.trackInfoReady = true;
		radio.saveTrackInfoState();
		radio.showDialog(2);
	}
}
