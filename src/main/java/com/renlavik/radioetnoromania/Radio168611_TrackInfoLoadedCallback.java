/*
 * Fills the track-info fields from a fetched TrackInfo when one arrives. It closes dialog 3,
 * clears the pending task and item, and shows dialog 2 with the item's title and description.
 */
package com.renlavik.radioetnoromania;

final class Radio168611_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio168611 radio;
	final AudioItem audioItem;

	Radio168611_TrackInfoLoadedCallback( final Radio168611 radio,
		final AudioItem audioItem )
	{
		this.radio = radio;

		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo( final TrackInfo trackInfo )
	{
		radio.removeDialog( 3 );

		radio.pendingTrackInfoTask = null;

		radio.trackInfoTitle = audioItem.title;

		// A null result still opens the dialog, with blank artist, album and year.
		if( trackInfo != null )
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

		radio.trackInfoDescription = audioItem.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.pendingTrackItem = null;

		radio.showDialog( 2 );
	}
}
