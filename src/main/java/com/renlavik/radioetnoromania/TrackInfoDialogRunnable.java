/*
 * Swaps dialog 3 for dialog 2 on Radio72270, first clearing its pending track-info task and item,
 * then filling the track-info fields from the item's title and description with artist, album,
 * year and shoutcast blanked and scroll reset.
 */
package com.renlavik.radioetnoromania;

final class TrackInfoDialogRunnable implements Runnable {
    final Radio72270 radio;
    final AudioItem item;

    TrackInfoDialogRunnable(Radio72270 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
    }

    @Override
    public final void run() {
	radio.removeDialog(3);
	radio.trackInfoTask = null;
	// The pending item is dropped before the fields change.
	radio.pendingTrackItem = null;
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
