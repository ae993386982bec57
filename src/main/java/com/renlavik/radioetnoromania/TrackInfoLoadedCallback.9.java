package com.renlavik.radioetnoromania;

/**
 * Fills the activity's track info fields from a loaded result and opens dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio72275 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(final Radio72275 activity, final AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissProgressDialog();
		radio.trackInfoTitle = item.title;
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
		radio.showLastTrackInfo();			
		radio.showingTrackInfo = true;
		// Refresh is stopped so a periodic update does not overwrite the details just shown.
		radio.cancelTrackInfoRefresh();			
		radio.showDialog(2);
	}

}
