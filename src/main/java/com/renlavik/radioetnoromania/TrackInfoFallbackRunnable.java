package com.renlavik.radioetnoromania;

/**
 * Used when no tag data is available: shows dialog 2 with only the item's own title and
 * description.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Radio168612 radio;

    final AudioItem item;

    TrackInfoFallbackRunnable(final Radio168612 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.applyWaveLockState();
        radio.destroyTrackInfoThread();
        radio.trackInfoTitle = item.c;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.d;
        radio.setTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
