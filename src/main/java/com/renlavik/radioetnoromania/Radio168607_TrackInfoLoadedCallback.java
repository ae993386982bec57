/*
 * Receives fetched track info and fills the host's track-info fields from it, using empty artist,
 * album and year when none arrived. The title and description come from the item in both cases. It
 * then resets state and shows dialog 2.
 */
package com.renlavik.radioetnoromania;

final class Radio168607_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio168607 radio;
	final AudioItem item;

	Radio168607_TrackInfoLoadedCallback(Radio168607 radioParam,
			AudioItem itemParam) {
		this.radio = radioParam;
		this.item = itemParam;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissTrackInfoLoading();
		radio.trackInfoTitle = item.title;
		// A null trackInfo is treated as no result, not as an error, so the dialog still shows
		// with blank fields.
		if (trackInfo == null) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} else {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		// Unlike Radio168607_BasicTrackInfoRunnable, this one resets state after the fields are
		// prepared and before the dialog is shown.
		radio.resetTrackInfoState();
		radio.showDialog(2);
	}
}
