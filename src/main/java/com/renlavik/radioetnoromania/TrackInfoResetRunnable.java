package com.renlavik.radioetnoromania;

/**
 * Shows dialog 2 with only the item's own title and description, clearing fetched fields.
 */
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
        radio.dismissTrackInfoProgress();
        // Runs before the fields are reset, so it reads the values left from the previous track.
        radio.prepareTrackInfo();
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.getTimeText();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
