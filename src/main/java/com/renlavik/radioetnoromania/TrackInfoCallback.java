package com.renlavik.radioetnoromania;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of progress dialog 3.
 */
final class TrackInfoCallback implements TrackInfoListener {

    final Radio72268 radio;
    final AudioItem item; 

    TrackInfoCallback(Radio72268 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.dismissTrackInfoProgress();

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // Artist, album and year come from the fetched info; on null they are blanked so
            // values from a previous track are not shown.
            radio.trackInfoArtist = trackInfo.artist; radio.trackInfoAlbum = trackInfo.album; radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = ""; radio.trackInfoAlbum = ""; radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = ""; radio.trackInfoDescription = item.description;
        radio.getTimeText();

        // The fields must be filled before prepareTrackInfo and showDialog read them.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfo();

        radio.showDialog(2);
    }
}
