package com.renlavik.radioetnoromania;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio168623 owner;
	final AudioItem item;
	
	public ShowTrackInfoRunnable(Radio168623 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopProgress();
		owner.resetTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
