/*
 * Takes the tags looked up for a track and opens dialog 2 with them: title and description come
 * from the AudioItem, while artist, album and year come from the TrackInfo.
 */
package com.renlavik.radioetnoromania;

final class Radio72277_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio72277 activity;
	final AudioItem item;

	Radio72277_TrackInfoLoadedCallback(Radio72277 radio, AudioItem audioItem) {
		activity = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo blanks the three tag fields rather than leaving the previous track's
		// values.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.saveListState();
		activity.showDialog(2);
	}
}
