/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast cleared. It removes dialog 3, clears the activity's pending task and
 * item, resets the scroll position, and then shows dialog 2.
 */
package com.renlavik.radioetnoromania;

final class Radio72273_BasicTrackInfoRunnable implements Runnable {
    final Radio72273 outer;
    final AudioItem item;

    Radio72273_BasicTrackInfoRunnable(Radio72273 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
