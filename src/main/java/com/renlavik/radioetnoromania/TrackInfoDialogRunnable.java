package com.renlavik.radioetnoromania;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other fields blank.
 */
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
	radio.clearPendingTrackInfo();
	// State is saved before the fields change, so the stored copy holds the previous values.
	radio.saveTrackInfoState();
	radio.trackInfoTitle = item.title;
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.refreshTrackInfoViews();
	radio.showingTrackInfo = true;
	radio.showDialog(2);
    }
}
