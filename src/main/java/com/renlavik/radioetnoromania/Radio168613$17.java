package com.renlavik.radioetnoromania;

final class Radio168613$17 implements Runnable {
	final Radio168613 outer;
	final AudioItem item;

	Radio168613$17(Radio168613 radio168613, AudioItem audioitem) {
	outer = radio168613;
	item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		// Forgets the finished lookup's task and item before showing dialog 2 with only the title
		// and description.
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
