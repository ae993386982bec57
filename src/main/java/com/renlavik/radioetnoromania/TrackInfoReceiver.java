/*
 * Callback that, once track info arrives, clears the pending info task and copies the item's title
 * and description, plus artist, album and year from the result, into Radio72272 fields before
 * showing dialog 2.
 */
package com.renlavik.radioetnoromania;

final class TrackInfoReceiver implements TrackInfoCallback {

    final Radio72272 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio72272 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo pInfo) {

        radio.removeDialog(3);
        radio.infoTask = null;
        radio.infoTitle = item.title;
        if (pInfo != null) {
            radio.infoArtist = pInfo.artist;
            radio.infoAlbum = pInfo.album;
            radio.infoYear = pInfo.year;
        } else {
            // A null result blanks these three fields so values from an earlier lookup are not
            // shown.
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;

        radio.infoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
