package com.renlavik.radioetnoromania;

/**
 * Fills the track info fields from the result and shows dialog 2 in place of progress dialog 3.
 */
final class Radio168615$16 implements TrackInfoCallback
{
	final Radio168615 this$0;
	final AudioItem val$item;
	
	Radio168615$16(Radio168615 radio168615, AudioItem audioitem)
	{
		this.this$0 = radio168615;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackinfo != null)
		{
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		}
		else
		{
			// A null result clears the fields to empty strings, so values from the previous item
			// are not shown.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
	}
}
