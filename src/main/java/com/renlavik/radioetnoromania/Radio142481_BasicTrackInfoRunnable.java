/*
 * Fills the radio's track-info fields from the audio item alone, with no looked-up metadata, then
 * sets showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.renlavik.radioetnoromania;

final class Radio142481_BasicTrackInfoRunnable implements Runnable
{
  final Radio142481 radio;
  final AudioItem item;

  Radio142481_BasicTrackInfoRunnable(Radio142481 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.endTrackInfoLookup();
    this.radio.releaseTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast are set to empty strings so that values from an earlier
    // lookup are not shown with this item.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.resetTrackInfoScroll();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
