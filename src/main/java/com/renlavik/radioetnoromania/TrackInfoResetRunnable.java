/*
 * Closes dialog 3 and clears the radio's fetch task and pending item, then fills the track-info
 * fields from the item alone, blanking artist, album, year and Shoutcast, and opens dialog 2.
 */
package com.renlavik.radioetnoromania;

final class TrackInfoResetRunnable implements Runnable {
    final Radio72268 radio;
    final AudioItem item;
    
    TrackInfoResetRunnable(Radio72268 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    } 
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // The fetch is over, so no item is pending any more.
        radio.pendingItem = null;
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Resets scrolling so the shown info starts at the top, whatever offset a previous display
        // left.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
