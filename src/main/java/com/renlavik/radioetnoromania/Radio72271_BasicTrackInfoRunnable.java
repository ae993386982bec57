/*
 * Shows the track-info dialog for an item using only its own title and description, emptying the
 * artist, album, year and shoutcast fields and dropping any pending lookup, after closing dialog 3
 * and before showing dialog 2.
 */
package com.renlavik.radioetnoromania;

final class Radio72271_BasicTrackInfoRunnable implements Runnable {
	final Radio72271 outer;
	final AudioItem item;
	
	Radio72271_BasicTrackInfoRunnable(Radio72271 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run(){
		outer.removeDialog(3);
		
		outer.trackInfoTask = null;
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
