package com.renlavik.radioetnoromania;

/**
 * Fills the track info fields from item data and fetched tags, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio168612 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(final Radio168612 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.applyWaveLockState();
        radio.trackInfoTitle = item.c;
        // A null result clears artist, album and year to empty strings so old values are not
        // shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.d;
        radio.setTrackInfoText();
        radio.showingTrackInfo = true;
        radio.destroyTrackInfoThread();
        radio.showDialog(2);
    }

}
