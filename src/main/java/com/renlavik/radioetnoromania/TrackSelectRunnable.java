/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast and resetting the scroll, without waiting for track info.
 */
package com.renlavik.radioetnoromania;

final class TrackSelectRunnable implements Runnable {
    final Radio72276 radio;
    final AudioItem item;
    
    TrackSelectRunnable(Radio72276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 and the pending task and item are cleared before the new dialog opens.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
