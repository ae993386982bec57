package com.renlavik.radioetnoromania;

/**
 * Shows only the item's own title and description, with every fetched field blank.
 */
final class ShowTrackInfoTask implements Runnable {

	final Radio72275 radio;
	final AudioItem item;

	ShowTrackInfoTask(final Radio72275 activity, final AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 opens so the two never show together.
		radio.removeDialog(3);
		radio.dismissProgressDialog();
		radio.cancelTrackInfoRefresh();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = ""; 
		radio.trackInfoAlbum = ""; 
		radio.trackInfoYear = ""; 
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description; 
		radio.showLastTrackInfo();			
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
