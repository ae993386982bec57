package com.renlavik.radioetnoromania;

/**
 * Shows the track info dialog for one item, using its own title and description with any fetched
 * artist, album and year.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio168625 this$0;
	final AudioItem val$item;

	TrackInfoLoadedCallback(Radio168625 radio168625, AudioItem audioItem) {
		this.this$0 = radio168625;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Radio168625.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio168625.access$5000(this.this$0);
		// Set before showing dialog 2 so that state is in place as the dialog is built.
		this.this$0.showingTrackInfo = true;
		Radio168625.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}
