/*
 * Fills the Radio72277 screen's track-info fields from the AudioItem alone, keeping its title and
 * description and blanking the tag and stream fields, then opens dialog 2.
 */
package com.renlavik.radioetnoromania;

final class Radio72277_BasicTrackInfoRunnable implements Runnable {
	final Radio72277 activity;
	final AudioItem item;

	Radio72277_BasicTrackInfoRunnable(Radio72277 radio, AudioItem audioItem) {
		activity = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.saveListState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Starts the scroll position at 0 for the new track.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
