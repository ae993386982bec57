package com.renlavik.radioetnoromania;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallback implements Runnable {

    final Radio72272 radio;
    final AudioItem item;

    TrackInfoFallback(Radio72272 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // The dialog is prepared here before the fields are set. Only refreshInfoText runs after
        // they are assigned.
        radio.prepareTrackInfoDialog();
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.refreshInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
