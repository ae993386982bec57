package com.renlavik.radioetnoromania;

final class Radio142481$17 implements Runnable
{
  final Radio142481 radio;
  final AudioItem item;

  Radio142481$17(Radio142481 paramRadio142481, AudioItem paramAudioItem)
  {
    this.radio = paramRadio142481;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Used when no track info is available: only the item's own title and description are shown,
    // and the other fields are cleared.
    this.radio.removeDialog(3);
    this.radio.endTrackInfoLookup();
    this.radio.releaseTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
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
