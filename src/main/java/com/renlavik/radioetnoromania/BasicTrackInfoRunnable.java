package com.renlavik.radioetnoromania;

/**
 * Shows the track info dialog with only the item's own title and description, leaving the other
 * fields empty.
 */
final class BasicTrackInfoRunnable implements Runnable {
	final Radio168625 this$0;
	final AudioItem val$item;

	BasicTrackInfoRunnable(Radio168625 radio168625, AudioItem audioItem) {
		this.this$0 = radio168625;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown so the two never appear together.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoTask();
		this.this$0.saveListState();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
