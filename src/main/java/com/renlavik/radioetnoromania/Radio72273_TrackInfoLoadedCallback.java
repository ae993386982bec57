/*
 * Fills the activity's track-info fields from fetched metadata, using empty artist, album and year
 * when metadata is null. The shoutcast field is always cleared. It then removes dialog 3, clears
 * the pending task and item, resets the scroll position and shows dialog 2.
 */
package com.renlavik.radioetnoromania;

final class Radio72273_TrackInfoLoadedCallback
		implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}

	final Radio72273 outer;
	final AudioItem item;

	Radio72273_TrackInfoLoadedCallback(Radio72273 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
}
