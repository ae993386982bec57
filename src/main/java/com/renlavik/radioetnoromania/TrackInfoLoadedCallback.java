package com.renlavik.radioetnoromania;

/**
 * Fills the track info dialog fields from the looked-up info, or leaves them blank when none was
 * found.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	TrackInfoLoadedCallback(Radio142480 instance, AudioItem item) {
		outer = instance;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed first, then the fields are filled before dialog 2 opens.
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum  = trackInfo.album;
			outer.trackInfoYear   = trackInfo.year;
		}
		else {
			// Empty strings rather than null, so no field keeps values from an earlier track.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum  = "";
			outer.trackInfoYear   = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.stopTrackInfoProgress();
		outer.showDialog(2);
	}
	private final Radio142480 outer;
	private final AudioItem item;
}
