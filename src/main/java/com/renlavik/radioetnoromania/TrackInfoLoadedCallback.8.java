package com.renlavik.radioetnoromania;

/**
 * Fills the track info fields from the loaded item and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio72270 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio72270 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
	radio.removeDialog(3);
	radio.clearPendingTrackInfo();
	radio.trackInfoTitle = item.title;
	// With no track info the artist, album and year are blanked so values from an earlier track do
	// not show.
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
	radio.refreshTrackInfoViews();
	radio.showingTrackInfo = true;
	// State is saved after the fields are set, so the stored copy holds this track.
	radio.saveTrackInfoState();
	radio.showDialog(2);
    }
}
