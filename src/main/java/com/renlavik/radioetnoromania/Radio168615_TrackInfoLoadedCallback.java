/*
 * Fills the activity's track-info fields from a lookup result for one item, then removes dialog 3
 * and shows dialog 2. A null result leaves artist, album and year empty.
 */
package com.renlavik.radioetnoromania;

final class Radio168615_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio168615 activity;
	final AudioItem item;
	
	Radio168615_TrackInfoLoadedCallback(Radio168615 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is blanked whatever the result, so text from an earlier item does
		// not remain.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
	}
}
