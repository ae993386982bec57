package com.renlavik.radioetnoromania;

/**
 * Shows the track info dialog with only the item's title and description, clearing the artist,
 * album, year and shoutcast fields.
 */
final class Radio168626_BasicTrackInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Radio168626 owner;

	Radio168626_BasicTrackInfoRunnable(final Radio168626 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: fetching track info
		owner.removeDialog(3);

		owner.clearTrackInfoVars();
		// Here the state is saved before the fields are filled, while the TrackInfo
		// callback saves it after setting showingTrackInfo.
		owner.savePlaybackState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// dialog 2: track info
		owner.showDialog(2);
	}
}
