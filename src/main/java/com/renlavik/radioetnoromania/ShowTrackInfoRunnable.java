package com.renlavik.radioetnoromania;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio168608 radio;
	
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio168608 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Retrieving info dialog
		radio.removeDialog(3);
		
		radio.releaseRetrievingInfoCallback();
		
		radio.releaseTrackInfoDialog();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Must follow setting every field, since it encodes the current values.
		radio.encodeTrackInfo();

		radio.showingTrackInfo = true;

		// Track info dialog
		radio.showDialog(2);
	}
}
