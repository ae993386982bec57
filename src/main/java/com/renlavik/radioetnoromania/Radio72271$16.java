package com.renlavik.radioetnoromania;

final class Radio72271_16 implements TrackInfoCallback {
	final Radio72271 outer;
	final AudioItem item;
	
	Radio72271_16(Radio72271 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		
	    outer.onTrackInfoReceived();
		
	    outer.infoTitle = item.title;
		
		if (null != info) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		
		outer.infoComment = "";
		
		outer.infoDescription = item.description;
		
		outer.updateDefinition();
		outer.trackInfoReady = true;
		
		outer.refreshTrackInfo();
		outer.showDialog(2);
	}
}
