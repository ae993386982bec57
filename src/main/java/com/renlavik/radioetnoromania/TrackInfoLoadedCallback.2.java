package com.renlavik.radioetnoromania;

/**
 * Fills the track info fields from the loaded data and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{	
	final AudioItem item;
	final Radio168609 owner;

	TrackInfoLoadedCallback(Radio168609 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left empty.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		
    	owner.showingTrackInfo = true;
		owner.trackInfoDockRefresh();
		owner.showDialog(2);
	}
}
