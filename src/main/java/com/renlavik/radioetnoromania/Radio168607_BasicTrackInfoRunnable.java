/*
 * Shows track info for an item with no fetched metadata: it removes dialog 3, clears loading and
 * state, fills in the item's title and description with empty artist, album, year and shoutcast
 * fields, then shows dialog 2.
 */
package com.renlavik.radioetnoromania;

final class Radio168607_BasicTrackInfoRunnable implements Runnable {
	final Radio168607 radio;
	final AudioItem item;

	Radio168607_BasicTrackInfoRunnable(Radio168607 radioParam,
			AudioItem itemParam) {
		this.radio = radioParam;
		this.item = itemParam;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissTrackInfoLoading();
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
