package com.renlavik.radioetnoromania;

final class Radio72277$17 implements Runnable {
	final Radio72277 this$0;
	final AudioItem val$a;

	Radio72277$17(Radio72277 radio, AudioItem item) {
		this$0 = radio;
		val$a = item;
	}

	@Override
	public final void run() {
		// Fallback path when no track info is available: only the item's own title and description
		// are shown, and the other fields are cleared.
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.saveListState();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
