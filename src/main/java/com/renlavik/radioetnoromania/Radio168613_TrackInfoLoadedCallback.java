/*
 * Fills the radio's track-info fields from the finished lookup for one item and then shows dialog
 * 2. A null result still opens the dialog, with artist, album and year left empty.
 */
package com.renlavik.radioetnoromania;

final class Radio168613_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio168613 radio;
	final AudioItem item;

	Radio168613_TrackInfoLoadedCallback(Radio168613 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and dialog 2 shown, once the finished lookup's task and item are
		// forgotten.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
		// The title and description always come from the item itself; only artist, album and year
		// come from the lookup.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
