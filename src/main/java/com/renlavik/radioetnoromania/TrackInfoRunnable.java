/*
 * Fills the radio's track-info fields from the item's title and description, blanks the artist,
 * album, year and shoutcast fields, resets scrolling, saves list state and swaps dialog 3 for
 * dialog 2.
 */
package com.renlavik.radioetnoromania;

final class TrackInfoRunnable
    implements Runnable {
  TrackInfoRunnable(Radio168610 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfoTask();
    radio.saveListState();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    // All fields are set before showDialog(2) so they are in place when it is shown.
    radio.showDialog(2);
  }

  private final Radio168610 radio;
  private final AudioItem item;
}
