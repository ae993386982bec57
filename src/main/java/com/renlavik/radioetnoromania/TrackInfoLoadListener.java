package com.renlavik.radioetnoromania;

/**
 * Fills the activity's track info fields from fetched details, then shows the info dialog.
 */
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
  public final void onTrackInfo(TrackDetails details)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Radio168628.access$5200(this.activity);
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
    Radio168628.access$5000(this.activity);
    this.activity.showingTrackInfo = true;
    Radio168628.access$5400(this.activity);
    this.activity.showDialog(2);
  }
}
