package com.renlavik.radioetnoromania;

/**
 * Fills the track info fields from the looked-up info and shows dialog 2, replacing dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio72269 radio;
    final AudioItem item;
    TrackInfoLoadedCallback(Radio72269 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio72269.clearTrackInfo(radio);
    
        radio.trackInfoTitle = this.item.title;
        // Without info the fields are blanked so nothing from a previous track remains.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
    
        Radio72269.refreshTrackInfoView(radio);
        radio.showingTrackInfo = true;
        // Prepared after the fields are set, unlike ShowTrackInfoRunnable, which prepares before
        // setting them.
        Radio72269.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
