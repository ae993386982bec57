package com.renlavik.radioetnoromania;

/**
 * Shows dialog 2 with only the item's title and description, the other fields blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio72269 radio;
    final AudioItem item;
    ShowTrackInfoRunnable(Radio72269 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Clears old values first so the dialog shows nothing from an earlier track.
        Radio72269.clearTrackInfo(radio);
        Radio72269.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;

        Radio72269.refreshTrackInfoView(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
