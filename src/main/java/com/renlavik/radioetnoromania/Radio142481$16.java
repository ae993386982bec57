package com.renlavik.radioetnoromania;

final class Radio142481$16 implements TrackInfoCallback
{
  final Radio142481 radio;
  final AudioItem item;

  Radio142481$16(Radio142481 paramRadio142481, AudioItem paramAudioItem)
  {
    this.radio = paramRadio142481;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed and dialog 2 opened only after every trackInfo field is set, so the new
    // dialog shows the new values.
    this.radio.removeDialog(3);
    this.radio.endTrackInfoLookup();
    this.radio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // With no track info, empty strings are stored rather than null, so earlier values do not
      // carry over.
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
