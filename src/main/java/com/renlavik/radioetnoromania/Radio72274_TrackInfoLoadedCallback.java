/*
 * Receives a TrackInfo result and copies its artist, album and year, together with the item's
 * title and description, into the outer activity. It then removes dialog 3 and shows dialog 2.
 */
package com.renlavik.radioetnoromania;

final class Radio72274_TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Radio72274 outer;
	final AudioItem item;

	Radio72274_TrackInfoLoadedCallback(Radio72274 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
