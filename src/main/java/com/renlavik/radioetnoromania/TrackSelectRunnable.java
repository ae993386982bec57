package com.renlavik.radioetnoromania;

/**
 * Shows dialog 2 for the item with only title and description, clearing the fields a previous item
 * may have set.
 */
final class TrackSelectRunnable implements Runnable {
    final Radio72276 radio;
    final AudioItem item;
    
    TrackSelectRunnable(Radio72276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio72276.access$5200(radio);
        Radio72276.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio72276.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
