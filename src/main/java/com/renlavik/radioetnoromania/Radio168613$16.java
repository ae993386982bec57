package com.renlavik.radioetnoromania;

final class Radio168613$16 implements TrackInfoCallback {
	final Radio168613 outer;
	final AudioItem item;

	Radio168613$16(Radio168613 radio168613, AudioItem audioitem) {
	outer = radio168613;
	item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed and dialog 2 shown, once the finished lookup's task and item are
		// forgotten.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with only the item's title and description filled
		// in.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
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
}
