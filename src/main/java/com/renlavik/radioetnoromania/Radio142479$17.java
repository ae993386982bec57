package com.renlavik.radioetnoromania;

/**
 * Shows dialog 2 with only the title and description known; dialog 3 is closed first.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio142479 radio;
    final AudioItem track;

    ShowTrackInfoRunnable(Radio142479 radio2, AudioItem audioItem) {
        radio = radio2;
        track = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio142479.access$5200(radio);
        // Called before the fields are set, unlike TrackInfoLoadedCallback, which calls it after
        // access$5000.
        Radio142479.access$5400(radio);
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        Radio142479.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
