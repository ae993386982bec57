/*
 * Receives looked-up track info for an item and shows it: closes dialog 3, fills the outer
 * Radio72271's track-info fields from info, or with empty strings when info is null, keeps the
 * item's title and description, resets the scroll and shows dialog 2.
 */
package com.renlavik.radioetnoromania;

final class Radio72271_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio72271 outer;
	final AudioItem item;
	
	Radio72271_TrackInfoLoadedCallback(Radio72271 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		
	    outer.trackInfoTask = null;
		
	    outer.trackInfoTitle = item.title;
		
		if (null != info) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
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
