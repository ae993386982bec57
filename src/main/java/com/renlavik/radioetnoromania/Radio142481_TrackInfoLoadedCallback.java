/*
 * Takes the result of a track-info lookup and copies it into the radio's fields, with the title
 * and description taken from the audio item, then sets showingTrackInfo and shows dialog 2.
 */
package com.renlavik.radioetnoromania;

final class Radio142481_TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Radio142481 radio;
  final AudioItem item;

  Radio142481_TrackInfoLoadedCallback(Radio142481 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.endTrackInfoLookup();
    this.radio.trackInfoTitle = this.item.title;
    // A null result counts as no metadata, so artist, album and year become empty strings rather
    // than null.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.resetTrackInfoScroll();
    this.radio.showingTrackInfo = true;
    this.radio.releaseTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
