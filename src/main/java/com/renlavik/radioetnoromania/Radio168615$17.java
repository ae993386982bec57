package com.renlavik.radioetnoromania;

/**
 * Shows dialog 2 with only the item's own title and description, clearing the artist, album, year
 * and shoutcast fields.
 */
final class Radio168615$17 implements Runnable
{
	final Radio168615 this$0;
	final AudioItem val$item;
	
	Radio168615$17(Radio168615 radio168615, AudioItem audioitem)
	{
		this.this$0 = radio168615;
		this.val$item = audioitem;
	}

	@Override
	public final void run()
	{
	    this.this$0.removeDialog(3);
	    this.this$0.metadataTask = null;
	    this.this$0.pendingTrackItem = null;
	    this.this$0.trackInfoTitle = this.val$item.title;
	    this.this$0.trackInfoArtist = "";
	    this.this$0.trackInfoAlbum = "";
	    this.this$0.trackInfoYear = "";
	    this.this$0.trackInfoShoutcast = "";
	    this.this$0.trackInfoDescription = this.val$item.description;
	    this.this$0.trackInfoScrollY = 0;
	    this.this$0.showingTrackInfo = true;
	    this.this$0.showDialog(2);
	}
}
