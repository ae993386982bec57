/*
 * Receives fetched track info and, much like the basic runnable, removes dialog 3, clears the
 * pending task and item, fills the radio's track-info fields and shows dialog 2. Unlike that
 * runnable, it takes artist, album and year from the info.
 */
package com.renlavik.radioetnoromania;

final class Radio168614_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio168614 radio;
	final AudioItem item;

	Radio168614_TrackInfoLoadedCallback(Radio168614 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);

		this.radio.trackInfoTask = null;

		this.radio.trackInfoTitle = this.item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.trackInfoScrollY = 0;

		this.radio.showingTrackInfo = true;

		this.radio.trackInfoItem = null;
		this.radio.showDialog(2);
	}
}
