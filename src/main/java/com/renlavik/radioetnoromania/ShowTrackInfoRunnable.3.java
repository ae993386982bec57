package com.renlavik.radioetnoromania;

/**
 * Shows dialog 2 for an item using only its own title and description, with no lookup result.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio168624 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio168624 ownerarg, AudioItem itemarg) {
        super();
        owner = ownerarg;
        item = itemarg;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackRequest();
        // Dismissed before the fields are overwritten, unlike the lookup callback, which dismisses
        // after setting them.
        owner.dismissCurrentTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetAlbumArt();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
