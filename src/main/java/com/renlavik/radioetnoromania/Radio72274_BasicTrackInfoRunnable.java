/*
 * Fills the outer activity's track-info fields from the item alone, with its title and description
 * and blank artist, album, year and shoutcast values. It then swaps dialog 3 for dialog 2.
 */
package com.renlavik.radioetnoromania;

final class Radio72274_BasicTrackInfoRunnable implements Runnable {
	
	final Radio72274 outer;
	final AudioItem item;

	Radio72274_BasicTrackInfoRunnable(Radio72274 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Clears the pending task state so no other result overwrites these fields.
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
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
