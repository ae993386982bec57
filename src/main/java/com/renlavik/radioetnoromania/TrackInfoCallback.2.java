package com.renlavik.radioetnoromania;

final class TrackInfoCallback implements TrackInfoListener {
    final Radio72276 radio;
    final AudioItem item;

    TrackInfoCallback(Radio72276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2 showing the item's details, using empty artist, album and
     * year when info is null.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio72276.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // No shoutcast text is known for a single track, so it is cleared rather than left from a
        // previous item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio72276.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio72276.access$5400(radio);
        radio.showDialog(2);
    }
}
