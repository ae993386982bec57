package com.renlavik.radioetnoromania;

/**
 * Closes dialog 3, fills the track info fields and opens dialog 2. A null result leaves artist,
 * album and year empty.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio142479 radio;
    final AudioItem track;

    TrackInfoLoadedCallback(Radio142479 radio2, AudioItem audioItem) {
        radio = radio2;
        track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio142479.access$5200(radio);
        radio.trackInfoTitle = track.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, even when trackInfo has data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        Radio142479.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio142479.access$5400(radio);
        radio.showDialog(2);
    }
}
