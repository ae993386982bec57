/*
 * Handles the result of a track-info lookup for one AudioItem by copying it into the activity's
 * track-info fields, then removing dialog 3 and showing dialog 2. Title and description come from
 * the item. Artist, album and year come from the details, and are set to empty strings when
 * details is null.
 */
package com.renlavik.radioetnoromania;

final class TrackInfoLoadListener
  implements TrackInfoCallback
{
  final Radio168628 activity;
  final AudioItem item;
  
  TrackInfoLoadListener(Radio168628 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo details)
  {
    this.activity.removeDialog(3);
    // Clearing trackInfoTask and pendingItem marks the lookup as finished on the activity.
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    if (details != null)
    {
      this.activity.trackInfoArtist = details.artist;
      this.activity.trackInfoAlbum = details.album;
      this.activity.trackInfoYear = details.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
