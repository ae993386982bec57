/*
 * Fills the owner's track-info fields from a fetched TrackInfo plus the item's own title and
 * description, then saves playback state and replaces the fetching dialog with the track-info
 * dialog. A null TrackInfo leaves artist, album and year empty.
 */
package com.renlavik.radioetnoromania;

final class Radio168626_TrackInfoLoadedCallback implements TrackInfoCallback {

	private final AudioItem item;
	private final Radio168626 owner;

	Radio168626_TrackInfoLoadedCallback(final Radio168626 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: fetching track info
		owner.removeDialog(3);
		owner.clearTrackInfoVars();
		owner.trackInfoTitle = item.title;
		if (trackInfo == null) {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} else {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Runs after showingTrackInfo is set, so the saved state records the dialog as open.
		owner.savePlaybackState();
		// dialog 2: track info
		owner.showDialog(2);
	}
}
