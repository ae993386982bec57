/*
 * When track info arrives, fills the Radio72276 track-info fields from the item and the info,
 * clears the pending task and item, and replaces dialog 3 with dialog 2.
 */
package com.renlavik.radioetnoromania;

final class Radio72276_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio72276 radio;
    final AudioItem item;

    Radio72276_TrackInfoLoadedCallback(Radio72276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // With null info, artist, album and year become empty strings, so they do not keep an
        // earlier track's values.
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
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
