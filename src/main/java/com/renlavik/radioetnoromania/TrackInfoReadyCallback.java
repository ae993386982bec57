/*
 * Copies the chosen item's title and description and the fetched artist, album and year into the
 * Radio168627 instance's fields, then swaps dialog 3 for dialog 2.
 */
package com.renlavik.radioetnoromania;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio168627 radio;

    final AudioItem item;

    TrackInfoReadyCallback(final Radio168627 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo res) {
        // Dialog 2 is only shown at the end, once every field below has been set.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year left as empty strings.
        if (res != null) {
            radio.trackInfoArtist = res.artist;
            radio.trackInfoAlbum = res.album;
            radio.trackInfoYear = res.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
