/*
 * Copies a finished track lookup into the owner's track-info fields and opens the info dialog. The
 * title and description always come from the item; a null result leaves artist, album and year
 * empty.
 */
package com.renlavik.radioetnoromania;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio168624 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Radio168624 ownerarg, AudioItem itemarg) {
        super();
        owner = ownerarg;
        item = itemarg;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.cancelTrackRequest();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // State is saved before the dialog opens, so the dialog reads the new values.
        owner.saveListState();
        owner.showDialog(2);
    }
}
