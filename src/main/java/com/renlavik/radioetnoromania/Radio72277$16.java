package com.renlavik.radioetnoromania;

final class Radio72277$16 implements TrackInfoCallback {
	final Radio72277 this$0;
	final AudioItem val$a;

	Radio72277$16(Radio72277 radio, AudioItem item) {
		this$0 = radio;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is dismissed before dialog 2 shows the track info. When no track info is
		// returned, the artist, album and year are blanked so values from an earlier item do not
		// show.
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.trackInfoTitle = val$a.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		// The title and description always come from the audio item, not from the track info.
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.saveListState();
		this$0.showDialog(2);
	}
}
