package com.renlavik.radioetnoromania;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedCallback
    implements TrackInfoCallback {
  TrackInfoLoadedCallback(Radio168610 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio168610.access$5200(radio);

    radio.trackInfoTitle = item.title;
    // A null result still shows the dialog, with blank artist, album and year.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    Radio168610.access$5000(radio);
    radio.showingTrackInfo = true;

    Radio168610.access$5400(radio);
    radio.showDialog(2);
  }

  private final Radio168610 radio;
  private final AudioItem item;
}
