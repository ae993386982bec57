package com.renlavik.radioetnoromania;

/**
 * Shows the info dialog with only the item's own title and description, clearing the fetched
 * fields.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  final Radio168628 activity;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Radio168628 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown, as in TrackInfoLoadListener.
    this.activity.removeDialog(3);
    Radio168628.access$5200(this.activity);
    Radio168628.access$5400(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio168628.access$5000(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
