/*
 * When run, removes dialog 3, clears the radio's pending track-info task and item, fills the
 * track-info fields from the item's title and description only, blanks artist, album, year and
 * shoutcast, resets the scroll and shows dialog 2.
 */
package com.renlavik.radioetnoromania;

final class Radio168614_BasicTrackInfoRunnable implements Runnable {
	final Radio168614 radio;
	final AudioItem item;

	Radio168614_BasicTrackInfoRunnable(Radio168614 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);

		this.radio.trackInfoTask = null;

		this.radio.trackInfoItem = null;

		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.trackInfoScrollY = 0;

		this.radio.showingTrackInfo = true;

		this.radio.showDialog(2);
	}
}
