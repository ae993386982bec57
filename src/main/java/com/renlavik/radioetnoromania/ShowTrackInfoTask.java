package com.renlavik.radioetnoromania;

/**
 * Shows the item's title and description without any looked-up details.
 */
final class ShowTrackInfoTask implements Runnable
{	
	final Radio168609 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Radio168609 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Clears old info before repopulating so nothing from the previous track stays on screen.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoDockRefresh();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		
    	owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
