/*
 * When track info for an audio item arrives, closes the radio's retrieving dialog, fills its
 * track-info fields from the item and the result, encodes them and shows the track info dialog.
 */
package com.renlavik.radioetnoromania;

final class TrackInfoCallbackImpl implements TrackInfoCallback
{
	final Radio168608 radio;
	
	final AudioItem item;
	
	TrackInfoCallbackImpl(Radio168608 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Retrieving info dialog
		radio.removeDialog(3);

		radio.releaseRetrievingInfoCallback();
		
		// Title and description come from the item; a null trackInfo blanks the artist, album and
		// year.
		radio.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.encodeTrackInfo();
		
		radio.showingTrackInfo = true;
		
		radio.releaseTrackInfoDialog();
		
		// Track info dialog
		radio.showDialog(2);
	}
}
