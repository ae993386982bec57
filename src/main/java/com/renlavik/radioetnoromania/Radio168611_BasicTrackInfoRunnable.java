/*
 * Shows the track-info dialog using only the audio item's title and description. It closes dialog
 * 3, clears the pending request, blanks the artist, album, year and shoutcast fields, and resets
 * scrolling before showing dialog 2.
 */
package com.renlavik.radioetnoromania;

final class Radio168611_BasicTrackInfoRunnable implements Runnable
{
    final Radio168611 radio;

    final AudioItem audioItem;

    Radio168611_BasicTrackInfoRunnable( final Radio168611 radio, final AudioItem audioItem )
    {
        this.radio = radio;

        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );

        this.radio.pendingTrackInfoTask = null;

        this.radio.pendingTrackItem = null;

        this.radio.trackInfoTitle = this.audioItem.title;

        this.radio.trackInfoArtist = "";

        this.radio.trackInfoAlbum = "";

        this.radio.trackInfoYear = "";

        this.radio.trackInfoShoutcast = "";

        this.radio.trackInfoDescription = this.audioItem.description;

        this.radio.trackInfoScrollY = 0;

        this.radio.showingTrackInfo = true;

        this.radio.showDialog( 2 );
    }
}
