package com.renlavik.radioetnoromania;

/**
 * Shows only the item's own title and description, with the looked-up fields left empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio168627 radio;

    final AudioItem item;

    ShowTrackInfoRunnable(final Radio168627 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio168627.clearTrackInfo(radio);
        // Here the loading state is cleared before the fields are set, unlike in
        // TrackInfoReadyCallback.
        Radio168627.dismissLoadingState(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio168627.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
