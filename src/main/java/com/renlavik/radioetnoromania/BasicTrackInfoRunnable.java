/*
 * Shows a basic track-info dialog for one audio item: it removes dialog 3, clears the activity's
 * pending track-info task and saves the list state, then fills the activity's track-info fields
 * from the item's title and description (other fields blank, scroll at top) and shows dialog 2.
 */
package com.renlavik.radioetnoromania;

final class BasicTrackInfoRunnable implements Runnable {
	final Radio168625 activity;
	final AudioItem item;

	BasicTrackInfoRunnable(Radio168625 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.saveListState();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
