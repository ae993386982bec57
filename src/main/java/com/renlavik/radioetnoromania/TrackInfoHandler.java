/*
 * When track info arrives, copies the item's title and description plus any artist, album and year
 * into the owner, saves playback state, then removes dialog 3 and shows dialog 2.
 */
package com.renlavik.radioetnoromania;

final class TrackInfoHandler implements TrackInfoCallback {
	final Radio168623 owner;
	final AudioItem item;
	
	public TrackInfoHandler(Radio168623 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// With no info, artist, album and year fall back to empty strings, while title and
		// description still come from the item.
		if (null == info) {
			owner.removeDialog(3);
			owner.stopProgress();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.savePlaybackState();
			owner.showDialog(2);
		}
		else {
			owner.removeDialog(3);
			owner.stopProgress();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.savePlaybackState();
			owner.showDialog(2);
		}
	}
}
