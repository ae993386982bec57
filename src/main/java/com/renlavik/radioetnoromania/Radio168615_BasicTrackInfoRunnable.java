/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and clearing
 * the activity's metadata task and pending item.
 */
package com.renlavik.radioetnoromania;

final class Radio168615_BasicTrackInfoRunnable implements Runnable
{
	final Radio168615 activity;
	final AudioItem item;
	
	Radio168615_BasicTrackInfoRunnable(Radio168615 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
	    this.activity.removeDialog(3);
	    this.activity.metadataTask = null;
	    this.activity.pendingTrackItem = null;
	    this.activity.trackInfoTitle = this.item.title;
	    // Artist, album, year and shoutcast are blanked so that values from an earlier item are
	    // not shown.
	    this.activity.trackInfoArtist = "";
	    this.activity.trackInfoAlbum = "";
	    this.activity.trackInfoYear = "";
	    this.activity.trackInfoShoutcast = "";
	    this.activity.trackInfoDescription = this.item.description;
	    // Reset so that the new info is shown from its top.
	    this.activity.trackInfoScrollY = 0;
	    this.activity.showingTrackInfo = true;
	    this.activity.showDialog(2);
	}
}
