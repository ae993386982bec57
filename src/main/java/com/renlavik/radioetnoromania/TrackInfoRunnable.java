package com.renlavik.radioetnoromania;

/**
 * Shows dialog 2 with only the item's title and description, with artist, album and year left
 * blank.
 */
final class TrackInfoRunnable
    implements Runnable {
  TrackInfoRunnable(Radio168610 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio168610.access$5200(radio);
    Radio168610.access$5400(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio168610.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  private final Radio168610 radio;
  private final AudioItem item;
}
